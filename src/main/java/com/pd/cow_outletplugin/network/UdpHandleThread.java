/*
 * Listens for UDP datagrams on port 8996 and posts each assembled message of at least 26 bytes on
 * the event bus as a ProtocolEntity tagged with the sender's IP. Datagrams are appended into one
 * buffer until 26 bytes have arrived; then the message is posted unless paused, and the buffer
 * resets. An interrupt ends the loop between packets, and the finally block closes the socket.
 */
package com.pd.cow_outletplugin.network;

import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.util.BusProvider;
import com.pd.util.DebugToolUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpHandleThread extends Thread {
    private DatagramSocket ds = null;
    private DatagramPacket dp = null;
    /**
     * Set from other threads by the controller; while true, assembled messages are dropped but
     * still consumed.
     */
    private boolean isPause;
    private int PORT = 8996;

    public void setPause(boolean isPause) {
        this.isPause = isPause;
    }

    public UdpHandleThread(int port) {
        setName("UdpHandleThread");
        try {
            // Created unbound so that address reuse can be enabled before bind, which that option
            // requires; setBroadcast allows broadcast datagrams on this socket.
            ds = new DatagramSocket(null);
            ds.setReuseAddress(true);
            ds.setBroadcast(true);
            ds.bind(new InetSocketAddress(PORT));
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        byte[] buf = new byte[1024 * 5];
        try {
            int recvLen = 0;
            // Repeats the socket setup here when the constructor failed to create it.
            if (ds == null) {
                ds = new DatagramSocket(null);
                ds.setReuseAddress(true);
                ds.setBroadcast(true);
                ds.bind(new InetSocketAddress(PORT));
            }
            while (!isInterrupted()) {
                // Each packet lands after the bytes already held. For example, a 10-byte then a
                // 20-byte datagram give recvLen 30, posted once with the second sender's address.
                dp = new DatagramPacket(buf, recvLen, buf.length - recvLen);
                ds.receive(dp);
                recvLen += dp.getLength();
                DebugToolUtils.syso("Thread.currentThread()===== ds.receive(dp) ");
                if (recvLen >= 26) {
                    byte[] tempData = new byte[recvLen];
                    System.arraycopy(buf, 0, tempData, 0, recvLen);
                    if (!isPause) {
                        ProtocolEntity entity = new ProtocolEntity();
                        entity.setBytes(tempData, 0);
                        entity.setDeviceIp(dp.getAddress().getHostAddress());
                        BusProvider.getInstance().post(entity);
                    }
                    recvLen = 0;
                    buf = new byte[1024 * 5];
                }
            }
            DebugToolUtils.syso("Thread.currentThread()===== normal stop ");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DebugToolUtils.syso("Thread.currentThread()===== finally ");
            if (ds != null) {
                ds.disconnect();
                ds.close();
                // Nulled so that a later check finds no open socket.
                ds = null;
                dp = null;
            }
        }
    }
}
