/*
 * Tests the main app controller, started through Page. The tests check what it loads and registers
 * at start and its web view settings. They check the setup done on first start: copying sample
 * reports and moving an old library folder into the files root. They check that crash reporting
 * starts only when the app is not debuggable and that it receives page errors. They check that the
 * splash follows load progress, and that events, new intents and memory trims reach the page.
 * Scripts sent to the page start with SCRIPT and end with the event name plus, for some events,
 * one quoted argument.
 */
package com.cyvaza.roambi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.cyvaza.cordova.api.RoambiApiClientPlugin;
import com.cyvaza.cordova.appinfo.AppInfo;
import com.cyvaza.cordova.event.RoambiEventPlugin;
import com.cyvaza.cordova.extractzipfile.ExtractZipFilePlugin;
import com.cyvaza.cordova.sculpin.RoambiReportPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RoambiAppControllerTest {

    /**
     * Each script ends either as "EVENT);" or as "EVENT,'argument');".
     */
    static final String SCRIPT = "var NativeClient = requirejs('mm/analytics/client/native-client');"
            + "NativeClient.getInstance().trigger(NativeClient.";

    static Page start(String... args) throws Exception {
        return new Page(RoambiAppController.class, Page.intent(RoambiAppController.class, args));
    }

    /**
     * The plugins resolve page paths against this "files" folder inside the app's files directory.
     */
    static File filesRoot() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "files");
    }

    @Test
    public void startReadsConfigLoadsStartPageAndShowsSplash() throws Exception {
        Page page = start();
        assertEquals("https://localhost/index.html", page.loadedUrl());
        PluginManager plugins = page.appView.getPluginManager();
        assertTrue(plugins.getPlugin("AppInfo") instanceof AppInfo);
        assertTrue(plugins.getPlugin("ExtractZipFile") instanceof ExtractZipFilePlugin);
        assertTrue(plugins.getPlugin("Event") instanceof RoambiEventPlugin);
        assertTrue(plugins.getPlugin("ApiClient") instanceof RoambiApiClientPlugin);
        assertTrue(plugins.getPlugin("Report") instanceof RoambiReportPlugin);
        WebSettings settings = page.webView.getSettings();
        assertTrue(settings.getAllowFileAccess());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        // A fresh start shows the splash at progress 0.
        assertEquals(0, Page.splashProgress());
    }

    @Test
    public void samplesAreCopiedOnFirstStartOnly() throws Exception {
        start();
        File sales = new File(filesRoot(), "app_samples/sales.rbi");
        assertTrue(new File(filesRoot(), "app_samples/visits.rbi").isFile());
        assertTrue(new String(Files.readAllBytes(sales.toPath()), "UTF-8").startsWith("Region,Sales"));
        // The edit must survive the second start, so the samples are copied only on the first
        // start.
        Files.write(sales.toPath(), "edited".getBytes("UTF-8"));
        start();
        assertEquals("edited", new String(Files.readAllBytes(sales.toPath()), "UTF-8"));
    }

    @Test
    public void libraryFolderMovesUnlessAlreadyMoved() throws Exception {
        // The old library folder sits in the app's data directory, one level above the files
        // directory.
        File dataDir = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
        File old = new File(dataDir, "__ROAMBI_LIBRARY__");
        assertTrue(new File(old, "book").mkdirs());
        start();
        assertFalse(old.exists());
        assertTrue(new File(filesRoot(), "__ROAMBI_LIBRARY__/book").isDirectory());

        // With the library already in the files root, a recreated old folder is left where it is.
        assertTrue(old.mkdirs());
        start();
        assertTrue(old.exists());
    }

    @Test
    public void crashReportingStartsAndLogsPageErrors() throws Exception {
        Page page = start();
        // The kit loader logs every kit handed to it; the first log shows that the crash-reporting
        // kit started.
        assertEquals("started com.crashlytics.android.Crashlytics", ShadowLog.getLogsForTag("Fabric").get(0).msg);
        // Each stack frame is turned into a StackTraceElement built from className, methodName,
        // fileName and lineNumber.
        page.exec("Event", "jsexception", "[\"TypeError: x\",[{\"className\":\"view.js\",\"methodName\":\"draw\","
                + "\"fileName\":\"view.js\",\"lineNumber\":3}]]");
        // An error sent without a stack array is still logged.
        page.exec("Event", "jsexception", "[\"ReferenceError: y\"]");
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals(2, logged.size());
        assertEquals("TypeError: x", logged.get(0).throwable.getMessage());
        StackTraceElement top = logged.get(0).throwable.getStackTrace()[0];
        assertEquals("view.js.draw(view.js:3)", top.toString());
        assertEquals("ReferenceError: y", logged.get(1).throwable.getMessage());
        // Every error is also logged under its own tag, once per error, so index 1 holds the
        // second one.
        assertEquals("ReferenceError: y", ShadowLog.getLogsForTag("JavaScriptError").get(1).msg);
    }

    @Test
    public void debuggableAppStartsNoCrashReporting() throws Exception {
        // The flag is set before the start, so the loader is never given any kit.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start();
        assertTrue(ShadowLog.getLogsForTag("Fabric").isEmpty());
    }

    @Test
    public void loadProgressMovesTheSplash() throws Exception {
        Page page = start();
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        chrome.onProgressChanged(page.webView, 30);
        // A load progress of 30 shows 21 on the splash, which is 30 times 0.7.
        assertEquals(21, Page.splashProgress());
        chrome.onProgressChanged(page.webView, 100); // a jump of 70 moves by 10: 40 * 0.7
        assertEquals(28, Page.splashProgress());
        // poll idles the main looper, so repeated polls let delayed progress updates run; up to 30
        // rounds wait for 80.
        for (int i = 0; i < 30 && Page.splashProgress() < 80; i++) {
            page.poll();
        }
        assertTrue(Page.splashProgress() >= 80);
    }

    @Test
    public void eventsReachThePageAndCloseTheSplashOnce() throws Exception {
        // The data URI given at start is what appLoaded later sends as the intent event.
        Page page = start("roambi://report?id=7");
        assertEquals(List.of("J" + SCRIPT + "EVENT_READY);"), page.exec("Event", "trigger", "[\"eventReady\"]"));
        assertEquals(List.of("Jjavascript:" + SCRIPT + "EVENT_INTENT,'roambi://report?id=7');"),
                page.exec("Event", "trigger", "[\"appLoaded\"]"));
        // appLoaded closes the splash.
        assertEquals(-1, Page.splashProgress());
        // A second appLoaded sends nothing.
        assertEquals(List.of(), page.exec("Event", "trigger", "[\"appLoaded\"]"));
        // An empty argument array fails with status 9 and the exception's message; "Event4" is
        // this page's fourth call.
        assertEquals("F09 Event4 sIndex 0 out of range [0..0)", page.exec("Event", "trigger", "[]").get(0));
    }

    @Test
    public void newIntentAndTrimMemoryReachThePage() throws Exception {
        Page page = start();
        page.controller.newIntent(Page.intent(RoambiAppController.class, new String[] {"roambi://a'b\\c"}));
        // Both the single quote and the backslash are escaped with a backslash, so the URI stays
        // one quoted string.
        assertEquals(List.of("Jjavascript:" + SCRIPT + "EVENT_INTENT,'roambi://a\\'b\\\\c');"), page.poll());
        page.activity.onTrimMemory(15);
        // The trim level arrives as a quoted string.
        assertEquals(List.of("Jjavascript:" + SCRIPT + "TRIM_MEMORY,'15');"), page.poll());
    }
}
