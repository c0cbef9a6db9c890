/*
 * Static helpers that turn numbers into byte arrays and back. Every read starts at the given
 * index, so the array must hold 4, 2 or 8 bytes from there on, or an
 * ArrayIndexOutOfBoundsException follows.
 */
package com.pd.cow_outletplugin.util;

/**
 * Byte conversions of the device protocol. Numbers are little-endian; an IP address keeps the
 * order of its dotted text.
 */
public class DataHelper {

	/**
	 * Example: {0x78, 0x56, 0x34, 0x12} gives 0x12345678; the 0xFF masks keep negative bytes from
	 * spreading their sign.
	 */
	public static int bytesToInt(byte[] data, int index) {
		return (data[index] & 0xFF) | (data[index + 1] & 0xFF) << 8 | (data[index + 2] & 0xFF) << 16
				| (data[index + 3] & 0xFF) << 24;
	}

	/**
	 * Reverse of bytesToInt: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; each cast keeps the low 8
	 * bits.
	 */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static short bytesToShort(byte[] data, int index) {
		// The cast to short makes values from 0x8000 up negative, so {0xFF, 0xFF} gives -1.
		return (short) ((data[index] & 0xFF) | (data[index + 1] & 0xFF) << 8);
	}

	public static byte[] shortToByteArray(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static byte[] shortToBytesF(short value) {
		return shortToByteArray(value);
	}

	public static long byteToSmallLong(byte[] data, int index) {
		long value = 0;
		// Starts from the last byte and shifts each earlier one in below it; the result is
		// negative when the top byte's high bit is set.
		for (int i = 7; i >= 0; i--) {
			value = value << 8 | (data[index + i] & 0xFF);
		}
		return value;
	}

	public static byte[] longToShortBytes(long value) {
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++) {
			data[i] = (byte) (value >> (8 * i));
		}
		return data;
	}

	public static String byteArrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Two uppercase digits per byte: {10, -1} gives "0AFF".
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String hex) {
		// An odd trailing digit is dropped, and a pair that is not hex makes parseInt throw
		// NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/**
	 * "192.168.1.2" gives {192, 168, 1, 2}.
	 */
	public static byte[] little_ipToBytesByReg(String ip) {
		String[] parts = ip.split("\\.");
		byte[] data = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Octets above 127 become negative bytes (192 becomes -64); parts after the fourth are
			// ignored, and fewer than four throw.
			data[i] = (byte) Integer.parseInt(parts[i]);
		}
		return data;
	}

	/**
	 * The reverse of bytesToInt(little_ipToBytesByReg(ip), 0).
	 */
	public static String little_intToIp(int ip) {
		byte[] data = intToBytes(ip);
		return (data[0] & 0xFF) + "." + (data[1] & 0xFF) + "." + (data[2] & 0xFF) + "." + (data[3] & 0xFF);
	}
}
