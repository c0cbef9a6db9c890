/*
 * Exposes encoded data both as a byte array and as a char array.
 */
package com.pd.cow_outletplugin.esptouch;

public interface ICodeData
{
	public byte[] getBytes();

	public char[] getU8s();
}
