/*
 * Converts between outlet protocol body fields and Java values: seven-day week bytes, 16 outlet
 * slots packed two bits each into an int, single-bit flag words, 8-byte MAC fields and arrays of
 * timer records. Each build or pack method has a matching analyze or unpack method, so a value
 * packed by one reads back through the other; for example, buildMacBytes and analyzeMac round-trip
 * the header MAC fields. All methods are static and keep no state.
 */
package com.pd.cow_outletplugin.protocol;

import com.pd.cow_outletplugin.util.DataHelper;

public class ProtocolBodyUtils {

	/**
	 * Packs seven day flags into a week byte, bit i set for daysOfWeek[i].
	 * 
	 * @param daysOfWeek
	 * @return
	 */
	public static byte buildWeek(boolean[] daysOfWeek) {
		byte week = 0;
		// Bit i gets daysOfWeek[i], and only the first seven entries are read, so the array needs
		// at least seven. Example: with only entries 0 and 2 true, the result is 1 + 4 = 5.
		for (int i = 0; i < 7; i++) {
			week += ((daysOfWeek[i] ? 1 : 0) << i);
		}
		return week;
	}

	/**
	 * @param index
	 *            0~15
	 * @param num
	 *            0:off, 1:on, 2:rev.,3:no-change
	 * @return 2 bits per slot, every other slot set to no-change
	 */
	public static int buildOnOffBody(int index, int num) {
		int onoff = 0;
		// Slot i takes bits 2i and 2i+1. Example: index 0 and num 1 leave slots 1..15 at 3 and
		// slot 0 at 1, giving 0xFFFFFFFD. Slot 15 fills the sign bit, so the int is negative
		// whenever slot 15 is 2 or 3.
		for (int i = 0; i < 16; i++) {
			if (i == index) {
				onoff += num << (i * 2);
			} else {
				onoff += 3 << (i * 2);
			}
		}
		return onoff;
	}

	/**
	 * @param states
	 *            0:off, 1:on, 2:rev.,3:no-change
	 * @return 2 bits per slot, missing slots set to no-change
	 */
	public static int packStates(int[] states) {
		int onoff = 0;
		int len = states.length;
		// States past the 16th are ignored, and slots the array lacks become 3. Each state must
		// lie in 0..3, because with += a larger value carries into the next slot.
		for (int i = 0; i < 16; i++) {
			if (i < len) {
				onoff += states[i] << (i * 2);
			} else {
				onoff += 3 << (i * 2);
			}
		}
		return onoff;
	}

	/**
	 * Reads 8 mac bytes as a hex string without leading zeros.
	 * 
	 * @param data
	 * @param srcPos
	 * @return
	 */
	public static String analyzeMac(byte[] data, int srcPos) {
		byte[] macByte = new byte[8];
		System.arraycopy(data, srcPos, macByte, 0, 8);
		String str = DataHelper.byteArrayToHexString(macByte);
		// Cuts at the first non-zero hex digit. If every digit is '0', the loop never cuts and the
		// whole zero string is returned.
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != '0') {
				str = str.substring(i);
				break;
			}
		}
		return str;
	}

	/**
	 * Strips colons and left-pads the mac with zeros to 16 hex digits.
	 * 
	 * @param mac
	 * @return 8 mac bytes
	 */
	public static byte[] buildMacBytes(String mac) {
		mac = mac.replace(":", "");
		int len = mac.length();
		StringBuffer sb = new StringBuffer();
		// Pads to 16 hex digits, two digits per byte, for the 8-byte field. For example, "AB:CD"
		// becomes "000000000000ABCD".
		for (int i = 0; i < 16 - len; i++) {
			sb.append("0");
		}
		sb.append(mac);
		return DataHelper.hexStringToByteArray(sb.toString());
	}

	/**
	 * @param onoff
	 *            2 bits per slot
	 * @return states array
	 */
	public static int[] unpackStates(int onoff) {
		int[] num = new int[16];
		for (int i = 0; i < 16; i++) {
			// Shifting down 2i bits and masking with 3 reads slot i back, undoing packStates. The
			// mask keeps slot 15 right even when the int is negative and the shift sign-extends.
			num[i] = (onoff >> (i * 2)) & 0x3;
		}
		return num;
	}

	/**
	 * @param week
	 * @return boolean array, booleans[i] is bit i of week.
	 */
	public static boolean[] analyzeWeekStatus(byte week) {
		boolean[] booleans = new boolean[7];
		for (int i = 0; i < 7; i++) {
			booleans[i] = ((week & 0x1) > 0);
			// Only bits 0..6 are read, so bit 7 never affects the result.
			week = (byte) (week >> 1);
		}
		return booleans;
	}

	/**
	 * @param bits
	 *            bits[i] is shifted left by i.
	 * @return
	 */
	public static int packBits(int[] bits) {
		int len = bits.length;
		int bit = 0;
		for (int i = 0; i < len; i++) {
			// Each value is added at bit i, with the first entry in the lowest bit, so entries
			// should be 0 or 1.
			bit += bits[i] << i;
		}
		return bit;
	}

	/**
	 * @param bit
	 * @return boolean array, booleans[i] is bit i.
	 */
	public static boolean[] analyzeOnOff16Stat(int bit) {
		boolean[] booleans = new boolean[16];
		for (int i = 0; i < 16; i++) {
			booleans[i] = false;
			// Reads bit i of the int, lowest bit first; bits 16..31 are never read.
			booleans[i] = ((bit >> i & 0x1) > 0);
		}
		return booleans;
	}

	public static int getThirdByte(int timeData) {
		// The selected byte is sign-extended, so values above 0x7F come back negative.
		return DataHelper.intToBytes(timeData)[2];
	}

	/**
	 * @param body
	 *            the timer records of an rtimer reply, CsTimerEntity.SIZE bytes each
	 */
	public static CsTimerEntity[] analyzeCmdRTimer(byte[] body) {
		// Integer division drops trailing bytes that do not fill a whole record, and an empty body
		// yields an empty array.
		CsTimerEntity[] timers = new CsTimerEntity[body.length / CsTimerEntity.SIZE];
		for (int i = 0; i < timers.length; i++) {
			timers[i] = new CsTimerEntity();
			timers[i].setBytes(body, i * CsTimerEntity.SIZE);
		}
		return timers;
	}
}
