package com.norrivex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class JavaMailHandlerTest {

    @Test
    public void ccAndBccRecipientsGetTheMail() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(25, null, "smtp"));
        smtp.start();
        try {
            assertTrue(new JavaMailHandler("localhost", null, null, new Log(new ByteArrayOutputStream())).sendEmail(
                new String[] {"to@localhost"}, new String[] {"cc@localhost"}, new String[] {"bcc@localhost"}, "from@localhost", "Hello", "Text"));
            assertEquals(3, smtp.getReceivedMessages().length);
        } finally {
            smtp.stop();
        }
    }
}
