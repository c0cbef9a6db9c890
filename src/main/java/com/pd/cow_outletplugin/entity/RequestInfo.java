/*
 * Public fields for one request: body bytes, flag, type, command, source and destination MACs, and
 * entity; type starts at -1.
 */
package com.pd.cow_outletplugin.entity;

import com.pd.cow_outletplugin.protocol.ProtocolEntity;

public class RequestInfo {
	public byte[] body;
	public byte flag;
	public byte type = -1;
	public Cmd cmd;
	public String srcMac;
	public String destMac;
	public ProtocolEntity entity;
}
