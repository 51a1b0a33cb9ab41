/*
 * Hosts the Cordova web view for the URL in the launching intent and shows a splash screen whose
 * progress follows page loading. Progress flows from the chrome client into WebViewObservable,
 * which notifies SplashScreenController. A cast URI that arrives while isLoading is true is held
 * in roambiCastUri and run when closeSplashScreen is called.
 */
package org.apache.cordova;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvaza.roambi.logging.LogUtil;
import com.cyvaza.roambi.ui.splashscreen.SplashScreen;
import com.cyvaza.roambi.ui.splashscreen.SplashScreenController;
import com.cyvaza.roambi.ui.splashscreen.WebViewObservable;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/*
 * Cordova activity that loads the URL from its intent, shows a splash screen
 * while loading and forwards Roambi cast URIs to the JavaScript client.
 */
public class CordovaWebActivity extends CordovaActivity {
   public static String TAG = "CordovaWebActivity";

	private SplashScreenController splashScreenController;

	private SplashScreen splashScreen;

	private WebViewObservable webViewObserver;

	/**
	 * Cast URI held back while loading; closeSplashScreen executes it and then clears it.
	 */
	private String roambiCastUri = null;

	/**
	 * Set true when the start URL loads; cleared by any window focus change or by
	 * closeSplashScreen. It decides whether onNewIntent defers or runs a cast URI.
	 */
	private boolean isLoading = false;
	
	private static String getUrlFromIntent(final Intent intent) {
		String startUrl = null;
		if (intent != null) {
			startUrl = intent.getDataString();
		}
		return startUrl;
	}

	private static boolean getBooleanFromIntent(final Intent intent,
			final String key, final boolean defaultValue) {
		boolean value = defaultValue;
		if (intent != null) {
			value = intent.getBooleanExtra(key, defaultValue);
		}
		return value;
	}

	private static String getRoambiCastUri(final Intent intent) {
		String roambiCastUri = null;
		if (intent != null) {
		  Log.d(TAG, intent.toString());
		} else {
		   Log.d(TAG, "Intent is NULL");
		}
      if (intent != null) {
         roambiCastUri = intent.getStringExtra(
               "com.cyvaza.roambi.roambiCastUri");
      }
		return roambiCastUri;
	}

   @Override
	protected void init() {
		super.init();
      final SystemWebViewEngine engine = (SystemWebViewEngine) this.appView.getEngine();
      final SystemWebView webView = (SystemWebView) engine.getView();
      final WebSettings webViewSettings = webView.getSettings();

      // Keep pages loaded from file:/// URLs from reading other local files and other origins
      webViewSettings.setAllowFileAccessFromFileURLs(false);
      webViewSettings.setAllowUniversalAccessFromFileURLs(false);
      // Keep in mind that the default is true for allowFileAccess
      //   "It is true by default on Build.VERSION_CODES.JELLY_BEAN and below"
      webViewSettings.setAllowFileAccess(true);
      // Each progress report from the page goes through webViewObserver, which scales it and
      // notifies the splash screen controller.
      webView.setWebChromeClient(new SystemWebChromeClient(engine) {
         @Override
         public void onProgressChanged(WebView view, int progress) {
            Log.d(TAG, "Loading Progress: "+progress);
            webViewObserver.setProgress(progress);
         }
      });
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
	   Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// init runs before loadUrl so the file-access settings and the progress-reporting chrome
		// client apply to the start page.
		this.init();

		final String startupUri = getUrlFromIntent(this.getIntent());
		super.loadUrl(startupUri);
		isLoading = true;
		// The splash shows unless the intent sets this extra to false. The controller is created
		// either way and ignores updates while the screen is not visible.
		final boolean showSplash = getBooleanFromIntent(this.getIntent(),
				"com.cyvaza.roambi.showSplashScreen", true);
		splashScreen = new SplashScreen();
		if(showSplash) {
			splashScreen.show(this);
		}
		splashScreenController = new SplashScreenController(splashScreen);

		webViewObserver = new WebViewObservable(this.cordovaInterface.getThreadPool());
		webViewObserver.addObserver(splashScreenController);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		Log.d(TAG, "OnNewIntent");
		final String roambiCastUri = getRoambiCastUri(intent);
		if (roambiCastUri != null) {
			Log.d(TAG,"OnNewIntent from RoambiCastUri: " + roambiCastUri);
			// While the page is still loading the URI is stored instead of run; a second URI
			// arriving before the splash closes replaces the first.
			if (this.isLoading) {
				this.roambiCastUri = roambiCastUri;
			} else {
				this.executeRoambiCast(roambiCastUri);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Any focus change, gained or lost, ends the loading phase, so cast URIs arriving
		// afterwards run at once.
		this.isLoading = false;
	}

	public void closeSplashScreen() {
	   if (splashScreen != null) {
	      // A String argument is not an Integer, so the controller dismisses the splash if it is
	      // visible.
	      splashScreenController.update(null, "dismiss");
	      if (roambiCastUri != null) {
	         executeRoambiCast(roambiCastUri);
	         roambiCastUri = null;
	      }
	   }
	   isLoading = false;
	}

	/**
	 * Builds a javascript: URL that triggers the native client's intent event with the URI as a
	 * single-quoted literal. Backslashes are doubled before quotes are escaped, so a'b becomes
	 * a\'b. A null URI appends the text null.
	 */
	public void executeRoambiCast(String uri) {
		StringBuilder js = new StringBuilder("javascript:");
		js.append("var NativeClient = requirejs('mm/analytics/client/native-client');");
		js.append("NativeClient.getInstance().trigger(NativeClient.EVENT_INTENT,'");
		// escape the uri so it cannot break out of the single-quoted JS string
		js.append(uri == null ? null : uri.replace("\\", "\\\\").replace("'", "\\'"));
		js.append("');");
		Log.d(TAG, "Executing: " + js.toString());
		loadUrl(js.toString());
	}

	@Override
	public void onTrimMemory(int level) {
		// The level is passed as a quoted string; for example, level 15 becomes '15'.
		StringBuilder js = new StringBuilder("javascript:");
		js.append("var NativeClient = requirejs('mm/analytics/client/native-client');");
		js.append("NativeClient.getInstance().trigger(NativeClient.TRIM_MEMORY,'");
		js.append(level);
		js.append("');");
		Log.d(TAG, "Executing: " + js.toString());
		loadUrl(js.toString());
	}

	public void executeEventReady() {
		final StringBuilder js = new StringBuilder();
		js.append("var NativeClient = requirejs('mm/analytics/client/native-client');");
		js.append("NativeClient.getInstance().trigger(NativeClient.EVENT_READY);");
		if (LogUtil.DEBUG_LOG) {
			Log.d(TAG, "Executing: " + js.toString());
		}
		sendJavascript(js.toString());
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void sendJavascript(final String code) {
		final CordovaWebView mView = this.appView;
		mView.getView().post(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					mView.sendJavascript(code);
				} else {
					mView.loadUrl("javascript:" + code);
				}
			}
		});
	}
}
