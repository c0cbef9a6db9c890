/*
 * Supplies two two-dimensional byte arrays for the esptouch process.
 */
package com.pd.cow_outletplugin.esptouch;

public interface IEsptouchGenerator
{
	public byte[][] getGCBytes2();

	public byte[][] getDCBytes2();
}
