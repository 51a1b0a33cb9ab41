/*
 * Turns a JavaScript error passed as a JSON argument array, with the message first and the stack
 * frames second, into a JavaScriptException, then reports it to Crashlytics and logs it.
 */
package com.cyvaza.roambi.exceptions;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;

public class JavaScriptExceptionUtil {

	public static void logError(JSONArray args) throws JSONException {
		
		String exceptionName = args.getString(0);
		JSONArray stackTrace = null;
		try {
			stackTrace = args.getJSONArray(1);
		}
		catch (JSONException je) {
			stackTrace = new JSONArray("[]");
		}
		final JavaScriptException jse = new JavaScriptException(exceptionName, stackTrace);
		
		Crashlytics.logException(jse);
		Log.e("JavaScriptError", exceptionName);
		jse.printStackTrace();
	}
}
