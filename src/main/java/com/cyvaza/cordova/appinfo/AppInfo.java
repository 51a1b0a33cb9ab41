package com.cyvaza.cordova.appinfo;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.cyvaza.roambi.RoambiAppController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The App Info Plugin
 *
 */
@SuppressWarnings("unused")
public class AppInfo extends CordovaPlugin {
    public static final String TAG = "AppInfo";

    private PackageInfo pInfo = null;

    @Override
    public boolean execute(final String action, JSONArray args,
            final CallbackContext callbackContext) {
        try {
            // The cast assumes the host activity is RoambiAppController. If it is not, or the
            // package lookup fails, false is returned and no callback is sent.
            RoambiAppController activity = (RoambiAppController) this.cordova.getActivity();
            // Package info is read again on every call, before getVersion uses it.
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (action.equals("getAppInfo")) {

                JSONObject r = new JSONObject();

                r.put("debugMode", getDebugMode());
                r.put("versionName", getVersion());
                r.put("nativeWebView", true);
                // The files directory with /files/ appended, e.g. /x/files gives /x/files/files/.
                // This is the same root the unzip plugin resolves its paths against.
                r.put("dataDirectory",getRootPath());
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, r);
                callbackContext.sendPluginResult(pluginResult);
                return true;
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Get the version of the current application
     * @return the version as a string like 1.0.0
     */
    private String getVersion() {
        if(pInfo != null)
            return pInfo.versionName;
        else
            return "1.0.0";
    }

    /**
     * Check whether the application is built as debuggable
     * @return true if the debuggable flag is set
     */
    private boolean getDebugMode() {
        RoambiAppController activity = (RoambiAppController) this.cordova.getActivity();
        // Tests only the FLAG_DEBUGGABLE bit of the application flags.
        return (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
    
    /**
     * Get the root path for the application
     * @return the root path
     */
    private String getRootPath(){
    	Activity activity = this.cordova.getActivity();
    	return  activity.getFilesDir().getAbsolutePath()+"/files/"; 
    }
}
