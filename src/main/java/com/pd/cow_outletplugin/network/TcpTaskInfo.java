/*
 * One queued TCP request: the payload bytes plus status flags that TcpHandleThread sets.
 */
package com.pd.cow_outletplugin.network;

public class TcpTaskInfo {
    byte[] data;
    boolean sendData;
    boolean isFinish;
    boolean isTimeOut;

    public TcpTaskInfo(byte[] data) {
        this.data = data;
    }
}
