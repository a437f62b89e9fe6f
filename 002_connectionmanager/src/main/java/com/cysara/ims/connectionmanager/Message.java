/*
 * Mutable holder for one message's routing data and payload, filled through setters that each
 * always return 0. Protocol and type are stored as enums but read back as their ordinal ints, the
 * form ConnectionNativeImpl passes on through its native sendMessage.
 */
package com.cysara.ims.connectionmanager;

public class Message {
    public enum Protocol {
        UDP,  TCP , NONE
    };

    public enum MessageType {
        REQUEST, RESPONSE, NONE
    };
    
    private String      outBoundProxy;
    private int         remotePort;
    private int         messageID;
    private String      callId;
    private byte[]      message;
    private Protocol    protocol;
    private MessageType messageType;

    public  int setOutboundProxy(String inOutboundProxy) {
        this.outBoundProxy = inOutboundProxy;
        return 0;
    }

    public  String getOutboundProxy() {
        return this.outBoundProxy;
    }

    public  int setRemotePort(int inRemotePort) {
        this.remotePort = inRemotePort;
        return 0;
    }

    public  int getRemotePort() {
        return this.remotePort;
    }

    public  int setMessageID(int inMessageID) {
        this.messageID = inMessageID;
        return 0;
    }

    public  int getMessageID() {
        return this.messageID;
    }

    public  int setCallId(String inCallId) {
        this.callId = inCallId;
        return 0;
    }

    public  String getCallId() {
        return this.callId;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through getMessage.
     */
    public  int setMessage(byte[] inMessage) {
        this.message = inMessage;
        return 0;
    }

    public  byte[] getMessage() {
        return this.message;
    }

    public  int setProtocol(Protocol inProtocol) {
        this.protocol = inProtocol;
        return 0;
    }

    /**
     * Returns the ordinal: UDP 0, TCP 1, NONE 2. setProtocol must be called first, because a null
     * field makes ordinal() throw NullPointerException.
     */
    public  int getProtocol() {
        return this.protocol.ordinal();
    }

    /**
     * Returns REQUEST 0, RESPONSE 1 or NONE 2; like getProtocol, it throws NullPointerException if
     * the type was never set.
     */
    public int getMessageType() {
        return this.messageType.ordinal();
    }

    public int setMessageType(MessageType type) {
        this.messageType = type;
        return 0;
    }
}
