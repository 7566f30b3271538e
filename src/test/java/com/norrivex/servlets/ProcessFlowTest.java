/*
 * Uploads the sample flow once for the class and drives its forms through the embedded web app,
 * one Browser, and so one cookie session, per test. The tests cover the start page, mandatory,
 * type and validation errors, the warning step, the computed price and the conditions that choose
 * the next form, variable renaming and numbering, previous and sitemap navigation, and refusal of
 * typed or stale requests. Several tests take the newest session titled Test as the one they just
 * started.
 */
package com.norrivex.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrivex.TestSupport;
import com.norrivex.TestSupport.Browser;
import com.norrivex.utils.Globals;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starting a session and answering the sample flow's forms through the deployed web app. */
public class ProcessFlowTest {

    private static int flowId;
    /**
     * Unique per run, so uploadSample's lookup by external id finds this class's flow.
     */
    private static String extId = "Forms" + System.nanoTime();

    @BeforeClass
    public static void uploadFlow() throws Exception {
        flowId = TestSupport.uploadSample(extId);
    }

    private static String answerHome(Browser b, String quantity) throws Exception {
        // Answers the Home form; quantities above 50 trigger the warning, and numbers outside 1 to
        // 100 or non-numbers are refused.
        return b.submit("ProcessFlow", "FlowDefinition_Name", "Ann", "FlowDefinition_Quantity", quantity);
    }

    @Test
    public void startPageNeedsATitle() throws Exception {
        Browser b = new Browser();
        b.get("");
        b.get("StartSession?flowId=" + flowId);
        assertTrue(b.page.contains("Order quote"));
        // A title of only a space counts as missing, and a.b is refused as invalid.
        assertTrue(b.submit("StartSession", "title", " ").contains("Please supply a name"));
        assertTrue(b.submit("StartSession", "title", "a.b").contains("Invalid name"));
        String home = b.submit("StartSession", "title", "Test");
        assertTrue(b.url, b.url.contains("ProcessFlow1?mode=new&flowId=" + flowId));
        assertTrue(home.contains("<h1>Your order</h1>"));
        String version = TestSupport.query("select max(versionid) from fb_FlowDefinitionVersion where flowid = ?", flowId);
        // The static link holds both the external id and the version, so each uploaded version has
        // its own folder.
        assertTrue("static content of this version", home.contains("href=\"/static/" + extId + "/" + version + "/info.html\""));
        String csid = TestSupport.query("select max(csid) from fb_fds where title = 'Test'");
        // A session that has just started has status 0.
        assertEquals("0", TestSupport.query("select status from fb_fds where csid = ?", csid));
    }

    @Test
    public void mandatoryTypeAndValidationErrors() throws Exception {
        Browser b = new Browser();
        b.startSession(flowId);
        // Both errors are shown together, and the refused text is echoed back in the field.
        String page = b.submit("ProcessFlow", "FlowDefinition_Name", "", "FlowDefinition_Quantity", "abc");
        assertTrue(page.contains("<li>Please enter your name</li>"));
        assertTrue(page.contains("<li>Quantity must be a whole number from 1 to 100</li>"));
        assertTrue("posted value comes back", page.contains("value=\"abc\""));
        assertTrue(answerHome(b, "500").contains("<li>Quantity must be a whole number from 1 to 100</li>"));
        assertTrue(b.page.contains("<h1>Your order</h1>"));
    }

    @Test
    public void warningIsShownOnceThenContinue() throws Exception {
        Browser b = new Browser();
        b.startSession(flowId);
        // 60 is over 50, so the page shows the warning and a continue image button, which the next
        // submit posts as continue.x and continue.y.
        String warning = answerHome(b, "60");
        assertTrue(warning.contains("More than 50 items is unusual"));
        assertTrue(warning.contains("name=\"continue\""));
        String details = b.submit("ProcessFlow", "continue.x", "4", "continue.y", "5");
        assertTrue(details.contains("<h1>Delivery</h1>"));
        String csid = TestSupport.query("select max(csid) from fb_fds where title = 'Test'");
        // The test expects the quantity in column var2 and the computed total, 60 times 2.5, in
        // var6.
        assertEquals("60", TestSupport.query("select var2 from fb_fdsVariables where csid = ?", csid));
        assertEquals("150", TestSupport.query("select var6 from fb_fdsVariables where csid = ?", csid));
    }

