/*
 * Uploads the sample flow under a unique external id and checks two things through the deployed
 * web app: the welcome page links it by flowId with its title and id, and ViewFlowXML serves the
 * stored XML of its newest version.
 */
package com.norrivex.servlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrivex.TestSupport;

import java.io.File;

import org.junit.Test;

/** The welcome page of the deployed web app lists the uploaded flows; ViewFlowXML shows one. */
public class ListAllFlowsTest {

    @Test
    public void welcomePageLinksUploadedFlow() throws Exception {
        // nanoTime makes the id unique, so flows uploaded in earlier runs don't match.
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
        // A non-numeric versionId gets the parameter error message instead of XML.
        assertTrue(b.get("ViewFlowXML?versionId=x").contains("No parameter supplied or parameter invalid"));

        // a saved copy goes into the folder of debug.xml.path, whatever folder the request names
        File saved = new File("target/" + extId + ".xml");
        File named = new File(System.getProperty("java.io.tmpdir"), extId + ".xml");
        // The request names a file in the temp folder, but the reply reports the path under
        // target/, and the check below finds only that file.
        assertTrue(b.get("ViewFlowXML?versionId=" + version + "&file=" + named.getPath()).contains("written to " + saved.getAbsolutePath()));
        assertTrue(saved.exists());
        assertFalse(named.exists());
    }
}
