/*
 * Outcome of one operation: its direction, a success flag and an integer result.
 */
package com.pd.cow_outletplugin.entity;

public class OperateResult {

	public int operate;//0 发送数据 1接收数据
	public boolean success; 
	public int result;
	 
}
