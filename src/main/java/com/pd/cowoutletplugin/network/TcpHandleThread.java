/*
 * Long-lived worker that sends queued payloads over one TCP socket, handling one request and its
 * reply at a time. Producers add TcpTaskInfo objects to a bounded queue. run polls that queue,
 * writes each task's bytes, then waits for a reply of at least 27 bytes, which is parsed into a
 * ProtocolEntity and posted on the bus. A timeout or read failure marks the task finished and
 * timed out, and posts an entity built from the sent bytes and flagged as out of time. IO failures
 * replace the socket with a new one to the same address. Interrupting the thread ends the loop and
 * closes the socket.
 */
package com.pd.cowoutletplugin.network;

import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.cowoutletplugin.util.BusProvider;
import com.pd.cowoutletplugin.util.DebugToolUtils;
import com.pd.cowoutletplugin.util.NetworkUtils;
import com.pd.djn.engine.AppEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class TcpHandleThread extends Thread {

    private static final int MAX_TASK = 16;
    private String serverIp;
    private int port;
    BlockingQueue<TcpTaskInfo> queue;
    Socket socket;
    InetSocketAddress address;
    TcpTaskInfo currentTask;
    InputStream is = null;

    public TcpHandleThread(String serverIp, int port) {
        this.serverIp = serverIp;
        this.port = port;
        queue = new LinkedBlockingDeque<TcpTaskInfo>(MAX_TASK);
    }


    /**
     * 添加任务到队列
     */
    public synchronized void addTcpTask(TcpTaskInfo task) {
        // When the queue is full, every waiting task is dropped before the new one is added. For
        // example, with 16 tasks waiting, the 17th ends up alone in the queue.
        if (queue.size() < MAX_TASK) {
            queue.add(task);
        } else {
            queue.clear();
            queue.add(task);
        }
    }

    /**
     * 添加任务到队列,新任务会在原有的数据清空在插入
     */
    public synchronized void addTcpTaskBeforeClear(TcpTaskInfo task) {
        // Used by the once path so that only the newest request stays pending.
        queue.clear();
        queue.add(task);
    }


    /**
     * 连接失败重联
     */
    public synchronized boolean checkIsConnected() {
        // The address is rebuilt on every call. A connect is tried only when the socket is
        // unconnected and the network is available. The method returns true on every path, so run
        // always goes on to poll.
        address = new InetSocketAddress(serverIp, port);
        if (socket == null) {
            socket = new Socket();
        }
        if (!socket.isConnected()) {
            try {
                if (NetworkUtils.isNetworkAvailable(AppEngine.getInstance().getContext())) {
                    socket.connect(address, 5 * 1000);
                    // This five-second read timeout is what makes receiveData end in
                    // SocketTimeoutException when no reply arrives.
                    socket.setSoTimeout(5 * 1000);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 清除队列
     */
    public synchronized void clearQueue() {
        queue.clear();
    }


    private long startTime2;
    private long endTime2;

    /**
     * 接收数据
     */
    private void receiveData() {
        try {
            startTime2 = System.currentTimeMillis();
            is = socket.getInputStream();
            // Each read appends at offset size until at least 27 bytes are held. For example,
            // reads of 10 and 20 bytes give one 30-byte entity. Only the bytes read so far are
            // copied out.
            byte[] temp = new byte[5 * 1024];
            int size = 0;
            int read;
            // 读满至少27字节后再解析
            while ((read = is.read(temp, size, temp.length - size)) != -1) {
                size = size + read;
                if (size >= 27) {
                    byte[] temp2 = new byte[size];
                    System.arraycopy(temp, 0, temp2, 0, size);
                    ProtocolEntity entity = new ProtocolEntity();
                    entity.setBytes(temp2, 0);// 解析数据
                    // startTime was set in run just before sendData, so the logged span covers
                    // both sending and receiving.
                    endTime = System.currentTimeMillis();
                    DebugToolUtils.log("start------time==============" + (endTime - startTime));
                    BusProvider.getInstance().post(entity);
                    break;
                }
            }
            // The server closed the stream before a whole reply came: a read failure.
            if (read == -1)
                throw new IOException("stream closed");
        } catch (SocketTimeoutException e) {
            // The timeout entity is built from the request bytes, which lets subscribers tell
            // which request failed.
            endTime2 = System.currentTimeMillis();
            currentTask.isFinish = true;
            currentTask.isTimeOut = true;
            DebugToolUtils.log("receiveData==============SocketTimeoutException==========" + (endTime2 - startTime2));
            ProtocolEntity entity = new ProtocolEntity();
            entity.setBytes(currentTask.data, 0);
            entity.setOutTime(true);
            BusProvider.getInstance().post(entity);
            e.printStackTrace();
        } catch (IOException e) {
            DebugToolUtils.log("receiveData==============" + e.toString());
            try {
                // The socket is replaced by a fresh one to the same address. If that connect
                // fails, the new socket stays unconnected, and checkIsConnected tries again on the
                // next loop.
                socket.close();
                socket = new Socket();
                socket.connect(address, 5 * 1000);
                socket.setSoTimeout(5 * 1000);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            DebugToolUtils.log("socket.isConnected()==============" + socket.isConnected());
            e.printStackTrace();
            // As with a timeout, the task ends and its listeners hear of the failure.
            currentTask.isFinish = true;
            currentTask.isTimeOut = true;
            ProtocolEntity entity = new ProtocolEntity();
            entity.setBytes(currentTask.data, 0);
            entity.setOutTime(true);
            BusProvider.getInstance().post(entity);
        }
    }

    private long startTime;
    private long endTime;

    @Override
    public void run() {
        // poll returns at once, so with an empty queue the loop repeats checkIsConnected
        // continuously until a task or an interrupt arrives.
        while (!isInterrupted()) {
            if (checkIsConnected()) {
                currentTask = queue.poll();
                if (null != currentTask) {
                    startTime = System.currentTimeMillis();
                    sendData();
                    receiveData();
                }
            }
        }
        // After an interrupt, pending tasks are dropped and the current socket is closed.
        queue.clear();
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送数据
     */
    public void sendData() {
        OutputStream outputStream;
        try {
            outputStream = socket.getOutputStream();
            outputStream.write(currentTask.data);
            // sendData is marked after the write and before the flush.
            currentTask.sendData = true;
            outputStream.flush();
        } catch (IOException e) {
            // On a write failure the task is marked finished, then the socket is reconnected and
            // the write retried recursively. Retries continue only while reconnects succeed, and a
            // failed reconnect ends them. receiveData still runs afterwards.
            currentTask.isFinish = true;

            try {
                DebugToolUtils.log("sendData==============" + e.toString());
                socket.close();
                socket = new Socket();
                socket.connect(address, 5 * 1000);
                socket.setSoTimeout(5 * 1000);
                DebugToolUtils.log("socket.isConnected()==============" + socket.isConnected());
                sendData();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    public void startExec() {
        if (!isAlive()) {
            try {
                start();
            } catch (Exception e) {// 重启线程
                interrupt();
                start();
            }
        }
    }

}
