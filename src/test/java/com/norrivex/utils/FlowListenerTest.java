/*
 * Drives flow uploads end to end against a database through TestSupport helpers and checks the
 * stored rows with SQL queries. One test uploads the same external id three times: a first
 * version, a later-dated new version that closes the first, and an is.update upload that rewrites
 * the current version in place. Another fills a folder with a flow without a valid-from date, a
 * Broken flow and a good flow, then checks that only the good one's files leave the folder and
 * that it is stored. The last two check per-version copying of static files and that a
 * Configuration change reaches a fresh instance.
 */
package com.norrivex.utils;

import static com.norrivex.TestSupport.query;
import static com.norrivex.TestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrivex.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Flow uploads through the flow listener and FlowLoader into MariaDB. */
public class FlowListenerTest {

    @Test
    public void newFlowNewVersionAndUpdate() throws Exception {
        // nanoTime makes the external id fresh on each run, so the first upload creates a new flow
        // rather than a version of one left by an earlier run.
        String extId = "Upload" + System.nanoTime();
        // An empty flow.validtodate leaves the version open-ended, which the null validto below
        // confirms.
        int flowId = upload(extId, "flow.validfromdate=01/01/2020 00:00\nflow.validtodate=\n");
        assertEquals("1", query("select type from fb_FlowDefinition where flowid = ?", flowId));
        assertEquals("Order quote", query("select title from fb_FlowDefinition where flowid = ?", flowId));
        String first = query("select max(versionid) from fb_FlowDefinitionVersion where flowid = ?", flowId);
        assertNull(query("select validto from fb_FlowDefinitionVersion where versionid = ?", first));

        upload(extId, "flow.validfromdate=01/06/2021 00:00\n");
        assertEquals("2", query("select count(*) from fb_FlowDefinitionVersion where flowid = ?", flowId));
        // The second version starts at 01/06/2021 00:00, so the first is closed one second earlier
        // at 2021-05-31 23:59:59; this also shows the date is read day first.
        assertEquals("2021-05-31 23:59:59", query("select validto from fb_FlowDefinitionVersion where versionid = ?", first));
        String second = query("select max(versionid) from fb_FlowDefinitionVersion where flowid = ?", flowId);
        assertNull(query("select validto from fb_FlowDefinitionVersion where versionid = ?", second));

        // With is.update=true the extra arguments change the flow text and the current version is
        // rewritten instead of a new one being added, so the count stays at 2 and the second
        // version's XML holds the new text.
        upload(extId, "is.update=true\n", "Tell us who you are", "Updated text");
        assertEquals("2", query("select count(*) from fb_FlowDefinitionVersion where flowid = ?", flowId));
        assertTrue(query("select flowxml from fb_FlowDefinitionVersion where versionid = ?", second).contains("Updated text"));
    }

    @Test
    public void filesThatFailAreKeptAndTheOthersUploaded() throws Exception {
        File dir = Files.createTempDirectory("listen").toFile();
        String id = "Good" + System.nanoTime();
        TestSupport.writeFlow(dir, "NoDate", "flow.validtodate=\n");
        TestSupport.writeFlow(dir, "Broken", "flow.validfromdate=01/01/2020 00:00\n", "</FLOW>", "");
        TestSupport.writeFlow(dir, id, "flow.validfromdate=01/01/2020 00:00\n");
        TestSupport.listen(dir);
        String[] left = dir.list();
        // File.list gives no fixed order, so the names are sorted before being compared with the
        // expected string.
        Arrays.sort(left);
        // Only the two failed flows remain, each as its .properties and .xml pair; the good flow's
        // files are gone.
        assertEquals("[Broken.properties, Broken.xml, NoDate.properties, NoDate.xml]", Arrays.toString(left));
        assertTrue(query("select flowid from fb_FlowDefinition where flowexternalid = ?", id) != null);
    }

    @Test
    public void staticContentIsCopiedPerVersion() throws Exception {
        // the listener copies the files of flows/<ID>/ to the target folder of the new version
        File folder = new File("flows/Sample/folder");
        // The extra subfolder exists during the upload and is removed again in finally.
        folder.mkdir();
        try {
            int flowId = upload("Sample", "flow.validfromdate=01/01/2020 00:00\n");
            String version = query("select max(versionid) from fb_FlowDefinitionVersion where flowid = ?", flowId);
            // The target path joins the flow id Sample with the new version id, so each version
            // gets its own copy of the static files.
            assertTrue(new File("src/main/webapp/static/Sample/" + version + "/info.html").exists());
        } finally {
            folder.delete();
        }
    }

    @Test
    public void standaloneConfigurationIsWrittenToItsFolder() throws Exception {
        File dir = Files.createTempDirectory("config").toFile();
        Files.write(new File(dir, "flow.properties").toPath(), "a=1\n".getBytes());
        new Configuration(dir + "/", "flow.properties").setProperty("a", "2", true);
        // A second, separate Configuration on the same file must read 2, so the change made with
        // setProperty and true reaches a fresh instance.
        assertEquals("2", new Configuration(dir + "/", "flow.properties").getProperty("a"));
    }
}
