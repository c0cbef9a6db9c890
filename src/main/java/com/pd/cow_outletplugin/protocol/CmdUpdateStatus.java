/*
 * Holds only an empty main method, with no fields or encoding.
 */
package com.pd.cow_outletplugin.protocol;

/**
 * 更新状态
 */
public class CmdUpdateStatus {

	public static void main(String args[]) {

	}
}
