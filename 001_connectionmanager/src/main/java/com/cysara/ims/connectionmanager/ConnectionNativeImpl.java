package com.cysara.ims.connectionmanager;

public class ConnectionNativeImpl {
    /**
     * The JNI layer reads these fields by name. They must keep their names and types.
     */
    protected int mNativeContext;

    protected long mNativeContextLong;

    private String featureTag = null;

    /**
     * Package-private, so callers outside the package get instances only through createConnection.
     */
    ConnectionNativeImpl(String feature_tag) {
        featureTag = feature_tag;
    }

    public String getFeatureTag() {
        return featureTag;
    }

    /* return 0  - on success
     * return !0 - on failure*/
    public native int close();

    /* return 0  - on success
     * return !0 - on failure*/
    public native int addListener(ConnectionListener listener);

    /* return 0  - on success
     * return !0 - on failure*/
    public native int removeListener(ConnectionListener listener);

    /**
     * tid becomes the call id, with protocol NONE and remote port 0. outboundProxy, tid and
     * message must be non-null, or the Message setters throw NullPointerException.
     */
    public int sendMessage(String outboundProxy, String tid, String message,
            int messageID) {
        Message cmessage = new Message();
        cmessage.setCallId(tid);
        cmessage.setMessage(message);
        cmessage.setOutboundProxy(outboundProxy);
        cmessage.setProtocol(Message.Protocol.NONE);
        cmessage.setMessageID(messageID);
        cmessage.setRemotePort(0);

        return sendMessage(cmessage);
    }

    /* return 0  - on success
     * return !0 - on failure*/
    public native int sendMessage(Message message);

    /* return 0  - on success
     * return !0 - on failure*/
    public native int closeTransaction(String tid);

    /* return 0  - on success
     * return !0 - on failure*/
    public native int closeAllTransactions();
}
