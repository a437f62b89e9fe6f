/*
 * Checks that setStatus succeeds for "in-1", opened by delivering INCOMING, and returns 4 for
 * "in-2", which no message ever opened.
 */
package com.cysara.ims.connectionmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusTest extends ServiceTestBase {
    @Test
    public void setStatusAnswersOnlyAnOpenTransaction() throws Exception {
        ConnectionNativeImpl connection = connect();
        deliver(INCOMING);
        assertEquals("incoming " + INCOMING, recorder.next());
        assertEquals(0, connection.setStatus("in-1", 200));
        assertEquals(4, connection.setStatus("in-2", 200));
    }
}
