/*
 * Task contract: run synchronously for a result, interrupt it, or ask whether it was cancelled.
 */
package com.pd.cow_outletplugin.esptouch;

public interface IEsptouchTask
{
	public IEsptouchResult executeForResult() throws RuntimeException;

	public void interrupt();

	public boolean isCancelled();
}
