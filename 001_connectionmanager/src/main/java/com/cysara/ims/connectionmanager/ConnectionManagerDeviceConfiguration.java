/*
 * Holds the local port, outbound proxy host and proxy port as read-only values; nothing in the
 * class assigns them, so unfilled fields read 0 or null.
 */
package com.cysara.ims.connectionmanager;

/**
 * Device configuration of the IMS service, returned by getDeviceConfiguration. The JNI layer
 * fills the fields by name.
 */
public class ConnectionManagerDeviceConfiguration {

    /** The port the service receives on. */
    private int localPort;

    /**
     * The example app passes this host as the destination argument of sendMessage.
     */
    private String outboundProxy;

    private int proxyPort;

    public int getLocalPort() {
        return localPort;
    }

    public String getOutboundProxy() {
        return outboundProxy;
    }

    public int getProxyPort() {
        return proxyPort;
    }
}
