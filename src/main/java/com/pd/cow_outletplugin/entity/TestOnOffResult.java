/*
 * Public-field pair of a switch index with an on/off boolean.
 */
package com.pd.cow_outletplugin.entity;

public class TestOnOffResult {
	 //0-第一个插座开关，1-第二个插座开关  2-usb开关
	public int index;
	public boolean onoff;
}
