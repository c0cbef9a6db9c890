/*
 * Base for the TCP and UDP controllers, holding the payload bytes and a device IP that callers set
 * through the setters before a subclass sends.
 */
package com.pd.cowoutletplugin.network;

public abstract class ProtocolController {
    //数据
    protected byte[] data;

    //设备的IP
    protected String deviceIp;

    public ProtocolController() {
    }

    public abstract void autoMessage();

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }
}