    @Test
    public void computedValueAndConditionsChooseTheNextForms() throws Exception {
        Browser large = new Browser();
        large.startSession(flowId);
        answerHome(large, "60");
        String details = large.submit("ProcessFlow", "continue.x", "4", "continue.y", "5");
        assertTrue(details.contains("Total price: <span class=\"value\">150</span>"));
        assertTrue(details.contains("This is a large order."));
        assertTrue(details.contains("pickDate('FlowDefinition_Delivery')"));
        // Only the email error is checked here; the small order below reaches Confirm with an
        // empty delivery date.
        assertTrue(large.submit("ProcessFlow", "FlowDefinition_Email", "bad", "FlowDefinition_Delivery", "").contains("<li>Please enter a valid email address</li>"));
        String discount = large.submit("ProcessFlow", "FlowDefinition_Email", "ann@example.com", "FlowDefinition_Delivery", "24/12/2026");
        assertTrue(discount.contains("<h1>Large order</h1>"));

        Browser small = new Browser();
        small.startSession(flowId);
        details = answerHome(small, "10");
        // 10 items give 25 and the small-order text, with no large-order text.
        assertTrue(details.contains("Total price: <span class=\"value\">25</span>"));
        assertTrue(details.contains("This is a small order."));
        assertFalse(details.contains("large order."));
        String confirm = small.submit("ProcessFlow", "FlowDefinition_Email", "ann@example.com", "FlowDefinition_Delivery", "");
        assertTrue(confirm.contains("<h1>Confirm</h1>"));
        assertTrue(confirm.contains("Dear ANN, please confirm your order."));
    }

    @Test
    public void hyphenatedAndHighNumberedVariablesKeepTheirValues() throws Exception {
        // The replacements rename Quantity to Item-Count wherever it appears and change a string
        // variable's VARNO from 1 to 801, testing a hyphenated name and a high variable number.
        int variant = TestSupport.upload("Variant" + System.nanoTime(), "flow.validfromdate=01/01/2020 00:00\n",
            "Quantity", "Item-Count", "TYPE=\"STRING\" VARNO=\"1\"", "TYPE=\"STRING\" VARNO=\"801\"");
        Browser b = new Browser();
        b.startSession(variant);
        String details = b.submit("ProcessFlow", "FlowDefinition_Name", "Ann", "FlowDefinition_Item-Count", "10");
        assertTrue(details, details.contains("Total price: <span class=\"value\">25</span>"));
        String csid = TestSupport.query("select max(csid) from fb_fds where title = 'Test'");
        // The test expects variable 801, holding the name Ann, in column var1 at rowoffset 2.
        assertEquals("Ann", TestSupport.query("select var1 from fb_fdsVariables where csid = ? and rowoffset = 2", csid));
    }

    @Test
    public void encodedAmpersandStaysInTheTitle() throws Exception {
        String title = "R&D" + System.nanoTime();
        // With URL overtype checking off, a typed GET can start a session; the finally block
        // switches the check back on for the other tests.
        Globals.cfg.setProperty("url.overtype.checking", "false");
        try {
            // URLEncoder turns & into %26, so it isn't read as a parameter separator.
            new Browser().get("ProcessFlow1?mode=new&flowId=" + flowId + "&title=" + URLEncoder.encode(title, "UTF-8"));
        } finally {
            Globals.cfg.setProperty("url.overtype.checking", "true");
        }
        assertEquals("0", TestSupport.query("select status from fb_fds where title = ?", title));
    }

    @Test
    public void previousFormSitemapAndBack() throws Exception {
        Browser b = new Browser();
        b.startSession(flowId);
        answerHome(b, "10");
        // The prev image button returns to Home with the saved answer filled in.
        String home = b.submit("ProcessFlow", "prev.x", "3", "prev.y", "3");
        assertTrue(home.contains("<h1>Your order</h1>"));
        assertTrue(home.contains("value=\"Ann\""));
        answerHome(b, "10");
        // Finds the sitemap link to Home in edit mode; &amp; is decoded before the link is
        // requested.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(ProcessFlow\\?mode=edit&[^\"]*form=Home)\"").matcher(b.page);
        assertTrue(b.page, link.find());
        assertTrue(b.get(link.group(1).replace("&amp;", "&")).contains("<h1>Your order</h1>"));
        // Back leaves the flow for its start page.
        b.get("Back");
        assertTrue(b.url, b.url.endsWith("StartSession?flowId=" + flowId));
    }

    @Test
    public void typedUrlAndStaleRequestAreRefused() throws Exception {
        Browser b = new Browser();
        b.startSession(flowId);
        // The requestno is kept from before the Home answer, so posting it later is stale.
        String stale = b.requestNo();
        answerHome(b, "10");
        // A typed edit URL is redirected to the URL overtype / back button error page.
        b.get("ProcessFlow?mode=edit&csid=1&form=Home");
        assertTrue(b.url, b.url.endsWith("/URLOrBackError"));
        assertTrue(b.page.contains("Page not available"));
        b.post("ProcessFlow", "requestno", stale, "FlowDefinition_Name", "Bob");
        assertTrue(b.url, b.url.endsWith("/URLOrBackError"));
    }

    @Test
    public void dateSelectorShowsAMonthGrid() throws Exception {
        Browser b = new Browser();
        // month is counted from 0, so 1 is February; 2024 is a leap year, so the 29th is offered
        // and the 30th is not.
        String page = b.get("DateSelector?month=1&year=2024&frm=docform&txt=FlowDefinition_Delivery");
        assertTrue(page.contains("February 2024"));
        assertTrue(page.contains("pick('29/02/2024')"));
        assertFalse(page.contains("pick('30/02/2024')"));
        assertTrue(page.contains("elements['FlowDefinition_Delivery']"));
        // month 12 rolls over to January of the following year.
        assertTrue(b.get("DateSelector?month=12&year=2024").contains("January 2025"));
    }
}
