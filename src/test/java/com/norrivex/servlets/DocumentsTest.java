/*
 * Runs the sample flow to its end through the embedded web app and checks the document list, the
 * generated documents, email, finalising, returning and editing against the database tables. setUp
 * uploads one flow for the class and starts a GreenMail SMTP server. That flow has a TRIGGER
 * naming this class's trigger method, and it duplicates each email and document link behind a
 * condition that names a missing variable. The triggered list is static and shared by all tests,
 * so the one test that reads it clears it first.
 */
package com.norrivex.servlets;

import static com.norrivex.TestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.norrivex.TestSupport;
import com.norrivex.TestSupport.Browser;
import com.norrivex.datastructures.GenDocsOutput;
import com.norrivex.utils.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a session: documents, emails, finalising, returning and editing, through the web app. */
public class DocumentsTest {

    /**
     * The flow uploaded in setUp, used by the one-argument finishForms.
     */
    private static int flowId;
    /**
     * Listens for SMTP on port 25; every mail the web app sends during the class arrives here.
     */
    private static GreenMail smtp;
    /** Documents generated before each call of the flow's TRIGGER (this class, method trigger). */
    private static final List<Integer> triggered = new ArrayList<Integer>();

    /**
     * The uploaded flow's TRIGGER names this method, which records how many documents had been
     * generated when it ran.
     */
    public void trigger(HashMap varCtxs, String webapp, GenDocsOutput gdo) {
        triggered.add(gdo.getGenDocs().size());
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // ServerSetup with port 25, no bind address and the smtp protocol.
        smtp = new GreenMail(new ServerSetup(25, null, "smtp"));
        smtp.start();
        // The nanoTime suffix gives each run its own external id, so upload's lookup by
        // flowexternalid finds this flow. The first replacement inserts the TRIGGER just before
        // the closing FLOW tag.
        flowId = TestSupport.upload("Docs" + System.nanoTime(), "flow.validfromdate=01/01/2020 00:00\n", "</FLOW>",
            "<TRIGGER STAGE=\"both\" GEN_STAGE=\"mm\" CODE=\"" + DocumentsTest.class.getName() + "\" METHOD=\"trigger\"/></FLOW>",
            // a link whose condition names no variable makes nothing, and the next link still does
            "<EMAIL_LINK ID=\"QuoteMail\"/>", "<EMAIL_LINK ID=\"QuoteMail\" CONDITION=\"FlowDefinition.Missing\"/><EMAIL_LINK ID=\"QuoteMail\"/>",
            "<DOCUMENT_LINK ID=\"Quote\"/>", "<DOCUMENT_LINK ID=\"Quote\" CONDITION=\"FlowDefinition.Missing\"/><DOCUMENT_LINK ID=\"Quote\"/>");
    }

    @AfterClass
    public static void tearDown() {
        smtp.stop();
    }

    /** Answers every form of the sample flow and returns the csid; the browser is on the document list. */
    private static String finishForms(Browser b) throws Exception {
        // Uses the class's shared flow.
        return finishForms(b, flowId);
    }

    private static String finishForms(Browser b, int flowId) throws Exception {
        // Quantity 60 takes the large-order path: warning, continue button, delivery form,
        // large-order form, and then a final submit with no fields, which lands on
        // ListGeneratedDocs.
        b.startSession(flowId);
        b.submit("ProcessFlow", "FlowDefinition_Name", "Ann", "FlowDefinition_Quantity", "60");
        b.submit("ProcessFlow", "continue.x", "4", "continue.y", "5");
        b.submit("ProcessFlow", "FlowDefinition_Email", "ann@example.com", "FlowDefinition_Delivery", "24/12/2026");
        // The checkbox arrives as false and then true, the way a default value and a ticked box
        // are posted together; the HTML document then shows express delivery.
        b.submit("ProcessFlow", "checkboxFlowDefinition_Express", "false", "checkboxFlowDefinition_Express", "true");
        b.submit("ProcessFlow");
        // The csid is read from the redirected URL, not from the page.
        Matcher csid = Pattern.compile("csid=(\\d+)").matcher(b.url);
        assertTrue(b.url, b.url.contains("ListGeneratedDocs") && csid.find());
        return csid.group(1);
    }

