package com.pd.cowoutletplugin.util;

public class DebugToolUtils {

	/**
	 * Accepts a message and discards it; nothing is written anywhere.
	 */
	public static void log(String msg) {
	}
}
