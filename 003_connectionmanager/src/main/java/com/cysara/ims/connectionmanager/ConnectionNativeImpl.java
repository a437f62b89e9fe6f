/*
 * Java side of a native connection tied to one feature tag, set at construction and never changed:
 * listeners, sending, transaction closing and status updates are native methods. The four-argument
 * sendMessage builds a Message and passes it to the native overload.
 */
package com.cysara.ims.connectionmanager;

public class ConnectionNativeImpl {

    // Handles to the native peer, managed by native code
    protected int mNativeContext;
    protected long mNativeContextLong;

    private String featureTag;

    ConnectionNativeImpl(String feature_tag) {
        featureTag = feature_tag;
    }

    public String getFeatureTag() {
        return featureTag;
    }

    public native int addListener(ConnectionListener listener);
    public native int removeListener(ConnectionListener listener);

    public native int close();

    public int sendMessage(String outBoundProxy, String callId, String message, int messageId) {
        Message cmessage = new Message();
        cmessage.setCallId(callId);
        cmessage.setMessage(message);
        cmessage.setOutboundProxy(outBoundProxy);
        // Protocol NONE and remote port 0 are fixed here, so only the proxy, call ID, body and
        // message ID come from the caller.
        cmessage.setProtocol(Message.Protocol.NONE);
        cmessage.setMessageID(messageId);
        cmessage.setRemotePort(0);
        return this.sendMessage(cmessage);
    }

    public native int sendMessage(Message message);

    public native int closeTransaction(String callId);
    public native int closeAllTransactions();

    public native int setStatus(String callId, int status);
}
