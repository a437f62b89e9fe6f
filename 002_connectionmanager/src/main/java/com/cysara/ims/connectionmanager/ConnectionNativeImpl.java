/*
 * Wraps one native connection identified by its feature tag; the package-private constructor means
 * instances come from within this package, such as ConnectionManagerNativeImpl.createConnection,
 * which binds the native context. Listener registration, transaction control and sending go
 * straight to native code.
 */
package com.cysara.ims.connectionmanager;

public class ConnectionNativeImpl {
    private String featureTag;
    protected  int   mNativeContext; /* accessed by native methods */
    protected  long  mNativeContextLong;
    ConnectionNativeImpl(String feature_tag) {
        this.featureTag = feature_tag;
    }

    public String getFeatureTag() {
        return featureTag;
    }

    public native  int  close( );


    public native int addListener(ConnectionListener reference);

    public native int removeListener(ConnectionListener reference);

    /**
     * Convenience overload that wraps the arguments in a Message with protocol NONE, remote port 0
     * and type NONE, then returns the native send status. The byte array is stored by reference,
     * not copied.
     */
    public int sendMessage(String outboundproxy, String callID,
                                  byte[] message, int messageID) {
        Message cmessage = new Message();
        cmessage.setCallId(callID);
        cmessage.setMessage(message);
        cmessage.setOutboundProxy(outboundproxy);
        cmessage.setProtocol(Message.Protocol.NONE);
        cmessage.setMessageID(messageID);
        cmessage.setRemotePort(0);
        cmessage.setMessageType(Message.MessageType.NONE);
        return sendMessage(cmessage);
    }

    public native int sendMessage(Message message);

    public native int closeTransaction(String callID);

    public native int closeAllTransactions();

    public native int setStatus(String callID, int code);
}
