/*
 * Drives one connection through a send, a transaction close, an incoming message and a
 * restoration, all recorded in order by Recorder. The return code 4 shows up whenever the
 * transaction ID is no longer open.
 */
package com.cysara.ims.connectionmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectionTest extends ServiceTestBase {
    @Test
    public void connectionSendsReceivesAndCloses() throws Exception {
        ConnectionNativeImpl connection = connect();
        assertEquals(0, connection.sendMessage("localhost", "out-1", "MESSAGE sip:bob SIP/2.0", 7));
        assertEquals("command 0 7", recorder.next());
        assertEquals("MESSAGE sip:bob SIP/2.0", received());
        assertEquals(0, connection.closeTransaction("out-1"));
        // A second close of the same ID gets 4 instead of 0.
        assertEquals(4, connection.closeTransaction("out-1"));
        deliver(INCOMING);
        assertEquals("incoming " + INCOMING, recorder.next());
        // "in-1" is the Call-ID of INCOMING, so delivering it opened a transaction regRestoration
        // can use.
        assertEquals(0, manager.regRestoration("in-1", 0));
        assertEquals("event 0 " + TAG, recorder.next());
        assertEquals(0, connection.closeAllTransactions());
        // closeAllTransactions dropped "in-1", so the same call now returns 4.
        assertEquals(4, manager.regRestoration("in-1", 0));
        assertEquals(0, connection.close());
        assertEquals("terminated 0 connection closed", recorder.next());
    }
}
