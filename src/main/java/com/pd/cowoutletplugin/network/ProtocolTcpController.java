/*
 * Keeps one TcpHandleThread per TcpKeyObject in a static map shared by every instance, so all
 * messages for the same key share a single connection thread. An instance carries one payload.
 * addTcpHandleThread appends it to the registered thread's queue, while addOnceTcpHandleThread
 * replaces that queue with it. When no thread is registered, either method starts a new thread
 * seeded with the payload and registers this instance. The static methods look up, pause or stop
 * the registered threads.
 */
package com.pd.cowoutletplugin.network;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolTcpController extends ProtocolController {

    TcpHandleThread tcpHandleThread;//协议控制器对应的线程
    TcpKeyObject keyObject;

    /**
     * Keys are compared through TcpKeyObject.equals and hashCode.
     */
    private static ConcurrentHashMap<TcpKeyObject, ProtocolTcpController> controllers = new ConcurrentHashMap<TcpKeyObject, ProtocolTcpController>(
            90);

    /**
     * 如果指定的键已存在就不处理，不存在就添加
     */
    public static void putController(TcpKeyObject keyObject, ProtocolTcpController controller) {
        if (!isExistController(keyObject)) {
            controllers.put(keyObject, controller);
        }
    }

    /**
     * 根据保存的KEYOBJECT判断当前这对象是否存在
     */
    public static boolean isExistController(TcpKeyObject keyObject) {
        // Scans every key with equals, so each lookup costs time in proportion to the number of
        // registered controllers.
        Iterator<TcpKeyObject> it = controllers.keySet().iterator();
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
    public static ProtocolTcpController getController(TcpKeyObject keyObject) {
        Iterator<Entry<TcpKeyObject, ProtocolTcpController>> it = controllers.entrySet().iterator();
        while (it.hasNext()) {
            Entry<TcpKeyObject, ProtocolTcpController> entry = it.next();
            if (entry.getKey().equals(keyObject)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 根据keyObject删除指定控制器
     */
    public static void removeController(TcpKeyObject keyObject) {
        if (isExistController(keyObject)) {
            // The thread is interrupted before its entry is dropped. The interrupt ends its run
            // loop, which then clears the queue and closes the socket.
            controllers.get(keyObject).stopTcpHandleThread();
            controllers.remove(keyObject);
        }
    }

    /**
     * 删除所有
     */
    public static void removeAllController() {
        // Stops every thread first and then clears the map in one step.
        Iterator<ProtocolTcpController> it = controllers.values().iterator();
        while (it.hasNext()) {
            it.next().stopTcpHandleThread();
        }
        controllers.clear();
    }

    /**
     * 暂停所有，清空各线程的任务队列
     */
    public static void pauseAllController() {
        Iterator<ProtocolTcpController> it = controllers.values().iterator();
        while (it.hasNext()) {
            // Drops only the tasks still waiting. The thread keeps running, and a task it has
            // already taken finishes normally.
            it.next().tcpHandleThread.clearQueue();
        }
    }

    public ProtocolTcpController(TcpKeyObject keyObject) {
        this.keyObject = keyObject;
    }

    @Override
    public void autoMessage() {
    }

    /**
     * 添加任务，线程不存在时先创建
     */
    public void addTcpHandleThread() {
        // When a thread exists, only the task is handed over, and this instance's own
        // tcpHandleThread stays null.
        if (!isExistController(keyObject)) {
            createTcpHandleThread();
        } else {
            ProtocolTcpController controller = getController(keyObject);
            controller.tcpHandleThread.addTcpTask(new TcpTaskInfo(data));
        }
    }

    public void addOnceTcpHandleThread() {
        ProtocolTcpController controller = getController(keyObject);
        if (controller == null) {
            createTcpHandleThread();
        } else {
            // Pending tasks are discarded. For example, with three tasks queued, only this new one
            // remains after the call.
            controller.tcpHandleThread.addTcpTaskBeforeClear(new TcpTaskInfo(data));
        }
    }

    /**
     * The task is queued before start so the first loop iteration already finds it. The controller
     * is registered only after the thread is running.
     */
    private void createTcpHandleThread() {
        tcpHandleThread = new TcpHandleThread(keyObject.serverIp, keyObject.port);
        tcpHandleThread.addTcpTask(new TcpTaskInfo(data));
        tcpHandleThread.start();
        putController(keyObject, this);
    }

    private void stopTcpHandleThread() {
        // Interrupt only raises the flag, which the run loop checks between tasks.
        tcpHandleThread.interrupt();
    }
}
