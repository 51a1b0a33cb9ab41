package com.cyvaza.roambi.sculpin;

import android.util.Log;

/**
 * Native bindings for opening reports and executing commands on them.
 * 
 */
public class RoambiDataJNI {
	
	
	public static final class RoambiDataException extends Exception {

		private static final long serialVersionUID = 2520739823198100163L;

		public static String TAG = "RoambiDataException";

		public RoambiDataException(String nativeMessage) {
			
			super(nativeMessage);
			// make sure we got this actual log message
			Log.e(TAG, nativeMessage);
		}

	}

	public static native long openReport(String reportPath, String cacheDir);

    public static native String execute(long reportID, String command, String parameters);

    public static native String executeWithPayload(long reportID, String command, String parameters, String payload);

    public static native void closeReport(long reportID);
}
