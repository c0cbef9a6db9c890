/*
 * Lazily created singleton that turns a ProtocolEntity into network work: UDP or TCP sends through
 * per-key controllers, a long-lived UDP listener, and HTTP requests handed to a thread pool. Each
 * call builds a fresh controller for the key, and the controller classes then reuse any thread
 * already registered for an equal key.
 */
package com.pd.cow_outletplugin.network;

import android.util.Log;

import com.pd.communication.RestMessage;
import com.pd.communication.ThreadPoolUtil;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.util.DataHelper;
import com.pd.engine.AppEngine;

/**
 * 协议管理类: https请求和tcp/udp请求通过此类调用 protocolEntity
 *
 **/
public class ProtocolManager {
    private static ProtocolManager instance;
    public ProtocolEntity entity;
    /**
     * Both credentials are read from the app settings once, when the singleton is constructed.
     */
    public String USER_ID = AppEngine.getInstance().getSetting().getUserId();
    public String AUTHOR_CODE = AppEngine.getInstance().getSetting().getAuthorCode();

    private ProtocolManager() {

    }

    /**
     * UDP协议状态监听
     */
    public void autoUDPStatusMessage(ProtocolEntity entity, UdpKeyObject keyObject) {
        // Starts the listener for this key, or unpauses the one already registered for an equal
        // key.
        ProtocolUdpController protocolUdpController = new ProtocolUdpController(keyObject);
        protocolUdpController.addUdpHandleThread();
    }

    /**
     * UDP协议自动发送消息
     */
    public void autoUDPOnceMessage(ProtocolEntity entity, UdpKeyObject keyObject) {
        ProtocolUdpController protocolUdpController = new ProtocolUdpController(keyObject);
        protocolUdpController.setData(entity.getBytes());
        Log.i("Dtaa", DataHelper.byteArrayToHexString(entity.getBytes()));
        // Each call starts its own one-shot thread that carries the entity's bytes.
        protocolUdpController.addOnceUdpHandleThread();
    }

    /**
     * TCP协议
     */
    public void autoTCPStatusMessage(ProtocolEntity entity, TcpKeyObject keyObject) {
        ProtocolTcpController protocolTcpController = new ProtocolTcpController(keyObject);
        protocolTcpController.setData(entity.getBytes());
        protocolTcpController.addTcpHandleThread();
    }

    /**
     * TCP协议
     */
    public void autoTCPOnceMessage(ProtocolEntity entity, TcpKeyObject keyObject) {
        ProtocolTcpController protocolTcpController = new ProtocolTcpController(keyObject);
        protocolTcpController.setData(entity.getBytes());
        Log.i("Dta", DataHelper.byteArrayToHexString(entity.getBytes()));
        // Replaces whatever is queued on an existing connection for this key, or opens a
        // connection with this payload as its first task.
        protocolTcpController.addOnceTcpHandleThread();
    }

    public void autoMessage(ProtocolEntity entity, TcpKeyObject keyObject, boolean isUdp) {
        if (isUdp) {
            // For UDP the target comes from the entity instead of keyObject: its device IP on port
            // 8997. A null or blank IP sends nothing.
            UdpKeyObject udpKeyObject = new UdpKeyObject();
            udpKeyObject.deviceIp = entity.getDeviceIp();
            udpKeyObject.port = 8997;
            if (udpKeyObject.deviceIp != null && !udpKeyObject.deviceIp.trim().equals(""))
                autoUDPOnceMessage(entity, udpKeyObject);
        } else {
            autoTCPOnceMessage(entity, keyObject);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ProtocolManager getInstance() {
        if (instance == null)
            instance = new ProtocolManager();
        return instance;
    }

    public void startThreadTask(RestMessage restMsg) {
        // The HTTP request runs on the shared pool, so its results arrive later as bus posts from
        // GetHandleTask.
        GetHandleTask task = new GetHandleTask(restMsg);
        ThreadPoolUtil.getInstance().excute(task);
    }
}
