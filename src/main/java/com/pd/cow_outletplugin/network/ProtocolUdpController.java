/*
 * Keeps one long-running UdpHandleThread per UdpKeyObject in a static map shared across instances,
 * and starts one-shot send threads per request. ProtocolManager creates an instance per call.
 * addUdpHandleThread either starts and registers a listener or unpauses the registered one, while
 * addOnceUdpHandleThread always starts a new UdpOnceHandleThread with the payload and device IP.
 * Pausing keeps listeners running but stops their posts.
 */
package com.pd.cow_outletplugin.network;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolUdpController extends ProtocolController {
    /**
     * Initial capacity is 90. Lookups in this class scan keys with UdpKeyObject.equals.
     */
    private static ConcurrentHashMap<UdpKeyObject, ProtocolUdpController> controllers = new ConcurrentHashMap<>(90);
    private UdpKeyObject keyObject;
    private UdpHandleThread longThread;

    public ProtocolUdpController(UdpKeyObject keyObject) {
        this.keyObject = keyObject;
    }

    public static void putController(UdpKeyObject keyObject,
                                     ProtocolUdpController puc) {
        // A controller already registered for an equal key is kept; the new one is not stored.
        if (!isExistController(keyObject))
            controllers.put(keyObject, puc);
    }

    public static boolean isExistController(UdpKeyObject keyObject) {
        boolean isExist = false;
        for (UdpKeyObject ko : controllers.keySet()) {
            if (ko.equals(keyObject)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public static ProtocolUdpController getController(UdpKeyObject keyObject) {
        ProtocolUdpController puc = null;
        for (Iterator<Map.Entry<UdpKeyObject, ProtocolUdpController>> iterator = controllers.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<UdpKeyObject, ProtocolUdpController> entry = iterator.next();
            UdpKeyObject ko = entry.getKey();
            if (ko.equals(keyObject)) {
                puc = entry.getValue();
                break;
            }
        }
        return puc;
    }

    public static void removeController(UdpKeyObject keyObject) {
        if (isExistController(keyObject)) {
            ProtocolUdpController puc = controllers.get(keyObject);
            // The listener checks its interrupt flag between packets and closes its socket in its
            // finally block.
            puc.longThread.interrupt();
            controllers.remove(keyObject);
        }
    }


    public static void pauseAllController() {
        for (ProtocolUdpController puc : controllers.values())
            puc.longThread.setPause(true);
    }

    public static void removeAllController() {
        for (ProtocolUdpController puc : controllers.values())
            puc.stopUdpHandleThread();
        controllers.clear();
    }


    private void stopUdpHandleThread() {
        longThread.interrupt();
    }

    private void createUdpHandleThread() {
        longThread = new UdpHandleThread(keyObject.port);
        // The thread is started before registration, so it is already listening when another call
        // finds it in the map.
        longThread.start();
        putController(keyObject, this);
    }


    public void addUdpHandleThread() {
        if (!isExistController(keyObject)) {
            createUdpHandleThread();
        } else {
            ProtocolUdpController puc = getController(keyObject);
            // Undoes pauseAllController for the registered listener.
            puc.longThread.setPause(false);
        }
    }

    public void addOnceUdpHandleThread() {
        // Needs setData and a device IP first. The thread is not kept in the map, so this class
        // cannot stop it.
        UdpOnceHandleThread thread = new UdpOnceHandleThread(data, keyObject.deviceIp);
        thread.start();
    }

    @Override
    public void autoMessage() {

    }
}
