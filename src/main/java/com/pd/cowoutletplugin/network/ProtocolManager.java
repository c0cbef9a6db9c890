/*
 * Singleton entry point that routes outgoing work. Protocol entities go to a TCP or UDP controller
 * keyed by address, and REST messages become GetHandleTask jobs on the thread pool. Every call
 * builds a fresh controller, which either hands its payload to the thread already registered under
 * the same key or starts and registers a new one.
 */
package com.pd.cowoutletplugin.network;

import com.pd.cowoutletplugin.entity.RestMessage;
import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.djn.engine.AppEngine;

public class ProtocolManager {

    private static ProtocolManager instance;

    public ProtocolEntity entity;
    /**
     * Both values are read from AppEngine once, when the singleton is created, so later changes to
     * the user info do not reach this instance.
     */
    public String USER_ID = AppEngine.getInstance().getUserInfo().getUserId();
    public String AUTHOR_CODE = AppEngine.getInstance().getUserInfo().getAuthorCode();

    private ProtocolManager() {
    }

    /**
     * Synchronized so that concurrent first calls create exactly one instance.
     */
    public synchronized static ProtocolManager getInstance() {
        if (instance == null) {
            instance = new ProtocolManager();
        }
        return instance;
    }

    public void autoMessage(ProtocolEntity entity, TcpKeyObject keyObject, boolean isUdpOrTcp) {
        // A false flag selects the one-shot TCP path, which is the only branch that uses
        // keyObject.
        if (!isUdpOrTcp) {
            autoTCPOnceMessage(entity, keyObject);
        } else {
            UdpKeyObject udpKeyObject = new UdpKeyObject();
            udpKeyObject.deviceIp = entity.getDeviceIp();
            udpKeyObject.port = 8997;
            // A null or whitespace-only IP, such as "  ", sends nothing, and no event is posted.
            if (udpKeyObject.deviceIp != null && !udpKeyObject.deviceIp.trim().equals("")) {
                autoUDPOnceMessage(entity, udpKeyObject);
            }
        }
    }

    public void autoTCPOnceMessage(ProtocolEntity entity, TcpKeyObject keyObject) {
        ProtocolTcpController controller = new ProtocolTcpController(keyObject);
        controller.setData(entity.getBytes());
        controller.addOnceTcpHandleThread();
    }

    public void autoTCPStatusMessage(ProtocolEntity entity, TcpKeyObject keyObject) {
        ProtocolTcpController controller = new ProtocolTcpController(keyObject);
        controller.setData(entity.getBytes());
        controller.addTcpHandleThread();
    }

    public void autoUDPOnceMessage(ProtocolEntity entity, UdpKeyObject keyObject) {
        ProtocolUdpController controller = new ProtocolUdpController(keyObject);
        controller.setData(entity.getBytes());
        controller.addOnceUdpHandleThread();
    }

    /**
     * Unlike the other three routes, no payload is set here. The call only starts or resumes the
     * UDP receiver for the key.
     */
    public void autoUDPStatusMessage(ProtocolEntity entity, UdpKeyObject keyObject) {
        ProtocolUdpController controller = new ProtocolUdpController(keyObject);
        controller.addUdpHandleThread();
    }

    public void startThreadTask(RestMessage msg) {
        ThreadPoolManager.getInstance().excuteTask(new GetHandleTask(msg));
    }

}
