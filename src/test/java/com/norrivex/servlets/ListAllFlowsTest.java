package com.norrivex.servlets;

import static org.junit.Assert.assertTrue;

import com.norrivex.TestSupport;

import org.junit.Test;

/** The welcome page of the deployed web app lists the uploaded flows. */
public class ListAllFlowsTest {

    @Test
    public void welcomePageLinksUploadedFlow() throws Exception {
        String extId = "List" + System.nanoTime();
        int flowId = TestSupport.uploadSample(extId);
        String page = new TestSupport.Browser().get("");
        assertTrue(page, page.contains("<a href=\"StartSession?flowId=" + flowId + "\">Order quote (" + extId + ")</a>"));
    }
}
