/*
 * syso accepts a message and does nothing with it, so calls produce no output.
 */
package com.pd.util;

public class DebugToolUtils {

	public static void syso(String msg) {
	}
}
