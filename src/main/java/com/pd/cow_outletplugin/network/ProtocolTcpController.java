/*
 * Keeps one TcpHandleThread per connection key in a static map shared by all instances, so
 * repeated sends to an equal TcpKeyObject reuse one socket and one queue. An instance is a
 * short-lived carrier of the key and payload. ProtocolManager builds it, calls setData, then calls
 * addTcpHandleThread or addOnceTcpHandleThread. These either queue on the registered thread or
 * start a new one and register this instance. Static methods stop or clear threads across every
 * registered key.
 */
package com.pd.cow_outletplugin.network;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolTcpController extends ProtocolController {
    /**
     * Initial capacity is 90. Keys are compared by TcpKeyObject.equals, which matches on product
     * id, type, server IP and port.
     */
    private static ConcurrentHashMap<TcpKeyObject, ProtocolTcpController> controllers = new ConcurrentHashMap<TcpKeyObject, ProtocolTcpController>(90);
    TcpKeyObject keyObject;
    TcpHandleThread tcpHandleThread;

    /**
     * The first registration wins; a later controller for an equal key is not stored.
     */
    public static void putController(TcpKeyObject keyObject,
                                     ProtocolTcpController ptc) {
        if (!isExistController(keyObject))
            controllers.put(keyObject, ptc);
    }

    /**
     * Scans every key with equals, so the cost grows with the number of registered connections.
     */
    public static boolean isExistController(TcpKeyObject keyObject) {
        boolean isExist = false;
        for (TcpKeyObject ko : controllers.keySet()) {
            if (ko.equals(keyObject)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public static ProtocolTcpController getController(TcpKeyObject keyObject) {
        ProtocolTcpController ptc = null;
        for (Iterator<Map.Entry<TcpKeyObject, ProtocolTcpController>> iterator = controllers.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<TcpKeyObject, ProtocolTcpController> entry = iterator.next();
            TcpKeyObject ko = entry.getKey();
            if (ko.equals(keyObject)) {
                ptc = entry.getValue();
                break;
            }
        }
        return ptc;
    }

    public static void removeController(TcpKeyObject keyObject) {
        if (isExistController(keyObject)) {
            // The direct get works because TcpKeyObject.hashCode agrees with its equals.
            ProtocolTcpController ptc = controllers.get(keyObject);
            ptc.stopTcpHandleThread();
            controllers.remove(keyObject);
        }
    }

    public static void removeAllController() {
        for (ProtocolTcpController pct : controllers.values())
            pct.stopTcpHandleThread();
        controllers.clear();
    }

    public static void pauseAllController() {
        // Only empties pending queues; threads and sockets stay open and later tasks can still be
        // added.
        for (ProtocolTcpController pct : controllers.values())
            pct.tcpHandleThread.clearQueue();
    }

    public ProtocolTcpController(TcpKeyObject keyObject) {
        this.keyObject = keyObject;
    }

    private void createTcpHandleThread() {
        tcpHandleThread = new TcpHandleThread(keyObject.serverIp, keyObject.port);
        // setData must come before this call, since the first task is built from data before the
        // thread starts.
        tcpHandleThread.addTcpTask(new TcpTaskInfo(data));
        tcpHandleThread.start();
        putController(keyObject, this);
    }

    public void addTcpHandleThread() {
        if (isExistController(keyObject)) {
            ProtocolTcpController ptc = getController(keyObject);
            // The payload goes onto the registered controller's thread, not this instance's, which
            // never gets a thread of its own.
            ptc.tcpHandleThread.addTcpTask(new TcpTaskInfo(data));
        } else {
            createTcpHandleThread();
        }
    }

    public void addOnceTcpHandleThread() {
        ProtocolTcpController ptc = getController(keyObject);
        if (null == ptc) {
            createTcpHandleThread();
        } else {
            // Pending tasks are dropped so this send is the next one processed.
            ptc.tcpHandleThread.addTcpTaskBeforeClear(new TcpTaskInfo(data));
        }
    }

    private void stopTcpHandleThread() {
        tcpHandleThread.interrupt();
    }

    @Override
    public void autoMessage() {

    }


}
