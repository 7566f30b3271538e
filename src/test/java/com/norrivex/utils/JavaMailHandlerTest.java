/*
 * Starts a GreenMail SMTP server on port 25 and checks that one sendEmail with to, cc and bcc
 * addresses reaches all three, and that the handler's transport is disconnected after both a plain
 * send and a send with attachments.
 */
package com.norrivex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class JavaMailHandlerTest {

    @Test
    public void ccAndBccRecipientsGetTheMailAndConnectionsClose() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(25, null, "smtp"));
        smtp.start();
        try {
            JavaMailHandler handler = new JavaMailHandler("localhost", null, null, new Log(new ByteArrayOutputStream()));
            assertTrue(handler.sendEmail(new String[] {"to@localhost"}, new String[] {"cc@localhost"}, new String[] {"bcc@localhost"},
                "from@localhost", "Hello", "Text"));
            // GreenMail keeps one received message per recipient, so 3 means the bcc address was
            // delivered as well as to and cc.
            assertEquals(3, smtp.getReceivedMessages().length);
            assertFalse("the SMTP connection is closed", handler.tr.isConnected());
            assertTrue(handler.sendEmailWithAttachments(new String[] {"to@localhost"}, "from@localhost", "Files", "Text",
                null, new String[] {"notes"}, new String[] {"notes.txt"}));
            assertFalse(handler.tr.isConnected());
        } finally {
            // stop runs in finally so the server and its port are released even when an assertion
            // fails.
            smtp.stop();
        }
    }
}
