/*
 * Turns every manager and connection callback into one text line, prints it and queues it, so
 * tests can assert events in the exact order they arrived. The queue is thread-safe because
 * callbacks can come from other threads.
 */
package com.cysara.ims.connectionmanager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Manager and connection listener that prints each event and keeps it in order. It has both
 * forms of handleIncomingMessage, so it serves the String and the byte[] parts.
 */
public class Recorder implements ConnectionManagerListener, ConnectionListener {
    /**
     * Public so a test can clear events that came before the part it checks.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private void record(String event) {
        System.out.println(event);
        events.add(event);
    }

    public String next() throws InterruptedException {
        // Waits up to five seconds, then returns null, so a missing event fails the assertion
        // instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    public void onConnectionManagerStatusChange(int status) { record("status " + status); }
    public void onRatChange(int oldRat, int newRat) { record("rat " + oldRat + " " + newRat); }
    public void onConfigurationChange() { record("configuration changed"); }
    public void onAutoConfigXMLReceived(int status, String xml) { record("auto configuration " + status + " " + xml); }
    /**
     * Records only the connection's feature tag, which is what the tests compare.
     */
    public void handleConnectionEvent(int code, ConnectionNativeImpl c) { record("event " + code + " " + c.getFeatureTag()); }
    public void handleIncomingMessage(String message) { record("incoming " + message); }
    /**
     * Decodes with the platform default charset and records through the String form, so both forms
     * produce the same line.
     */
    public void handleIncomingMessage(byte[] message) { handleIncomingMessage(new String(message)); }
    public void handleCommandStatus(int status, int messageId) { record("command " + status + " " + messageId); }
    public void handleTerminateEvent(int code, String reason, ConnectionNativeImpl c) { record("terminated " + code + " " + reason); }
}
