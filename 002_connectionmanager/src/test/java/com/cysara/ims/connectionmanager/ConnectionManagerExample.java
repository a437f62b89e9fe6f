/*
 * Runs the same app lifecycle as the String example, starting the service, initializing, opening a
 * feature-tag connection and sending a SIP MESSAGE before closing, but hands sendMessage the
 * message as bytes.
 */
package com.cysara.ims.connectionmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What an app does with the library, run from the README; the test run leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerExample {
    @Test
    public void run() throws Exception {
        Recorder listener = new Recorder();
        ConnectionManagerNativeImpl manager = ConnectionManagerNativeImpl.startService();
        manager.addListener(listener);
        // Reading configurations requires this call first; the user configuration is null before
        // it.
        manager.initialize();
        ConnectionManagerUserConfiguration user = manager.getUserConfiguration();
        ConnectionManagerDeviceConfiguration device = manager.getDeviceConfiguration();
        System.out.println("user " + user.getPublicUserId() + " " + user.getPrivateUserId() + " " + user.getHomeDomain());
        System.out.println("device port " + device.getLocalPort() + " proxy " + device.getOutboundProxy() + ":" + device.getProxyPort());
        String tag = "+g.oma.sip-im";
        ConnectionNativeImpl connection = manager.createConnection(tag);
        connection.addListener(listener);
        // The Call-ID equals the transaction ID passed to sendMessage, and the Accept-Contact tag
        // matches the connection's tag.
        String message = "MESSAGE sip:" + user.getHomeDomain() + " SIP/2.0\r\nFrom: <" + user.getPublicUserId()
                + ">\r\nCall-ID: example-1\r\nCSeq: 1 MESSAGE\r\nAccept-Contact: *;" + tag + "\r\n\r\nHello\r\n";
        // getBytes uses the platform default charset.
        connection.sendMessage(device.getOutboundProxy(), "example-1", message.getBytes(), 1);
        manager.getAutoConfigurationXML();
        // Gives asynchronous callbacks ten seconds to arrive, since nothing else waits for them.
        Thread.sleep(10000);
        connection.close();
        manager.close();
    }
}
