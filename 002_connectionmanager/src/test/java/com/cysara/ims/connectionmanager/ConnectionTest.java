/*
 * Exercises a connection that sends a Message object instead of separate arguments, answers
 * transactions with setStatus, receives an incoming message and reacts to re-registration. The
 * return code 4 marks a transaction ID that is no longer open.
 */
package com.cysara.ims.connectionmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectionTest extends ServiceTestBase {
    @Test
    public void connectionSendsReceivesAndCloses() throws Exception {
        ConnectionNativeImpl connection = connect();
        Message message = new Message();
        message.setOutboundProxy("127.0.0.1");
        // The remote port is the test socket's port, so received can read the datagram.
        message.setRemotePort(network.getLocalPort());
        message.setCallId("out-1");
        message.setMessage("SIP/2.0 200 OK".getBytes());
        message.setMessageID(3);
        message.setProtocol(Message.Protocol.UDP);
        message.setMessageType(Message.MessageType.RESPONSE);
        // With cm.proxyPort pointing elsewhere, the datagram can reach the test socket only
        // through the port set on the Message.
        System.setProperty("cm.proxyPort", "1");
        assertEquals(0, connection.sendMessage(message));
        // The 3 is the messageID set on the Message, echoed back in the command status.
        assertEquals("command 0 3", recorder.next());
        assertEquals("SIP/2.0 200 OK", received());
        assertEquals(0, connection.setStatus("out-1", 200));
        deliver(INCOMING);
        assertEquals("incoming " + INCOMING, recorder.next());
        assertEquals(0, connection.closeTransaction("in-1"));
        // closeTransaction just removed "in-1", so the status for it is refused with 4.
        assertEquals(4, connection.setStatus("in-1", 200));
        assertEquals(0, manager.triggerReRegistration());
        assertEquals("event 0 " + TAG, recorder.next());
        assertEquals(0, connection.close());
        assertEquals("terminated 0 connection closed", recorder.next());
    }
}
