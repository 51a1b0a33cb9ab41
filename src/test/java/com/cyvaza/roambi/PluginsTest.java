/*
 * Tests the plugins by calling them through the bridge, as the page does, and checking what each
 * call sends back. Page numbers callback ids per service call across the whole page. So the third
 * call of a test against ApiClient carries the id "ApiClient3". answer expects exactly one result
 * and strips its status prefix and callback id. What is left starts with a type letter, "s" for a
 * string, except JSON results, which are plain JSON text. The tests cover app info, zip extraction
 * inside the files root, the API client's fixed answers and report commands run by the engine.
 */
package com.cyvaza.roambi;

import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /** The message of a plugin result ("S01 callbackId message"), one result expected. */
    static String answer(List<String> messages) {
        assertEquals(1, messages.size());
        String message = messages.get(0);
        // The prefix takes positions 0 to 2 and a space sits at 3, so searching from 4 finds the
        // space after the callback id. For example, "S01 AppInfo1 {...}" gives "{...}".
        return message.substring(message.indexOf(' ', 4) + 1);
    }

    @Test
    public void appInfoAnswersItsFields() throws Exception {
        // The flag is set before the activity starts, so app info reports debug mode.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Page page = RoambiAppControllerTest.start();
        JSONObject info = new JSONObject(answer(page.exec("AppInfo", "getAppInfo", "[]")));
        assertTrue(info.getBoolean("debugMode"));
        assertEquals("1.0.0", info.getString("versionName"));
        assertTrue(info.getBoolean("nativeWebView"));
        // The data directory is reported as the files root with a trailing slash.
        assertEquals(RoambiAppControllerTest.filesRoot() + "/", info.getString("dataDirectory"));
    }

    /**
     * Each entry holds its own name as content, so a test can tell which entry an extracted file
     * came from.
     */
    static void zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes("UTF-8"));
            }
        }
    }

    @Test
    public void unzipWritesEntriesFlatAndReportsEachError() throws Exception {
        Page page = RoambiAppControllerTest.start();
        File root = RoambiAppControllerTest.filesRoot();
        zip(new File(root, "book.zip"), "pages/one.txt", "two.txt");
        assertTrue(new File(root, "dest").mkdir());
        // Paths are given from the files root with a leading "/". Success answers the zip's
        // absolute path. Entries land flat in a folder named after the zip without ".zip", so
        // "pages/one.txt" becomes dest/book/one.txt.
        assertEquals("s" + root + "/book.zip", answer(page.exec("ExtractZipFile", "unzip", "[\"/book.zip\",\"/dest\"]")));
        assertEquals("pages/one.txt", new String(Files.readAllBytes(new File(root, "dest/book/one.txt").toPath()), "UTF-8"));
        assertTrue(new File(root, "dest/book/two.txt").isFile());

        Files.write(new File(root, "broken.zip").toPath(), "not a zip".getBytes("UTF-8"));
        // A file that is not a zip is answered with the exception's class name as a success
        // result, not as a failure.
        assertEquals("sZipException", answer(page.exec("ExtractZipFile", "extractFile", "[\"/broken.zip\",\"/dest\"]")));
        // These cases are, in order: a path leaving the root by "..", a missing zip, a missing
        // destination, and repeating the first unzip, whose files now exist.
        for (String args : new String[] {"[\"/../book.zip\",\"/dest\"]", "[\"/none.zip\",\"/dest\"]",
                "[\"/book.zip\",\"/none\"]", "[\"/book.zip\",\"/dest\"]"}) {
            assertEquals(args, "sIOException", answer(page.exec("ExtractZipFile", "unzip", args)));
        }
        // rezip answers with its own action name.
        assertEquals("srezip", answer(page.exec("ExtractZipFile", "rezip", "[]")));
    }

    @Test
    public void apiClientAnswersItsConstants() throws Exception {
        Page page = RoambiAppControllerTest.start();
        assertEquals("sYOUR_CLIENT_ID", answer(page.exec("ApiClient", "getClientId", "[]")));
        assertEquals("ssecret", answer(page.exec("ApiClient", "getClientSecret", "[]")));
        // getToken fails with status 9 and its own name as message; its id ends in 3 because it is
        // this page's third call.
        assertEquals("F09 ApiClient3 sgetToken", page.exec("ApiClient", "getToken", "[]").get(0));
    }

    @Test
    public void reportCommandsReachTheEngine() throws Exception {
        Page page = RoambiAppControllerTest.start();
        // openReport answers the report id as a string; substring(1) drops the "s" type letter.
        String id = answer(page.exec("Report", "x", "[\"openReport\",[\"app_samples/visits.rbi\"]]")).substring(1);
        // Every engine answer starts with the report's file name and size and then names the
        // command it ran.
        String report = "{\"report\":\"visits.rbi\",\"size\":37,\"command\":";
        assertEquals(report + "\"getDataAtNode\",\"parameters\":[\"{\\\"reportId\\\":" + id + "}\"]}",
                answer(page.exec("Report", "x", "[\"getDataAtNode\",[\"{\\\"reportId\\\":" + id + "}\"]]")));
        // getChildrenAtNode wraps the same echo in an array.
        assertEquals("[" + report + "\"getChildrenAtNode\",\"parameters\":[\"{\\\"reportId\\\":" + id + "}\"]}]",
                answer(page.exec("Report", "x", "[\"getChildrenAtNode\",[\"{\\\"reportId\\\":" + id + "}\"]]")));
        assertEquals(report + "\"sort\",\"parameters\":[{\"by\":\"Visits\"}]}",
                answer(page.exec("Report", "x", "[\"sort\",[" + id + ",{\"by\":\"Visits\"}]]")));
        // A batch runs its actions in order and answers an array of their results. For sort, the
        // parameters are the arguments after the id; for filter, the second argument is the
        // parameters and the third is the payload. Both sides go through JSONArray so that
        // formatting differences do not matter.
        String batch = "[{\"action\":\"sort\",\"args\":[" + id + ",{\"a\":1}]},"
                + "{\"action\":\"filter\",\"args\":[" + id + ",{\"b\":2},\"Jan \\\"1\\\"\"]}]";
        assertEquals(new JSONArray("[" + report + "\"sort\",\"parameters\":[{\"a\":1}]},"
                + report + "\"filter\",\"parameters\":{\"b\":2},\"payload\":\"Jan \\\"1\\\"\"}]").toString(),
                new JSONArray(answer(page.exec("Report", "x", "[\"batch\"," + batch + "]"))).toString());
        assertEquals(report + "\"filter\",\"parameters\":{\"b\":2},\"payload\":\"Feb\"}",
                answer(page.exec("Report", "x", "[\"filter\",[" + id + ",{\"b\":2},\"Feb\"]]")));
        // After closeReport answers OK, any command on that id fails with status 9.
        assertEquals("sOK", answer(page.exec("Report", "x", "[\"closeReport\",[" + id + "]]")));
        assertTrue(page.exec("Report", "x", "[\"filter\",[" + id + ",{},\"Feb\"]]").get(0).startsWith("F09"));
        // A path that climbs out of the files root is refused with a success result that carries
        // the reason.
        assertEquals("sInvalid report path", answer(page.exec("Report", "x", "[\"openReport\",[\"../shared_prefs/x\"]]")));
    }
}