    /**
     * Returns the first output row of that document type for the session, or null.
     */
    private static String gdid(String csid, String docType) throws Exception {
        return query("select gdid from fb_fdsoutput where csid = ? and doctype = ?", csid, docType);
    }

    @Test
    public void draftDocumentsAreListedAndShown() throws Exception {
        Browser b = new Browser();
        // Cleared here because other tests also run the trigger and add to the list.
        triggered.clear();
        String csid = finishForms(b);
        String pdf = gdid(csid, "application/pdf");
        String html = gdid(csid, "text/html");
        assertTrue(b.page.contains(">DisplayGeneratedDocs?gdid=" + pdf + "<"));
        assertTrue(b.page.contains(">DisplayGeneratedDocs?gdid=" + html + "<"));
        assertTrue(b.page.contains("mode=finalise&amp;csid=" + csid));
        // Draft documents leave the session with status 3; finalising expects 2 and returning
        // expects 0.
        assertEquals("3", query("select status from fb_fds where csid = ?", csid));
        // The trigger ran once, with the PDF and HTML documents already made.
        assertEquals("[2]", triggered.toString());
        // Posts col2=1 back to the list; the PDF link must still be shown afterwards.
        b.submit("ListGeneratedDocs", "col2", "1");
        assertTrue(b.page.contains(">DisplayGeneratedDocs?gdid=" + pdf + "<"));

        b.get("DisplayGeneratedDocs?gdid=" + pdf);
        assertEquals("application/pdf", b.contentType);
        assertTrue(b.page.startsWith("%PDF"));
        // 60 items give a total of 150, and 10 items give 25 in ProcessFlowTest, so 2.5 each.
        assertTrue(b.get("DisplayGeneratedDocs?gdid=" + html).contains("<p>Total price: 150</p>"));
        assertTrue(b.page.contains("<p>Express delivery.</p>"));

        // A new Browser has its own cookies and so its own session, which does not own this gdid.
        Browser other = new Browser();
        assertTrue(other.get("DisplayGeneratedDocs?gdid=" + pdf).contains("This document is not part of your session"));
    }

    @Test
    public void sessionWithoutDocumentsIsToldSoAndCanBeEdited() throws Exception {
        // Both replacements delete the link elements, so this flow makes no documents and no
        // email.
        int bare = TestSupport.upload("Bare" + System.nanoTime(), "flow.validfromdate=01/01/2020 00:00\n",
            "<DOCUMENT_LINK ID=\"Quote\"/>", "", "<EMAIL_LINK ID=\"QuoteMail\"/>", "");
        Browser b = new Browser();
        String csid = finishForms(b, bare);
        assertTrue(b.page, b.page.contains("No documents found"));
        assertTrue(b.get("ProcessFlow1?mode=edit&csid=" + csid).contains("<h1>Your order</h1>"));
    }

    @Test
    public void summaryDocumentListsTheVisitedForms() throws Exception {
        // Globals.cfg is the configuration of the web app running in this JVM; the finally block
        // restores false so the other tests see the usual setting.
        Globals.cfg.setProperty("generate.documents.summary", "true");
        try {
            Browser b = new Browser();
            String csid = finishForms(b);
            String summary = query("select gdid from fb_fdsoutput where csid = ? and title = 'Summary'", csid);
            String page = b.get("DisplayGeneratedDocs?gdid=" + summary);
            // The summary includes the large-order form because quantity 60 visited it.
            assertTrue(page, page.contains("<h2>Large order</h2>"));
            assertTrue(page.contains("<p>Quantity: 60</p>"));
            assertTrue(page.contains("<p>Total price: 150</p>"));
        } finally {
            Globals.cfg.setProperty("generate.documents.summary", "false");
        }
    }

