/*
 * Callback contract for one connection's events, incoming message bytes, command status codes and
 * termination with a reason.
 */
package com.cysara.ims.connectionmanager;

public interface ConnectionListener {
    public void handleConnectionEvent(int code, ConnectionNativeImpl connection);
    public void handleIncomingMessage(final byte[] message);
    public void handleCommandStatus(int code, int command);
    public void handleTerminateEvent(int code, String reason, ConnectionNativeImpl connection);
}
