/*
 * Checks the manager's own lifecycle: initialize fires status, RAT and configuration callbacks in
 * that order, configurations reflect the system properties, and close ends the connection and then
 * the service. It also checks that startService fails on a port already bound, and that an empty
 * feature tag is refused.
 */
package com.cysara.ims.connectionmanager;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectionManagerTest extends ServiceTestBase {
    @Test
    public void managerStartsReportsItsConfigurationAndCloses() throws Exception {
        // Set before initialize, and system properties stay in the JVM for later tests.
        System.setProperty("cm.homeDomain", "example.net");
        assertNull(manager.getUserConfiguration());
        assertEquals(0, manager.initialize());
        assertEquals("status 2", recorder.next());
        assertEquals("rat 0 1", recorder.next());
        assertEquals("configuration changed", recorder.next());
        assertEquals("example.net", manager.getUserConfiguration().getHomeDomain());
        // The proxy port equals the test socket's port because ServiceTestBase put it in
        // cm.proxyPort.
        assertEquals(network.getLocalPort(), manager.getDeviceConfiguration().getProxyPort());
        assertEquals(0, manager.getAutoConfigurationXML());
        assertTrue(recorder.next().startsWith("auto configuration 0 <?xml"));
        connect();
        assertEquals(0, manager.triggerRegistration());
        assertEquals("event 0 " + TAG, recorder.next());
        // Closing the manager first terminates the open connection with reason "service closed"
        // and only then reports the final status.
        assertEquals(0, manager.close());
        assertEquals("terminated 0 service closed", recorder.next());
        assertEquals("status 0", recorder.next());
    }

    @Test
    public void startServiceOnTakenPortFailsUntilThePortIsFree() {
        manager.close();
        // Binding to the port the test socket already holds makes startService return null;
        // resetting to 0 lets the next call pick a free port.
        System.setProperty("cm.localPort", "" + network.getLocalPort());
        assertNull(ConnectionManagerNativeImpl.startService());
        System.setProperty("cm.localPort", "0");
        assertNotNull(ConnectionManagerNativeImpl.startService());
    }

    @Test
    public void createConnectionWithEmptyTagReturnsNull() {
        manager.initialize();
        assertNull(manager.createConnection(""));
    }
}
