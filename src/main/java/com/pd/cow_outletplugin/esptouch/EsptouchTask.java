/*
 * Runs one provisioning attempt: the constructor encodes the datum once, and executeForResult
 * starts a listener thread, then alternates guide and datum bursts until an answer arrives,
 * interrupt is called or TIMEOUT passes. The sending thread, the receiver thread and interrupt
 * share cancelled, listener and answer through volatile fields. Only the receiver writes answer,
 * and closing listener is what ends the receiver's blocking wait.
 */
package com.pd.cow_outletplugin.esptouch;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pd.cow_outletplugin.util.DataHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Gives an outlet that is not yet on the network the Wi-Fi's SSID, password and BSSID by the
 * ESP-Touch scheme: the data travel in the lengths of UDP datagrams, a guide code (lengths 515 to
 * 512) and then the datum code. Each datum byte b at index i goes as three lengths, 40 + (crc high
 * nibble, b high nibble), 40 + 256 + i, 40 + (crc low nibble, b low nibble), where crc is the CRC-8
 * of {b, i}. The datum: total length, password length, CRC-8 of the SSID, CRC-8 of the BSSID, the
 * XOR of the other datum bytes, the phone's IPv4 address, the password, and the SSID when it is
 * hidden. An outlet that got it answers on UDP port 18266 with the total length, its MAC (6 bytes)
 * and its IPv4 address.
 */
public class EsptouchTask implements IEsptouchTask {

	/**
	 * Port the datagrams go to; only their lengths carry data.
	 */
	public static final int TARGET_PORT = 7001;
	/**
	 * Port the phone binds to hear the device's answer.
	 */
	public static final int LISTEN_PORT = 18266;
	private static final int[] GUIDE_CODE = { 515, 514, 513, 512 };
	/**
	 * In milliseconds: the whole run lasts at most 58 s, each guide burst 2 s and each datum burst
	 * 4 s, with 8 ms between datagrams, so one 6 s round sends at most about 750 packets.
	 */
	private static final long TIMEOUT = 58000, GUIDE_TIME = 2000, DATUM_TIME = 4000, INTERVAL = 8;

	private final byte[] datum;
	private final int[] datumCode;
	/**
	 * Set by interrupt or by an interrupted sleep; both sending loops check it before every
	 * datagram.
	 */
	private volatile boolean cancelled;
	/**
	 * Bound in executeForResult and closed by it or by interrupt; closing it makes the receiver's
	 * blocked receive throw.
	 */
	private volatile DatagramSocket listener;
	/**
	 * Written once by the receiver thread; once non-null, sending stops and the receiver's loop
	 * ends.
	 */
	private volatile IEsptouchResult answer;

