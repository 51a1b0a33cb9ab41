package com.cyvaza.roambi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric: starts an activity and plays the page's side of Cordova's
 * bridge as cordova.js does (init, exec, poll), so plugin results and scripts are read from
 * Cordova's native-to-JS queue.
 */
public class Page {

    public final ActivityController<? extends CordovaActivity> controller;
    public final CordovaActivity activity;
    public final CordovaWebViewImpl appView;
    public final SystemWebView webView;
    private final CordovaBridge bridge;
    private final int secret;
    private int callbacks = 0;

    public Page(Class<? extends CordovaActivity> type, Intent intent) throws Exception {
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        appView = (CordovaWebViewImpl) field(CordovaActivity.class, activity, "appView");
        SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
        webView = (SystemWebView) engine.getView();
        bridge = (CordovaBridge) field(SystemWebViewEngine.class, engine, "bridge");
        // the app's own origin; bridge mode 0 (online events): messages wait until the page polls
        secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0"));
    }

    /** An intent for type with a data URI and string or boolean extras (key=value). */
    public static Intent intent(Class<?> type, String[] args) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.cyvaza.roambi", type.getName());
        for (String arg : args) {
            String[] extra = arg.split("=", 2);
            if (!arg.matches("[\\w.]+=.*")) {
                intent.setData(Uri.parse(arg));
            } else if (extra[1].equals("true") || extra[1].equals("false")) {
                intent.putExtra(extra[0], Boolean.parseBoolean(extra[1]));
            } else {
                intent.putExtra(extra[0], extra[1]);
            }
        }
        return intent;
    }

    static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** cordova.exec(service, action, args): the messages that reach the page within a moment. */
    public List<String> exec(String service, String action, String args) throws Exception {
        String callbackId = service + (++callbacks);
        List<String> messages = decode(bridge.jsExec(secret, service, action, callbackId, args));
        messages.addAll(poll());
        return messages;
    }

    /** Waits briefly for worker threads, runs the main looper, and reads the queue. */
    public List<String> poll() throws Exception {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 40 && (i < 4 || messages.isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            messages.addAll(decode(bridge.jsRetrieveJsMessages(secret, false)));
        }
        return messages;
    }

    /** Splits the queue's encoding ("LENGTH MESSAGE" repeated) into its messages. */
    static List<String> decode(String encoded) {
        List<String> messages = new ArrayList<>();
        for (int at = 0; encoded != null && at < encoded.length(); ) {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            messages.add(encoded.substring(space + 1, space + 1 + length));
            at = space + 1 + length;
        }
        return messages;
    }

    public String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** -1 when no splash shows, else its progress. */
    public static int splashProgress() {
        Dialog splash = ShadowDialog.getLatestDialog();
        if (splash == null || !splash.isShowing()) {
            return -1;
        }
        return ((ProgressBar) splash.findViewById(R.id.progressBar1)).getProgress();
    }
}
