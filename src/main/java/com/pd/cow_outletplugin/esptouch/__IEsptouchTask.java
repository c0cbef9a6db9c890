/*
 * Same task contract as IEsptouchTask, plus a DEBUG constant that is always true.
 */
package com.pd.cow_outletplugin.esptouch;

public interface __IEsptouchTask
{
	public final boolean DEBUG = true;

	public IEsptouchResult executeForResult() throws RuntimeException;

	public void interrupt();

	public boolean isCancelled();
}
