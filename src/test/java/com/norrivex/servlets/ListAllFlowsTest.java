package com.norrivex.servlets;

import static org.junit.Assert.assertTrue;

import com.norrivex.TestSupport;

import org.junit.Test;

/** The welcome page of the deployed web app lists the uploaded flows; ViewFlowXML shows one. */
public class ListAllFlowsTest {

    @Test
    public void welcomePageLinksUploadedFlow() throws Exception {
        String extId = "List" + System.nanoTime();
        int flowId = TestSupport.uploadSample(extId);
        String page = new TestSupport.Browser().get("");
        assertTrue(page, page.contains("<a href=\"StartSession?flowId=" + flowId + "\">Order quote (" + extId + ")</a>"));
    }

    @Test
    public void viewFlowXmlShowsTheStoredVersion() throws Exception {
        String extId = "View" + System.nanoTime();
        int flowId = TestSupport.uploadSample(extId);
        String version = TestSupport.query("select max(versionid) from fb_FlowDefinitionVersion where flowid = ?", flowId);
        TestSupport.Browser b = new TestSupport.Browser();
        assertTrue(b.get("ViewFlowXML?versionId=" + version + "&mime=text/xml").contains("<FLOW ID=\"" + extId + "\""));
        assertTrue(b.contentType, b.contentType.startsWith("text/xml"));
        assertTrue(b.get("ViewFlowXML?versionId=x").contains("No parameter supplied or parameter invalid"));
    }
}
