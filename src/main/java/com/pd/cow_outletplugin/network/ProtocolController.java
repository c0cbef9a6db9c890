/*
 * Base for protocol controllers: holds the payload bytes and device IP that are set before a
 * subclass sends or listens.
 */
package com.pd.cow_outletplugin.network;

public abstract class ProtocolController {
    protected byte[] data;
    protected String deviceIp;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public abstract void autoMessage();
}
