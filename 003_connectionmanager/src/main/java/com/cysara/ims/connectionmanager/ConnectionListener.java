/*
 * Callback contract for connection events, incoming messages, command results with a SIP error
 * code, and terminations that carry a reason.
 */
package com.cysara.ims.connectionmanager;

public interface ConnectionListener {
    void handleConnectionEvent(int connId, ConnectionNativeImpl connectionNativeImpl);
    void handleIncomingMessage(String message);
    void handleCommandStatus(int status, int sipErrorCode);
    void handleTerminateEvent(int connId, String reason, ConnectionNativeImpl connectionNativeImpl);
}
