/*
 * Receiver thread that listens on a local port for UDP datagrams, broadcasts included, and posts
 * each gathered block as a ProtocolEntity tagged with the sender's IP. Datagrams are appended to
 * one buffer until at least 27 bytes are held. That block is then parsed and posted unless the
 * thread is paused, and the buffer starts over. Interrupting ends the loop after the current
 * receive returns, and the finally block closes the socket.
 */
package com.pd.cowoutletplugin.network;

import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.cowoutletplugin.util.BusProvider;
import com.pd.cowoutletplugin.util.DebugToolUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpHandleThread extends Thread {
    private DatagramSocket ds = null;

    private DatagramPacket dp = null;

    /**
     * The local port bound both in the constructor and in run.
     */
    private int PORT = 8996;

    private boolean isPause;

    public UdpHandleThread(int port) {
        super();
        this.setName("UdpHandleThread");
        try {
            // The socket is created unbound so that address reuse can be enabled before bind. If
            // creation itself fails, ds stays null and run repeats the setup.
            ds = new DatagramSocket(null);
            ds.setReuseAddress(true);
            ds.setBroadcast(true);
            ds.bind(new InetSocketAddress(PORT));
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        byte[] temp = new byte[5 * 1024];
        try {
            int cacheSize = 0;
            if (ds == null) {
                ds = new DatagramSocket(null);
                ds.setReuseAddress(true);
                ds.setBroadcast(true);
                ds.bind(new InetSocketAddress(PORT));
            }
            while (!isInterrupted()) {
                // Each receive writes after the bytes already held. For example, datagrams of 15
                // and 20 bytes form one 35-byte block, tagged with the address of the second
                // sender.
                dp = new DatagramPacket(temp, cacheSize, temp.length - cacheSize);
                ds.receive(dp);
                cacheSize += dp.getLength();
                DebugToolUtils.log("Thread.currentThread()===== ds.receive(dp) ");
                if (cacheSize >= 27) {
                    byte[] temp2 = new byte[cacheSize];
                    System.arraycopy(temp, 0, temp2, 0, cacheSize);

                    if (!isPause) {
                        ProtocolEntity entity = new ProtocolEntity();
                        entity.setBytes(temp2, 0);// 解析数据
                        entity.setDeviceIp(dp.getAddress().getHostAddress());
                        BusProvider.getInstance().post(entity);
                    }
                    // The next datagram starts at offset 0 of a new buffer.
                    temp = new byte[5 * 1024];
                    cacheSize = 0;
                }
            }
            DebugToolUtils.log("Thread.currentThread()===== normal stop ");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DebugToolUtils.log("Thread.currentThread()===== finally ");
            if (ds != null) {
                ds.disconnect();
                ds.close();
                ds = null;
                dp = null;
            }

        }
    }

    /**
     * Blocks completed while paused are dropped, not kept for later.
     */
    public void setPause(boolean isPause) {
        this.isPause = isPause;
    }

}
