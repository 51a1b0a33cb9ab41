/*
 * Bridges Cordova JavaScript calls to native report functions in RoambiDataJNI. execute() reads an
 * action name and an argument array, then routes the call to the open, close, single-query,
 * payload or batch handler, and each handler answers through the CallbackContext. Opening resolves
 * a path under the app's files/files directory and returns a numeric report id, which later calls
 * pass back to address that report. Opening, plain queries and batches run on the Cordova thread
 * pool, while close and payload calls run on the thread that called execute().
 */
package com.cyvaza.cordova.sculpin;

import android.app.Activity;
import android.util.Log;

import com.cyvaza.roambi.logging.LogUtil;
import com.cyvaza.roambi.sculpin.RoambiDataJNI;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TypeCastResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class RoambiReportPlugin extends CordovaPlugin {

    
    static {
        // Loads the SculpinJNI native library once, when this class is first initialized.
        System.loadLibrary("SculpinJNI");
    }

    private static final String TAG = "RoambiReportPlugin";
     
    @Override
    public boolean execute(String service, JSONArray arguments, final CallbackContext callbackContext) {
        
        try {
            
            // Arguments arrive as [action, [args...]]; a missing or mistyped element throws
            // JSONException, and the catch below turns it into an error callback.
            String action = arguments.getString(0);
        
            JSONArray realArgs = arguments.getJSONArray(1);

            if (action.equals("openReport")) {
                open(realArgs.getString(0),  callbackContext);
            }
            else if (action.equals("closeReport")) {
                close(realArgs.getLong(0), callbackContext);
            }
            else if (action.equals("getDataAtNode") || action.equals("getChildrenAtNode") ) {
                // For node queries the first argument is a JSON string that carries reportId, and
                // the whole argument array, serialized again, becomes the native parameters.
                JSONObject js = new JSONObject(realArgs.getString(0));
                execute(js.getLong("reportId"), action, realArgs.toString(), callbackContext);
            }   
             else if (action.equals("batch")) {
                executeBatch(realArgs, callbackContext);
            }
            else {

                // Every other action is a native call shaped [reportId, parameters?, payload?];
                // without a payload the optional element 1 is wrapped in a one-element array, e.g.
                // [7, {"n":1}] sends "[{"n":1}]" for report 7.
                JSONArray args = new JSONArray();

                 // special scenario, some data is in element #1 .. 
                if (realArgs.length() > 1) {
                    args.put(realArgs.get(1));
                }
                
                String payload = null;

               if (realArgs.length() > 2) {
                payload = realArgs.getString(2);
               }

               // With a payload, element 1 must be a JSON object and is sent unwrapped, alongside
               // the payload string.
               if (payload != null){
                JSONObject parameters = realArgs.getJSONObject(1);
                executeWithPayload(realArgs.getLong(0), action, parameters.toString(), payload, callbackContext);
               }else  {
                 execute(realArgs.getLong(0), action, args.toString(), callbackContext);
                
               }
                
            }
            
            // True tells Cordova the action was handled, including unknown names, which fall
            // through to the native call; results arrive later through the callback.
            return true;
        }        
        catch(Exception ex) {
            callbackContext.error(ex.getMessage());
            // The error callback has already been sent with the exception message before false is
            // returned.
            return false;
        }
    }

    public void open(final String uri, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
              
            // The activity is captured when the Runnable is created, on the calling thread, not
            // when it runs.
            Activity activity = cordova.getActivity();
                  
            public void run() {
                String reportPath = activity.getFilesDir().getAbsolutePath() + "/files/";
                reportPath = reportPath.concat(uri);

                // Both paths are canonicalized before comparing, so a uri such as "../x.rbi"
                // resolves to filesDir/x.rbi, lies outside filesDir/files, and is rejected before
                // any native call.
                if (!isInsideDirectory(new File(activity.getFilesDir(), "files"), new File(reportPath))) {
                    callbackContext.error("Invalid report path");
                    return;
                }

                String cacheDir = cordova.getActivity().getCacheDir().getAbsolutePath();
                long reportId = RoambiDataJNI.openReport(reportPath, cacheDir);
                // The native report id is sent to JavaScript as an int and must be passed back
                // unchanged to close or query the report.
                callbackContext.success((int)reportId);
            }
        });
    }

    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            // The trailing separator keeps a sibling such as ".../files2" from matching base
            // ".../files", and it means the base directory itself does not count as inside.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as outside the directory.
            return false;
        }
    }

    /**
     * Runs the native close on the calling thread and reports success with no payload.
     */
    public void close(final long reportId, CallbackContext callbackContext) {
        RoambiDataJNI.closeReport(reportId);
        callbackContext.success();
    }

    /**
     * Runs one native query on the thread pool and returns at once; the callback fires when the
     * native result is ready, and debug timing logs show the time to the native return and to the
     * send.
     */
    public void execute(final long reportId, final String action, final String parameters, final CallbackContext callbackContext) throws JSONException {
        
        cordova.getThreadPool().execute(new Runnable() {
              
            public void run() {
                
                try {
                    long startTime = System.currentTimeMillis();
                    String results = RoambiDataJNI.execute(reportId, action, parameters); 
                    if (LogUtil.DEBUG_LOG) {
                        Log.d("libRoambiData", action + " split: " + (System.currentTimeMillis() - startTime) + " ms.");
                    }
                    
                    //TODO: Verify this is the correct way to check if the 'results' is a JSONObject or a JSONArray
                   if (action.equals("getChildrenAtNode")) {
                        // getChildrenAtNode results are parsed into a JSONArray here, so malformed
                        // native output ends in the JSON error reply below.
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONArray(results)));
                    } else {
                        // All other results pass through as the native string, tagged as a JSON
                        // message, without being parsed in Java.
                        PluginResult presult = new TypeCastResult(PluginResult.Status.OK, results, PluginResult.MESSAGE_TYPE_JSON);
                        callbackContext.sendPluginResult(presult);
                    }
                    
                    if (LogUtil.DEBUG_LOG) {
                        Log.d("libRoambiData", action + " end: " + (System.currentTimeMillis() - startTime) + " ms.");
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught here, which comes from parsing a children
                    // result.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "JSON exception"));
                }
            }
        }); 
    }

    /**
     * Runs synchronously on the thread that called execute(), so the native call finishes before
     * execute() returns true.
     */
    public void executeWithPayload(final long reportId, final String action, final String parameters, final String payload, CallbackContext callbackContext) throws JSONException {
        long startTime = System.currentTimeMillis();
        String results = RoambiDataJNI.executeWithPayload(reportId, action, parameters, payload);

        if (LogUtil.DEBUG_LOG) {
            Log.d("libRoambiData", action + " split: " + (System.currentTimeMillis() - startTime) + " ms.");
        }

        PluginResult presult = new TypeCastResult(PluginResult.Status.OK, results, PluginResult.MESSAGE_TYPE_JSON);
        callbackContext.sendPluginResult(presult);

        if (LogUtil.DEBUG_LOG) {
            Log.d("libRoambiData", action + " end: " + (System.currentTimeMillis() - startTime) + " ms.");
        }
    }

    /**
     * Runs every request in order on one pool thread and sends one reply for the whole batch.
     */
    public void executeBatch(final JSONArray requests, final CallbackContext callbackContext) throws JSONException {
        
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {
                        String batchResults = "[";
                        
                        int len = requests.length(); 
                        for(int i=0; i< len; i++) {
                            // Each request is {action, args} with args parsed like the default
                            // branch of execute(): reportId first, optional parameters second,
                            // optional payload third.
                            JSONObject request = requests.getJSONObject(i);
                            String action = request.getString("action");
                            JSONArray realArgs = request.getJSONArray("args");
                            String payload = null;
                            long reportId = realArgs.getLong(0);
                            JSONArray args = new JSONArray();
                            if (realArgs.length() > 1) {
                                args.put(realArgs.get(1));
                            }

                            if (realArgs.length() > 2) {
                                payload = realArgs.getString(2);
                            }
                            String results;
                            if (payload != null){
                                JSONObject parameters = realArgs.getJSONObject(1);
                                results =  RoambiDataJNI.executeWithPayload(reportId, action, parameters.toString(), payload);
                            } else {
                              results = RoambiDataJNI.execute(reportId, action, args.toString());
                            }

                            // Native results are joined as text, so each one must itself be valid
                            // JSON; e.g. {"a":1} and [2] give [{"a":1},[2]], and an empty batch
                            // gives [].
                            batchResults += results;
                            if (i != (len - 1)){
                                batchResults += ",";
                            }
                        }
                        batchResults += "]"; 
                        callbackContext.sendPluginResult(new TypeCastResult(PluginResult.Status.OK, batchResults, PluginResult.MESSAGE_TYPE_JSON));
                } catch (JSONException e) {
                    // Any malformed request stops the loop, and only this error is sent; results
                    // already gathered are dropped.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "JSON exception"));
                }
            }
        });

    }
}
