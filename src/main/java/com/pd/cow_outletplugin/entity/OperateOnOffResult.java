package com.pd.cow_outletplugin.entity;

/**
 * errorCode is 0 until set. Nothing here ties it to the two switch states.
 */
public class OperateOnOffResult {
	public boolean acOnOff; // true 开启 false 关闭
	public boolean usbOnOff; // true 开启 false 关闭
	public int errorCode; // 错误码
}
