/*
 * Keeps at most one UDP receiver thread per UdpKeyObject in a static map shared by every instance,
 * and sends one-off datagrams through UdpOnceHandleThread. addUdpHandleThread starts and registers
 * a receiver for a new key, or resumes the receiver already registered. pauseAllController mutes
 * every receiver without stopping it, and the remove methods interrupt receivers and drop them
 * from the map. Sending never touches the map: each addOnceUdpHandleThread call starts its own
 * short-lived thread with the payload and device IP.
 */
package com.pd.cowoutletplugin.network;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolUdpController extends ProtocolController {
    private UdpKeyObject keyObject;
    private UdpHandleThread longThread;

    private static ConcurrentHashMap<UdpKeyObject, ProtocolUdpController> controllers = new ConcurrentHashMap<UdpKeyObject, ProtocolUdpController>(
            90);

    /**
     * 如果指定的键已存在就不处理，不存在就添加
     */
    public static void putController(UdpKeyObject keyObject, ProtocolUdpController controller) {
        if (!isExistController(keyObject)) {
            controllers.put(keyObject, controller);
        }
    }

    /**
     * 根据保存的KEYOBJECT判断当前这对象是否存在
     */
    public static boolean isExistController(UdpKeyObject keyObject) {
        Iterator<UdpKeyObject> it = controllers.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().equals(keyObject)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据保存的KEYOBJECT获取控制器，如果不存在返回null
     */
    public static ProtocolUdpController getController(UdpKeyObject keyObject) {
        Iterator<Entry<UdpKeyObject, ProtocolUdpController>> it = controllers.entrySet().iterator();
        while (it.hasNext()) {
            Entry<UdpKeyObject, ProtocolUdpController> entry = it.next();
            if (entry.getKey().equals(keyObject)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 根据keyObject删除指定控制器
     */
    public static void removeController(UdpKeyObject keyObject) {
        if (isExistController(keyObject)) {
            // The receiver checks its interrupt flag only at the top of its loop, so it stops
            // after its current receive returns.
            controllers.get(keyObject).longThread.interrupt();
            controllers.remove(keyObject);
        }
    }

    /**
     * 删除所有
     */
    public static void removeAllController() {
        Iterator<ProtocolUdpController> it = controllers.values().iterator();
        while (it.hasNext()) {
            it.next().stopUdpHandleThread();
        }
        controllers.clear();
    }

    /**
     * 暂停所有
     */
    public static void pauseAllController() {
        Iterator<ProtocolUdpController> it = controllers.values().iterator();
        while (it.hasNext()) {
            // Pausing only stops posting. Datagrams are still read and then discarded.
            it.next().longThread.setPause(true);
        }
    }

    public ProtocolUdpController(UdpKeyObject keyObject) {
        this.keyObject = keyObject;
    }

    @Override
    public void autoMessage() {
    }

    /**
     * 创建接收线程，已存在时恢复接收
     */
    public void addUdpHandleThread() {
        // For example, after pauseAllController, calling this again for the same key clears the
        // pause instead of starting a second receiver.
        if (!isExistController(keyObject)) {
            createUdpHandleThread();
        } else {
            ProtocolUdpController controller = getController(keyObject);
            controller.longThread.setPause(false);
        }
    }

    public void addOnceUdpHandleThread() {
        // Uses the data given to setData. Nothing is registered, so every call starts a separate
        // thread.
        UdpOnceHandleThread oncethread = new UdpOnceHandleThread(data, keyObject.deviceIp);
        oncethread.start();
    }

    /**
     * 开启UDP接收线程
     */
    private void createUdpHandleThread() {
        // The receiver is started first and registered afterwards.
        longThread = new UdpHandleThread(keyObject.port);
        longThread.start();
        // 保存
        putController(keyObject, this);
    }

    /**
     * 停止UDP接收线程
     */
    private void stopUdpHandleThread() {
        longThread.interrupt();
    }
}
