/*
 * Gives each test a fresh service whose outbound proxy is a loopback UDP socket owned by the test,
 * so outgoing datagrams can be read back and incoming ones injected. start sets the system
 * properties before startService, because the service reads them there; connect initializes, opens
 * a TAG connection and clears the setup events so tests see only their own.
 */
package com.cysara.ims.connectionmanager;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the service for each test, with a UDP socket of the test's as the outbound proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    static final String TAG = "+g.oma.sip-im";
    /**
     * Call-ID "in-1" is the transaction ID later tests use, and the Accept-Contact tag routes it
     * to the TAG connection.
     */
    static final String INCOMING = "MESSAGE sip:alice SIP/2.0\r\nCall-ID: in-1\r\nAccept-Contact: *;" + TAG + "\r\n\r\n";
    final Recorder recorder = new Recorder();
    DatagramSocket network;
    ConnectionManagerNativeImpl manager;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port; the chosen one becomes the proxy port.
        network = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Makes received throw SocketTimeoutException after five seconds instead of blocking
        // forever.
        network.setSoTimeout(5000);
        // Port 0 makes the service pick its own free local port, which deliver reads back from the
        // device configuration.
        System.setProperty("cm.localPort", "0");
        System.setProperty("cm.proxyPort", "" + network.getLocalPort());
        manager = ConnectionManagerNativeImpl.startService();
        assertEquals(0, manager.addListener(recorder));
    }

    @After
    public void stop() {
        ConnectionManagerNativeImpl.startService().close();
        network.close();
    }

    ConnectionNativeImpl connect() {
        manager.initialize();
        ConnectionNativeImpl connection = manager.createConnection(TAG);
        assertEquals(0, connection.addListener(recorder));
        recorder.events.clear();
        return connection;
    }

    String received() throws Exception {
        // A datagram longer than 1500 bytes is cut to that length on receive.
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        network.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }

    void deliver(String datagram) throws Exception {
        network.send(new DatagramPacket(datagram.getBytes(), datagram.length(),
                InetAddress.getLoopbackAddress(), manager.getDeviceConfiguration().getLocalPort()));
    }
}
