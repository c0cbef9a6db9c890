/*
 * Holds two constant string keys whose values equal their own names.
 */
package com.pd.cow_outletplugin.common;

public class Values {
	public static final String MSG_DEC_MAC = "MSG_DEC_MAC";
	public static final String MSG_SRC_MAC = "MSG_SRC_MAC";
}
