package com.cysara.ims.connectionmanager;

/**
 *<p>manager listener interface. Each connection manager can register a
 * single listener implementation
 */
public interface ConnectionManagerListener {
    /**
     * Invoked when the manager status has changed.
     * @param newstatus new status of the manager.
     */
    void onConnectionManagerStatusChange(int newstatus);

    /**
     * Invoked when the RAT type has changed for the network.
     * @param oldratType old RAT type for the network.
     * @param newratType new RAT type for the network.
     */
    void onRatChange(int oldratType, int newratType);

    /**
     * Invoked when the Device Configuration has changed.
     */
    void onConfigurationChange();

    /**
     * Invoked when received the autoConfig XML.
     * @param status API status.
     * @param xml Autoconfig XML.
     */
    void onAutoConfigXMLReceived(int status, final String xml);
}