    @Test
    public void emailWithThePdfIsSentAndStored() throws Exception {
        Browser b = new Browser();
        // Counted first because the SMTP server also holds mail from the other tests.
        int before = smtp.getReceivedMessages().length;
        String csid = finishForms(b);
        MimeMessage[] received = smtp.getReceivedMessages();
        // Exactly one mail: the conditional EMAIL_LINK makes nothing and the plain one sends.
        assertEquals(before + 1, received.length);
        MimeMessage mail = received[received.length - 1];
        assertEquals("Your quote", mail.getSubject());
        assertEquals("ann@example.com", mail.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) mail.getContent();
        // The name entered as Ann appears upper-cased in the body.
        assertEquals("Dear valued customer ANN, your quote is attached.", parts.getBodyPart(0).getContent().toString().trim());
        assertEquals("Quote.pdf", parts.getBodyPart(1).getFileName());
        String emid = query("select emid from fb_fdsemail where csid = ?", csid);
        assertEquals("ann@example.com", query("select toaddress from fb_fdsemailRecipient where emid = ?", emid));
        // The database returns 1 when the stored attachment bytes equal the session's PDF output.
        assertEquals("1", query("select a.filecontent = o.doc from fb_fdsemailAttachment a, fb_fdsoutput o"
            + " where a.emid = ? and o.csid = ? and o.doctype = 'application/pdf'", emid, csid));
        assertTrue(query("select sent from fb_fdsemail where emid = ?", emid) != null);
    }

    @Test
    public void finaliseAddsTheRtfAndAudits() throws Exception {
        Browser b = new Browser();
        String csid = finishForms(b);
        // Finalise mode adds an RTF document to the draft PDF and HTML, making three outputs.
        b.get("ListGeneratedDocs?retainjsp=true&mode=finalise&csid=" + csid);
        assertEquals("2", query("select status from fb_fds where csid = ?", csid));
        assertEquals("3", query("select count(*) from fb_fdsoutput where csid = ?", csid));
        String rtf = gdid(csid, "application/rtf");
        assertTrue(b.page.contains(">DisplayGeneratedDocs?gdid=" + rtf + "&amp;listmode=finalise<"));
        assertTrue(b.get("DisplayGeneratedDocs?gdid=" + rtf + "&listmode=finalise").startsWith("{\\rtf1"));
        assertTrue(b.page.contains("Total price: 150\\par"));
        // Finalising leaves audit action types 1, 21 and 4 for this session in insertion order;
        // editing leaves 1, 21 and 2 instead.
        assertEquals("1,21,4", query("select group_concat(actiontype order by uaid) from fb_auditlog where fdsid1 = ?", csid));
    }

    @Test
    public void returnToSessionReopensTheLastForm() throws Exception {
        Browser b = new Browser();
        String csid = finishForms(b);
        // mode=5 goes back to the last form, Confirm, and removes the session's outputs and
        // emails.
        assertTrue(b.get("ListGeneratedDocs?mode=5").contains("<h1>Confirm</h1>"));
        assertEquals("0", query("select count(*) from fb_fdsoutput where csid = ?", csid));
        assertEquals("0", query("select count(*) from fb_fdsemail where csid = ?", csid));
        assertEquals("0", query("select status from fb_fds where csid = ?", csid));
    }

    @Test
    public void editReopensTheAnswersAndStampsTheSession() throws Exception {
        Browser b = new Browser();
        String csid = finishForms(b);
        // Backdating lastmodified lets the test see that editing stamps it with today's date.
        TestSupport.update("update fb_fds set lastmodified = '2020-01-01 10:00:00' where csid = ?", csid);
        String home = b.get("ProcessFlow1?mode=edit&csid=" + csid);
        assertTrue(home.contains("<h1>Your order</h1>"));
        assertTrue(home.contains("value=\"Ann\""));
        assertEquals("1", query("select date(lastmodified) = curdate() from fb_fds where csid = ?", csid));
        assertEquals("0", query("select count(*) from fb_fdsoutput where csid = ?", csid));
        // Editing deletes the draft outputs and records a different last audit action than
        // finalising does.
        assertEquals("1,21,2", query("select group_concat(actiontype order by uaid) from fb_auditlog where fdsid1 = ?", csid));
    }
}
