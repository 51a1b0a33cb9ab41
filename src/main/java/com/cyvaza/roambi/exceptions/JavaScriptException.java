/*
 * Wraps an error reported from JavaScript as a Java exception and rebuilds its stack trace from a
 * JSON array of frame objects, so crash reports show the script frames.
 */
package com.cyvaza.roambi.exceptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptException extends Exception {

	private static final long serialVersionUID = 1L;

	public JavaScriptException (String message, JSONArray stack) {
		super(message);
		
		if (stack != null && stack.length() > 0) {
			try {
				StackTraceElement[] ste = new StackTraceElement[stack.length()];
				for (int i = 0; i < stack.length(); i++) {
					JSONObject element = stack.getJSONObject(i);
					String className = element.getString("className");
					String method = element.getString("methodName");
					String fileName = element.getString("fileName");
					int lineNumber = 0;
					try {
						// A frame without a readable lineNumber keeps 0 rather than dropping the
						// whole trace.
						lineNumber = element.getInt("lineNumber");
					}
					catch (JSONException je) {/*just make no line number*/}
					ste[i] = new StackTraceElement(className, method, fileName, lineNumber);
				}
				setStackTrace(ste);
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

}