	public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		byte[] ssid = apSsid.getBytes(StandardCharsets.UTF_8);
		byte[] password = apPassword.getBytes(StandardCharsets.UTF_8);
		// Android's getIpAddress puts the first octet in the low byte, so the little-endian
		// intToBytes yields the octets in dotted order.
		byte[] ip = DataHelper.intToBytes(wifi.getConnectionInfo().getIpAddress());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Counts the 9 fixed bytes plus the password and the SSID even when the SSID is not sent:
		// an 8-byte password and 6-byte SSID give 23, while datum is 17 bytes long when the SSID
		// is not hidden. write keeps only the low 8 bits.
		out.write(9 + password.length + ssid.length);
		out.write(password.length);
		out.write(crc8(ssid));
		out.write(crc8(DataHelper.hexStringToByteArray(apBssid.replace(":", ""))));
		// Holds the XOR byte, which the loop after toByteArray fills in.
		out.write(0);
		out.write(ip, 0, 4);
		out.write(password, 0, password.length);
		if (isSsidHidden) {
			out.write(ssid, 0, ssid.length);
		}
		datum = out.toByteArray();
		// datum[4] starts at 0, so XOR-ing every other byte into it leaves the XOR of all the
		// rest, and the XOR of the whole datum is 0.
		for (int i = 0; i < datum.length; i++) {
			if (i != 4) {
				datum[4] ^= datum[i];
			}
		}
		datumCode = new int[datum.length * 3];
		for (int i = 0; i < datum.length; i++) {
			int b = datum[i] & 0xFF;
			// The CRC covers the byte and the low 8 bits of its index, so one byte value at two
			// positions gives different codes.
			int crc = crc8(new byte[] { datum[i], (byte) i });
			// For example crc 0xA5 and b 0x3C give 40 + 0xA3 = 203 here, and the third length
			// gives 40 + 0x5C = 132.
			datumCode[3 * i] = 40 + ((crc & 0xF0) | b >> 4);
			// The position marker is 296 + i, while the data lengths stay within 40 to 295, so the
			// two kinds never overlap.
			datumCode[3 * i + 1] = 40 + 256 + i;
			datumCode[3 * i + 2] = 40 + ((crc & 0x0F) << 4 | b & 0x0F);
		}
	}

	/** CRC-8, polynomial x^8 + x^5 + x^4 + 1, reflected, starting at 0. */
	public static int crc8(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? crc >> 1 ^ 0x8C : crc >> 1;
			}
		}
		return crc;
	}

	/** Where the codes go: the system property djn.esptouch.target, else the LAN's broadcast. */
	private static InetAddress target() throws IOException {
		return InetAddress.getByName(System.getProperty("djn.esptouch.target", "255.255.255.255"));
	}

	@Override
	public IEsptouchResult executeForResult() throws RuntimeException {
		DatagramSocket sender = null;
		try {
			// Made unbound so address reuse can be set first; setReuseAddress has its effect only
			// before bind.
			listener = new DatagramSocket(null);
			listener.setReuseAddress(true);
			listener.bind(new InetSocketAddress(LISTEN_PORT));
			Thread receiver = new Thread(new Runnable() {
				@Override
				public void run() {
					receive();
				}
			}, "EsptouchReceiver");
			// The receiver needs its own thread because receive blocks, and this thread stays busy
			// in the sending loop until the end.
			receiver.start();
			sender = new DatagramSocket();
			// Needed to send to the broadcast address that target() returns by default.
			sender.setBroadcast(true);
			InetAddress target = target();
			long end = System.currentTimeMillis() + TIMEOUT;
			// Each round is a guide burst and then a datum burst; together with the same checks
			// inside send, an answer or interrupt stops the run within one datagram interval
			// instead of at the end of a burst.
			while (!cancelled && answer == null && System.currentTimeMillis() < end) {
				send(sender, target, GUIDE_CODE, GUIDE_TIME);
				send(sender, target, datumCode, DATUM_TIME);
			}
		} catch (IOException e) {
			// Once cancelled, an IOException, such as binding a listener that interrupt already
			// closed, is part of stopping and is not printed.
			if (!cancelled) {
				e.printStackTrace();
			}
		} catch (InterruptedException e) {
			// The sleep in send was interrupted, so the run counts as cancelled and the result
			// reports it.
			cancelled = true;
		} finally {
			if (sender != null) {
				sender.close();
			}
			// Closing the listener also ends the receiver thread if no answer came.
			if (listener != null) {
				listener.close();
			}
		}
		// Read once so the null test and the returned object are the same, since the receiver may
		// still write answer.
		IEsptouchResult result = answer;
		// With no answer, the failure still tells an interrupt (cancelled true) from a timeout
		// (false).
		return result != null ? result : new EsptouchResult(false, cancelled, null, null);
	}

	private void send(DatagramSocket sender, InetAddress target, int[] lengths, long time)
			throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + time;
		// i wraps to 0 after the last length, so a burst repeats its whole code as often as its
		// time allows.
		for (int i = 0; !cancelled && answer == null && System.currentTimeMillis() < end; i = (i + 1) % lengths.length) {
			// The payload is lengths[i] zero bytes; only its size matters, for example 515 bytes
			// for the first guide datagram.
			sender.send(new DatagramPacket(new byte[lengths[i]], lengths[i], target, TARGET_PORT));
			Thread.sleep(INTERVAL);
		}
	}

	/** Waits for an outlet's answer: the datum's total length, its MAC and its IPv4 address. */
	private void receive() {
		byte[] buf = new byte[64];
		try {
			while (answer == null) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				listener.receive(packet);
				// Only 11-byte packets whose first byte equals datum[0], the low byte of the total
				// length, count; other packets are skipped and the wait goes on.
				if (packet.getLength() == 11 && (buf[0] & 0xFF) == (datum[0] & 0xFF)) {
					// The MAC becomes uppercase hex without separators, such as 0A1B2C3D4E5F, and
					// is reported as the BSSID.
					answer = new EsptouchResult(true, false,
							DataHelper.byteArrayToHexString(Arrays.copyOfRange(buf, 1, 7)),
							InetAddress.getByAddress(Arrays.copyOfRange(buf, 7, 11)));
				}
			}
		} catch (IOException e) {
			// the socket closed: the task ended
		}
	}

	@Override
	public void interrupt() {
		// cancelled is set before the close so both loops stop and the IOException caused by the
		// closed socket stays quiet.
		cancelled = true;
		// Read once so the null test and the close see the same socket.
		DatagramSocket socket = listener;
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
