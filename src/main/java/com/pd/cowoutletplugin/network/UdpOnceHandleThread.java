/*
 * Runs one request-reply exchange with a device over UDP on its own thread. run opens a fresh
 * socket with a 5 second receive timeout, sends data to deviceIp on port 8997, then waits for the
 * reply. A decoded reply is posted on the event bus. On timeout the original request is posted
 * again, marked as timed out, so subscribers learn that it failed. The socket is closed in every
 * case.
 */
package com.pd.cowoutletplugin.network;

import com.pd.cowoutletplugin.entity.Cmd;
import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.cowoutletplugin.util.BusProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 自动配置udp通信类
 */
public class UdpOnceHandleThread extends Thread {

	byte[] data;
	String deviceIp;

	public UdpOnceHandleThread(byte[] data, String deviceIp) {
		super();
		this.data = data;
		this.deviceIp = deviceIp;
	}

	public void closeSocket(DatagramSocket client) {
		if (client != null && !client.isClosed()) {
			client.close();
		}
	}

	// 接收设备返回的数据
	public void receiveData(DatagramSocket ds) {

		byte[] buf = new byte[1024];
		int allLength = 0;
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		try {
			// Each datagram is written right after the bytes already received, so a reply split
			// across packets is joined back together; the loop stops once 27 bytes are in, and
			// every receive call gets its own 5 second timeout.
			do {
				dp.setData(buf, allLength, buf.length - allLength);
				ds.receive(dp);
				allLength += dp.getLength();
			} while (allLength < 27);

			byte[] newData = new byte[allLength];
			System.arraycopy(buf, 0, newData, 0, allLength);
			ProtocolEntity pe = new ProtocolEntity();
			pe.setBytes(newData, 0);
			if (pe.getCmd() == Cmd.update_status.num()) {
				System.out.println();
			}
			// The device IP is taken from the sender of the last datagram, not from deviceIp.
			pe.setDeviceIp(dp.getAddress().getHostAddress());
			BusProvider.getInstance().post(pe);
		} catch (IOException e) {
			e.printStackTrace();

			// 超时后把发出的数据标记为超时再通知出去
			if (e instanceof SocketTimeoutException) {
				// Only a request of at least 26 bytes is re-parsed and reported, so a shorter one
				// times out without any bus event.
				if (data.length >= 26) {
					ProtocolEntity pe = new ProtocolEntity();
					pe.setBytes(data, 0);
					pe.setOutTime(true);
					BusProvider.getInstance().post(pe);
				}
			}
		}

	}

	@Override
	public void run() {

		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();

			InetSocketAddress addr = new InetSocketAddress(deviceIp, 8997);
			// 设置超时时间为5秒
			ds.setSoTimeout(5000);

			sendData(ds, addr);
			// 接收设备返回的数据
			receiveData(ds);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeSocket(ds);
			yield();
		}

	}

	// 向设备发送数据
	public void sendData(DatagramSocket ds, InetSocketAddress addr) {
		try {

			DatagramPacket dp = new DatagramPacket(data, data.length, addr);
			ProtocolEntity pe = new ProtocolEntity();
			pe.setBytes(data, 0);
			ds.send(dp);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
