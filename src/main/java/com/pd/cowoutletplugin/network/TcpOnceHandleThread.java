/*
 * One-shot worker that connects to a fixed host and port, writes a single task's bytes, waits for
 * one reply and closes. run calls buildConn, sendData and receiveData in that order on the same
 * socket. A reply of at least 27 bytes is parsed into a ProtocolEntity and posted, while a timeout
 * posts an entity built from the request bytes instead. receiveData's finally block closes the
 * socket and nulls it, so the thread serves exactly one task.
 */
package com.pd.cowoutletplugin.network;

import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.cowoutletplugin.util.BusProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpOnceHandleThread extends Thread {

    Socket socket;
    InetSocketAddress address;
    TcpTaskInfo currentTask;

    public TcpOnceHandleThread(TcpTaskInfo currentTask) {
        super();
        this.currentTask = currentTask;
        this.setName(TcpOnceHandleThread.class.getSimpleName());
    }

    /**
     * 接收数据
     */
    private void receiveData() {
        try {
            InputStream is = socket.getInputStream();
            // Reads accumulate at offset size, and once 27 or more bytes have arrived they are
            // posted as one entity. For example, chunks of 20 and 15 bytes give a single 35-byte
            // entity.
            byte[] temp = new byte[1024];
            int size = 0;
            int read;
            // 读满至少27字节后再解析
            while ((read = is.read(temp, size, temp.length - size)) != -1) {
                size = size + read;
                if (size >= 27) {
                    byte[] temp2 = new byte[size];
                    System.arraycopy(temp, 0, temp2, 0, size);
                    ProtocolEntity entity = new ProtocolEntity();
                    entity.setBytes(temp2, 0);//解析数据
                    BusProvider.getInstance().post(entity);
                    break;
                }
            }

        } catch (SocketTimeoutException e) {
            // Unlike in TcpHandleThread, this timeout entity is not flagged with setOutTime.
            currentTask.isFinish = true;
            currentTask.isTimeOut = true;
            ProtocolEntity entity = new ProtocolEntity();
            entity.setBytes(currentTask.data, 0);
            BusProvider.getInstance().post(entity);
            e.printStackTrace();
        } catch (IOException e) {
            // Other IO errors are only logged. No event is posted and the task flags are left
            // unchanged.
            e.printStackTrace();

        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
        }
    }

    public void buildConn() {
        address = new InetSocketAddress("api.example", 8995);
        if (socket == null) {
            socket = new Socket();
        }
        try {
            // A failed connect is only logged. The following getOutputStream call then throws, and
            // sendData marks the task finished.
            socket.connect(address, 5 * 1000);
            socket.setSoTimeout(5 * 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        buildConn();
        sendData();
        receiveData();
    }

    /**
     * 发送数据
     */
    public void sendData() {
        OutputStream outputStream;
        try {
            outputStream = socket.getOutputStream();
            outputStream.write(currentTask.data);
            outputStream.flush();
        } catch (IOException e) {
            // No reconnect or retry happens here, unlike in TcpHandleThread.
            currentTask.isFinish = true;
            e.printStackTrace();
        }
    }
}
