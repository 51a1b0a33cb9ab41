/*
 * Tests the app's entry points under Robolectric. Each test starts an activity through Page, then
 * reads back the URL the web view last loaded and the progress of the newest dialog. The tests
 * cover the check for the app's own URL schemes, the main activity's start page, the web
 * activity's splash switch, and how the web activity holds a cast URI from an intent extra until
 * the splash closes and then passes it to the page as a script. Page.splashProgress gives -1 when
 * no dialog shows, so -1 means hidden and 0 means shown with no progress yet.
 */
package com.cyvaza.roambi;

import static org.junit.Assert.*;

import com.cyvaza.cordova.api.RoambiApiCallback;
import com.cyvaza.roambi.ui.splashscreen.SplashScreen;
import com.cyvaza.roambi.ui.splashscreen.SplashScreenController;
import com.cyvaza.roambi.ui.splashscreen.SplashScreenEventListener;

import java.util.List;

import org.apache.cordova.CordovaWebActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    /**
     * The intent extra key for a cast URI; Page.intent turns "key=value" arguments into string
     * extras.
     */
    static final String CAST = "com.cyvaza.roambi.roambiCastUri";

    @Test
    public void roambiProtocolIsTheUrlPrefix() {
        assertTrue(RoambiApiCallback.isRoambiProtocol("roambi-api://reports"));
        assertTrue(RoambiApiCallback.isRoambiProtocol("roambi://open"));
        assertTrue(RoambiApiCallback.isRoambiProtocol("roambi-http://host/a"));
        // An https URL fails even though its host contains the word, so only the start of the
        // string decides.
        assertFalse(RoambiApiCallback.isRoambiProtocol("https://roambi/a"));
    }

    @Test
    public void mainActivityLoadsTheStartPage() throws Exception {
        // An empty argument array gives an intent with neither a data URI nor extras.
        Page page = new Page(MainActivity.class, Page.intent(MainActivity.class, new String[0]));
        assertEquals("https://localhost/index.html", page.loadedUrl());
        // The main activity shows no splash of its own at start.
        assertEquals(-1, Page.splashProgress());
    }

    /**
     * Each argument is a data URI unless it looks like key=value; "true" and "false" values become
     * boolean extras.
     */
    static Page web(String... args) throws Exception {
        return new Page(CordovaWebActivity.class, Page.intent(CordovaWebActivity.class, args));
    }

    @Test
    public void webActivityLoadsItsUrlWithTheSplashUnlessTurnedOff() throws Exception {
        // "false" arrives as a boolean extra, so no splash opens; the check comes before the next
        // start opens one.
        web("https://example.org/r.html", "com.cyvaza.roambi.showSplashScreen=false");
        assertEquals(-1, Page.splashProgress());
        Page page = web("https://example.org/r.html");
        assertEquals("https://example.org/r.html", page.loadedUrl());
        assertEquals(0, Page.splashProgress());
        // Pages loaded from file URLs may reach neither other files nor other origins.
        assertFalse(page.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // A later intent with no data and no extras must be accepted; nothing is asserted after
        // it.
        page.controller.newIntent(Page.intent(CordovaWebActivity.class, new String[0]));
    }

    @Test
    public void webActivityHoldsCastUriWhileLoadingAndSendsScripts() throws Exception {
        Page page = web("https://example.org/r.html", CAST + "=roambi://first");
        String script = "javascript:" + RoambiAppControllerTest.SCRIPT;
        // While the splash still shows, this intent's cast URI is held rather than sent, and it
        // replaces the one given at start.
        page.controller.newIntent(Page.intent(CordovaWebActivity.class, new String[] {CAST + "=roambi://a'b"}));
        assertEquals("https://example.org/r.html", page.loadedUrl());
        CordovaWebActivity activity = (CordovaWebActivity) page.activity;
        // Closing the splash sends only the latest held URI; the first one is never delivered.
        activity.closeSplashScreen();
        assertEquals(-1, Page.splashProgress());
        // The single quote is escaped with a backslash so it stays inside the script's quoted
        // string.
        assertEquals(script + "EVENT_INTENT,'roambi://a\\'b');", page.loadedUrl());

        // Once the window has focus, a new intent goes straight to the page.
        page.controller.windowFocusChanged(true);
        page.controller.newIntent(Page.intent(CordovaWebActivity.class, new String[] {CAST + "=roambi://next"}));
        assertEquals(script + "EVENT_INTENT,'roambi://next');", page.loadedUrl());
        activity.onTrimMemory(10);
        // The trim level reaches the page as a quoted string.
        assertEquals(script + "TRIM_MEMORY,'10');", page.loadedUrl());
        activity.executeEventReady();
        // The ready event travels through the bridge queue as one J message, without the
        // "javascript:" prefix.
        assertEquals(List.of("J" + RoambiAppControllerTest.SCRIPT + "EVENT_READY);"), page.poll());
    }

    @Test
    public void splashEventListenerDismissesOnItsEventOnly() throws Exception {
        // The main activity opens no splash, so the dialog read below is the one this test shows.
        Page page = new Page(MainActivity.class, Page.intent(MainActivity.class, new String[0]));
        SplashScreen splash = new SplashScreen();
        splash.show(page.activity);
        SplashScreenEventListener listener = new SplashScreenEventListener();
        listener.addObserver(new SplashScreenController(splash));
        // Any event name other than "dismissSplash" leaves the splash showing.
        listener.invoke("pageShown");
        assertEquals(0, Page.splashProgress());
        listener.invoke("dismissSplash");
        assertEquals(-1, Page.splashProgress());
    }
}
