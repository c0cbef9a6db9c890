/*
 * Public-field holder pairing a source MAC, destination MAC and status entity.
 */
package com.pd.cow_outletplugin.entity;

import com.pd.cow_outletplugin.protocol.CmdStatusEntity;

public class CmdStatus {
	public String srcMac;
	public String destMac;
	public CmdStatusEntity entity;
}
