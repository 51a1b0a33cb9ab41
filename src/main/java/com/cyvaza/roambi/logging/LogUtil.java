package com.cyvaza.roambi.logging;

/**
 * Utilities for debugging.
 * 
 */
public class LogUtil {

	/**
	 * This can be enabled/disabled to remove or add debug logging without
	 * a strict requirement of proguard.
	 */
	public static boolean DEBUG_LOG = true;
}
