/*
 * Worker thread that owns one TCP socket to serverIp:port and handles queued TcpTaskInfo requests
 * one at a time. The loop connects if needed, polls the bounded queue, writes the task's bytes,
 * then blocks for a reply of at least 26 bytes and posts it on the event bus as a ProtocolEntity.
 * A read timeout or read failure instead posts the request's own bytes marked as timed out, so
 * listeners hear back about each polled task. Other threads add or clear tasks through the
 * synchronized methods, and an interrupt stops the loop and closes the socket.
 */
package com.pd.cow_outletplugin.network;

import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.engine.AppEngine;
import com.pd.util.BusProvider;
import com.pd.util.DebugToolUtils;
import com.pd.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class TcpHandleThread extends Thread {

    /**
     * Queue capacity; addTcpTask clears the queue instead of blocking or failing when it is full.
     */
    private static final int MAX_TASK = 16;
    BlockingQueue<TcpTaskInfo> queue;
    private String serverIp;
    private int port;

    /**
     * Task being handled by run; sendData and receiveData set its flags.
     */
    TcpTaskInfo currentTask;
    InputStream is = null;

    public TcpHandleThread(String serverIp, int port) {
        this.serverIp = serverIp;
        this.port = port;
        queue = new LinkedBlockingDeque<TcpTaskInfo>(MAX_TASK);
    }

    public synchronized void clearQueue() {
        queue.clear();
    }

    /**
     * Timestamps used only to log the send-to-reply and read-to-timeout durations.
     */
    private long startTime;
    private long startTime2;
    private long endTime, endTime2;
    Socket socket;

    /**
     * Connects the socket lazily, only when the device reports a network, with a 5000 ms connect
     * timeout and a 5000 ms read timeout. A failed connect is only logged and the result is still
     * true, so run goes on to poll tasks.
     */
    public synchronized boolean checkIsConnected() {
        address = new InetSocketAddress(serverIp, port);
        if (socket == null)
            socket = new Socket();
        if (!socket.isConnected()) {
            try {
                if (NetworkUtils.isNetworkAvailable(AppEngine.getInstance().getContext())) {
                    socket.connect(address, 5000);
                    socket.setSoTimeout(5000);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;

    }

    /**
     * Full-queue example: with 16 tasks waiting, a seventeenth empties the queue and becomes the
     * only task.
     */
    public synchronized void addTcpTask(TcpTaskInfo task) {
        if (queue.size() < MAX_TASK) {
            queue.add(task);
        } else {
            queue.clear();
            queue.add(task);
        }
    }

    /**
     * Leaves this task as the only pending one.
     */
    public synchronized void addTcpTaskBeforeClear(TcpTaskInfo task) {
        queue.clear();
        queue.add(task);
    }

    public void startExec() {
        boolean alive = isAlive();
        if (!alive) {
            try {
                start();
            } catch (Exception e) {
                interrupt();
                start();
            }
        }
    }

    InetSocketAddress address;

    /**
     * 发送数据
     */
    public void sendData() {
        try {
            // On a write failure the task is marked finished, the socket is replaced and connected
            // again, and the write is retried by calling this method again. If reconnecting
            // throws, the retry is skipped.
            OutputStream os = socket.getOutputStream();
            os.write(currentTask.data);
            currentTask.sendData = true;
            os.flush();
        } catch (IOException e) {
            currentTask.isFinish = true;
            try {
                DebugToolUtils.syso("sendData==============" + e.toString());
                socket.close();
                socket = new Socket();
                socket.connect(address, 5000);
                socket.setSoTimeout(5000);
                DebugToolUtils.syso("socket.isConnected()==============" + socket.isConnected());
                sendData();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * 接受数据
     */
    private void receiveData() {
        try {
            startTime2 = System.currentTimeMillis();
            is = socket.getInputStream();
            // Reads collect into a 5120-byte buffer until at least 26 bytes have arrived, so a
            // reply split as 10 then 20 bytes is posted once as 30 bytes.
            byte[] buff = new byte[1024 * 5];
            int recvCount = 0;
            int recvLen = 0;
            do {
                recvLen = is.read(buff, recvCount, buff.length - recvCount);
                // The peer closed the stream: handled as a read failure below.
                if (recvLen == -1)
                    throw new IOException("stream closed");
                recvCount += recvLen;
            } while (recvCount < 26);
            byte[] recvData = new byte[recvCount];
            System.arraycopy(buff, 0, recvData, 0, recvCount);
            ProtocolEntity entity = new ProtocolEntity();
            entity.setBytes(recvData, 0);
            endTime = System.currentTimeMillis();
            DebugToolUtils.syso("start------time==============" + (endTime - startTime));
            BusProvider.getInstance().post(entity);
        } catch (SocketTimeoutException e) {
            endTime2 = System.currentTimeMillis();
            currentTask.isFinish = true;
            currentTask.isTimeOut = true;
            DebugToolUtils.syso("receiveData==============SocketTimeoutException==========" + (endTime2 - startTime2));
            ProtocolEntity entity = new ProtocolEntity();
            entity.setBytes(currentTask.data, 0);
            entity.setOutTime(true);
            BusProvider.getInstance().post(entity);
            e.printStackTrace();
        } catch (IOException e) {
            DebugToolUtils.syso("receiveData==============" + e.toString());
            // Any other read error replaces the socket with a freshly connected one before
            // reporting, so the next task starts on a new connection.
            try {
                socket.close();
                socket = new Socket();
                socket.connect(address, 5000);
                socket.setSoTimeout(5000);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            DebugToolUtils.syso("socket.isConnected()==============" + socket.isConnected());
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

    public void run() {
        while (!isInterrupted()) {
            if (checkIsConnected()) {
                // poll does not block, so with an empty queue the loop goes straight back to
                // checkIsConnected.
                currentTask = queue.poll();
                if (currentTask != null) {
                    startTime = System.currentTimeMillis();
                    sendData();
                    receiveData();
                }
            }
        }
        // On interrupt, pending tasks are dropped and the current socket is closed.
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
}
