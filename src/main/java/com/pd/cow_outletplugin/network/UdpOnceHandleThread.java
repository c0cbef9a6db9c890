/*
 * Sends one UDP packet to a device on port 8997 and posts its reply, parsed as a ProtocolEntity,
 * on the event bus. run opens a socket with a 5-second timeout, calls sendData and then
 * receiveData, and closes the socket in its finally block. When the wait times out, the outgoing
 * bytes are parsed instead and posted with the timeout mark set.
 */
package com.pd.cow_outletplugin.network;

import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.util.BusProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpOnceHandleThread extends Thread {
	/**
	 * The outgoing packet bytes; receiveData also parses them again when no reply arrives in time.
	 */
	byte data[];
	String deviceIp;

	public UdpOnceHandleThread(byte[] data, String deviceIp) {
		this.data = data;
		this.deviceIp = deviceIp;
	}

	public void sendData(DatagramSocket datagramSocket, InetSocketAddress addr) {
		try {
			DatagramPacket sendPacket = new DatagramPacket(data, data.length,
					addr);
			ProtocolEntity p = new ProtocolEntity();
			p.setBytes(data, 0);
			datagramSocket.send(sendPacket);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		}

	}

	public void receiveData(DatagramSocket datagramSocket) {
		byte[] result = new byte[1024];
		DatagramPacket receivePacket = new DatagramPacket(result, result.length);
		int receiveTotalSize = 0;
		try {
			do {
				// Each receive writes after the bytes already collected, so fragments build up in
				// the 1024-byte buffer until at least 26 bytes have arrived.
				receivePacket.setData(result, receiveTotalSize, result.length - receiveTotalSize);
				datagramSocket.receive(receivePacket);
				receiveTotalSize += receivePacket.getLength();
			} while (receiveTotalSize < 26);

			byte[] newData = new byte[receiveTotalSize];
			System.arraycopy(result, 0, newData, 0, receiveTotalSize);
			ProtocolEntity p = new ProtocolEntity();
			p.setBytes(newData, 0);
			if (p.getCmd() == Cmd.update_status.num()) {
				System.out.println();
			}
			// The device IP is taken from the sender of the reply, not from the IP field.
			p.setDeviceIp(receivePacket.getAddress().getHostAddress());
			BusProvider.getInstance().post(p);
		} catch (IOException e) {
			e.printStackTrace();
			if (e instanceof SocketTimeoutException) {
				// Only outgoing packets of at least 26 bytes are reported, the same minimum the
				// receive loop waits for.
				if (data.length >= 26) {
					ProtocolEntity pe = new ProtocolEntity();
					pe.setBytes(data, 0);
					pe.setOutTime(true);
					BusProvider.getInstance().post(pe);
				}
			}
		}

	}

	public void closeSocket(DatagramSocket datagramSocket) {
		if (datagramSocket != null && !datagramSocket.isClosed()) {
			datagramSocket.close();
		}
	}

	@Override
	public void run() {
		DatagramSocket datagramSocket = null;
		try {
			try {
				datagramSocket = new DatagramSocket();
				InetSocketAddress addr = new InetSocketAddress(deviceIp, 8997);
				// The 5000 ms limit applies to each receive call, so a reply in several fragments
				// can take longer in total.
				datagramSocket.setSoTimeout(5000);
				sendData(datagramSocket, addr);
				receiveData(datagramSocket);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} finally {
			closeSocket(datagramSocket);
			Thread.yield();
		}
	}
}
