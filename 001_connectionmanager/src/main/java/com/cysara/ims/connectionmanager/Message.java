/*
 * Carries one outgoing message's call id, body, outbound proxy, remote port, ID and protocol as a
 * plain value object; ConnectionNativeImpl.sendMessage fills one with protocol NONE and port 0
 * before passing it to the native send.
 */
package com.cysara.ims.connectionmanager;

public class Message {

    private String callId;

    private String message;

    private String outBoundProxy;

    private int remotePort;

    private int messageID;

    private Protocol protocol;

    /**
     * getProtocol reports the ordinal, so UDP is 0, TCP 1 and NONE 2; reordering these constants
     * changes those numbers.
     */
    public enum Protocol {
        UDP,
        TCP,
        NONE
    }

    public int setOutboundProxy(String inOutboundProxy) {
        outBoundProxy = new String(inOutboundProxy);
        return 0;
    }

    public String getOutboundProxy() {
        return outBoundProxy;
    }

    public int setRemotePort(int inRemotePort) {
        remotePort = inRemotePort;
        return 0;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public int setMessageID(int inMessageID) {
        messageID = inMessageID;
        return 0;
    }

    public int getMessageID() {
        return messageID;
    }

    /**
     * Copies the string, so a null argument throws NullPointerException here and in the other
     * string setters.
     */
    public int setCallId(String inCallId) {
        callId = new String(inCallId);
        return 0;
    }

    public String getCallId() {
        return callId;
    }

    public int setMessage(String inMessage) {
        message = new String(inMessage);
        return 0;
    }

    public String getMessage() {
        return message;
    }

    public int setProtocol(Protocol inProtocol) {
        protocol = inProtocol;
        return 0;
    }

    public int getProtocol() {
        return protocol.ordinal();
    }
}
