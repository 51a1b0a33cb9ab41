/*
 * Hosts the Cordova web app and links it to native startup work and events. On creation it sets
 * the global debug-log flag from the build's debuggable flag, copies sample files from assets into
 * internal storage, moves an older library folder into place, starts crash reporting in
 * non-debuggable builds and loads the launch URL. A splash screen is shown, and web view load
 * progress is fed through a WebViewObservable to the splash controller. Native events such as
 * ready, an intent URI and memory trimming reach the page as JavaScript posted to the web view's
 * UI thread. A URI from the launch intent is held until closeSplashScreen() runs, while URIs from
 * later intents are sent as soon as they arrive.
 */
package com.cyvaza.roambi;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.cyvaza.roambi.logging.LogUtil;
import com.cyvaza.roambi.ui.splashscreen.SplashScreen;
import com.cyvaza.roambi.ui.splashscreen.SplashScreenController;
import com.cyvaza.roambi.ui.splashscreen.WebViewObservable;

import io.fabric.sdk.android.Fabric;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class RoambiAppController extends CordovaActivity {

    private static final String URI_PREF = "dev_uri";

    /**
     * Relative path of the where the sample rbi files are located.
     */
    private static final String RBI_SAMPLES_PATH = "www/samples";

    private static final String RELEASE_URI = "file:///android_asset/www/index.html";

    private static final String TAG = RoambiAppController.class.getCanonicalName();

    private boolean mDebugMode;

    private boolean mLoaded = false;
    /**
     * Data URI of the launching intent, kept until the splash screen closes and then cleared once
     * it has been sent.
     */
    private String roambiCastUri = null;
    private SplashScreen splashScreen;
    private SplashScreenController splashScreenController;
    private WebViewObservable webViewObserver;

    /**
     * Starts as the bundled index page and is replaced by the URI passed to launchWebView.
     */
    private String mActiveUri = RELEASE_URI;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (LogUtil.DEBUG_LOG) {
            Log.d(TAG, "OnCreate called.");
        }

        super.onCreate(savedInstanceState);

        // The debug-log check above runs before this assignment, so it sees whatever value
        // LogUtil.DEBUG_LOG held before.
        mDebugMode = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        LogUtil.DEBUG_LOG = mDebugMode;

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        copyAssetFilesToStorage(RBI_SAMPLES_PATH);
        migrateChromiumLibrary();

        if (!mDebugMode) {
            // Fabric with Crashlytics is initialized only when the app is not debuggable.
            Fabric.with(this, new Crashlytics());
        }

        launchWebView(launchUrl);

        Intent currentIntent = getIntent();
        if (currentIntent != null) { 
            roambiCastUri = getUrlFromIntent(currentIntent);
        }

        splashScreen = new SplashScreen();
        splashScreen.show(this);
        splashScreenController = new SplashScreenController(splashScreen);
        webViewObserver = new WebViewObservable(cordovaInterface.getThreadPool());
        // Progress reported through onProgressChanged now reaches the splash controller through
        // this observer.
        webViewObserver.addObserver(splashScreenController);
    }

    @Override
    protected void init() {
        super.init();
        initSplashScreen();
    }

    private void initSplashScreen() {

        SystemWebViewEngine systemEngine = (SystemWebViewEngine) appView.getEngine();
        SystemWebView systemWebView = (SystemWebView) systemEngine.getView();
        WebSettings settings = systemWebView.getSettings();
        // Pages may read files, but file URLs get no access to other file URLs or to other
        // origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(true);

        systemWebView.setWebChromeClient(new SystemWebChromeClient(systemEngine) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "Loading Progress: " + newProgress);
                webViewObserver.setProgress(newProgress);
            }
        });
    }

    // moves the library folder from its old location unless it already exists at the new one
    private void migrateChromiumLibrary() {
        File internalStorage = getFilesDir();
        // Every "files" in the path is removed to build the source, e.g. a files dir of /a/files
        // gives /a//__ROAMBI_LIBRARY__ as source and /a/files/files/__ROAMBI_LIBRARY__ as target.
        File from = new File(internalStorage.getAbsolutePath().replace("files", "") + "/__ROAMBI_LIBRARY__");
        File to = new File(internalStorage.getAbsolutePath() + "/files/__ROAMBI_LIBRARY__");
        if (from.exists() && !to.exists())
            from.renameTo(to);

    }

    /**
     * Private method for copying assets (sample RBI documents) to the devices
     * internal storage.
     * 
     * @param assetPath
     *            relative path to the asset within the application's directory
     */
    private void copyAssetFilesToStorage(String assetPath) {
        AssetManager assetManager = getAssets();
        String[] rbiFiles = null;
        try {
            rbiFiles = assetManager.list(assetPath);

        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }

        File internalStorage = getFilesDir();
        File samplesDirectory = new File(internalStorage.getAbsolutePath() + "/files/app_samples");

        // mkdirs() returns false when the folder already exists, so isDirectory() lets that case
        // through; a failed asset listing leaves rbiFiles null, and nothing is copied.
        if ((samplesDirectory.mkdirs() || samplesDirectory.isDirectory()) && rbiFiles != null) {
            for (String filename : rbiFiles) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(assetPath + "/" + filename);
                    File outFile = new File(samplesDirectory, filename);

                    // only write sample files if they do not exist
                    if (!outFile.exists()) {
                        out = new FileOutputStream(outFile);
                        copyFile(in, out);
                        // Each stream is set to null after an explicit close so that the finally
                        // block skips it, while on an exception or a skipped copy the finally
                        // block closes whatever is still open.
                        in.close();
                        in = null;
                        out.flush();
                        out.close();
                        out = null;
                    }

                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                } finally {
                    safeClose(in);
                    safeClose(out);
                }
            }
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read() returns -1, writing only the bytes each read filled.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

    }

    private void launchWebView(String uri) {

        Intent currentIntent = getIntent();

        // mLoaded is never cleared in this class, so once this runs every later intent passes the
        // check in onNewIntent.
        mLoaded = true;

        if (currentIntent != null && currentIntent.getData() != null) {
            Log.d(TAG, "current intent: " + currentIntent.getDataString());
            currentIntent.getDataString();
        }


        mActiveUri = uri;

        if (LogUtil.DEBUG_LOG) {
            Log.d(TAG, "Launching into " + mActiveUri);
        }

        super.loadUrl(uri);
    }

    /**
     * Propagate the new intent out to the web scope so that it can be tracked
     * by JavaScript.
     * 
     * RoambiCast may be triggered by intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (LogUtil.DEBUG_LOG) {
            Log.d(TAG, "Got new intent.");
        }

        super.onNewIntent(intent);

        setIntent(intent);

        // Because mLoaded is already true, this runs for every new intent, and a null data string
        // is then ignored by executeRoambiCast.
        if (intent.getData() != null || mLoaded ) {
            executeRoambiCast(getUrlFromIntent(intent));
        }
    }

    /**
     * Unlike the cast and trim scripts, this script carries no "javascript:" prefix.
     */
    public void executeEventReady() {
        StringBuilder eventReadyScript = new StringBuilder();
        eventReadyScript.append("var NativeClient = requirejs('mm/analytics/client/native-client');");
        eventReadyScript.append("NativeClient.getInstance().trigger(NativeClient.EVENT_READY);");

        if (LogUtil.DEBUG_LOG) {
            Log.d(TAG,"Executing: " + eventReadyScript.toString());
        }

        sendJavascript(eventReadyScript.toString());
    }

    public void closeSplashScreen() {
        if (splashScreen != null) {
            // The controller receives a null observable together with the "dismiss" argument.
            splashScreenController.update(null, "dismiss");
            // check if the app was opened with an intent URI
            if (roambiCastUri != null) {
                // A URI from the launch intent is only delivered here, after the splash screen
                // closes, and clearing it afterwards keeps later calls from sending it again.
                executeRoambiCast(roambiCastUri);
                roambiCastUri = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void sendJavascript(final String javascript) {
        final CordovaWebView webView = appView;
        // Posting to the view runs the script on its UI thread, so callers may be on any thread.
        webView.getView().post(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.sendJavascript(javascript);
                } else {
                    // Before KitKat the script is run by loading it as a javascript: URL.
                    webView.loadUrl("javascript:" + javascript);
                }
            }
        });
    }

    private static String getUrlFromIntent(Intent intent) {
        // Returns null for a null intent, and also when the intent carries no data.
        return  (intent != null)? intent.getDataString() : null;
    }

    /**
     * Passes the given intent URI to the web client as an intent event.
     */
    public void executeRoambiCast(String roambicastUri) {
        if (roambicastUri != null) {
            StringBuilder roambiCastScript = new StringBuilder("javascript:");
            roambiCastScript.append("var NativeClient = requirejs('mm/analytics/client/native-client');");
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again; e.g. a'b\c becomes a\'b\\c.
            roambiCastScript.append("NativeClient.getInstance().trigger(NativeClient.EVENT_INTENT,'");
            // escaped so the URI stays inside the JavaScript string literal
            roambiCastScript.append(roambicastUri.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r"));
            roambiCastScript.append("');");

            Log.d(TAG,"Executing: " + roambiCastScript.toString());

            sendJavascript(roambiCastScript.toString());
        }
    }

    /**
     * Passes the memory trim level to the web client.
     */
    @Override
    public void onTrimMemory(int level) {
        // The level is sent as a quoted string, e.g. level 15 becomes
        // trigger(NativeClient.TRIM_MEMORY,'15').
        StringBuilder trimMemoryScript = new StringBuilder("javascript:");
        trimMemoryScript.append("var NativeClient = requirejs('mm/analytics/client/native-client');");
        trimMemoryScript.append("NativeClient.getInstance().trigger(NativeClient.TRIM_MEMORY,'");
        trimMemoryScript.append(level);
        trimMemoryScript.append("');");

        Log.d(TAG,"Executing: " + trimMemoryScript.toString());

        sendJavascript(trimMemoryScript.toString());
    }

    /**
     * Skips null streams and logs close failures without throwing, so the caller's finally block
     * can go on to close the second stream.
     */
    private static void safeClose(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.d(TAG, "Failed to close stream");
            }
        }
    }
}
