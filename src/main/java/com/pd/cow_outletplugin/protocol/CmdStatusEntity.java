/*
 * Holds a device status record (a relay bit word, a version string and a runtime counter) and
 * converts it to and from a 40-byte block. setBytes decodes either the full block or only the
 * leading 4-byte word, and getBytes always encodes the full block. getOnoffStates and
 * setOnoffStates convert the word to and from per-channel states through ProtocolBodyUtils.
 * toString reads channels 0 and 1 as AC and USB.
 */
package com.pd.cow_outletplugin.protocol;

import com.pd.cow_outletplugin.util.DataHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * 返回序列化信息
 */
public class CmdStatusEntity implements Serializable {

	/**
	 * Byte length of the full record: 4 for the status word, 32 for the version slot and 4 for the
	 * runtime.
	 */
	public static final int SIZE = 40;

	private int onoff; // Bit0~11指示Relay1~Relay12开关，1=On, 0=Off, Bit29指示搜索指示灯1查找某设备，0停止查找，连接的灯的闪烁由此bit
						// Bit30 1-Sleep Led on, 0-Sleep Led off, Bit31 1-StandbyLed on, 0-orLed off
						//Bit16-23 指示软定时器个数，Bit24-31指示硬定时器个数
	private String version; // 程序版本号
	private int runtime; // 程序运行时间（单位秒）
	
	/**
	 * Decodes a sample hex buffer with the record starting at offset 25 and prints it; the spaces
	 * are stripped so hexStringToByteArray gets one continuous hex string.
	 */
	public static void main(String args[]) {
		byte[] buf = DataHelper.hexStringToByteArray(("42 00 01 01 03 02 00 00 00 ac cf 23 66 86 f4 00 08 61 38 12 34 56 78 d5 ac 00 00 00 31 2e 31 28 54 65 73 74 29 20 41 75 67 20 20 32 20 32 30 31 35 20 32 32 3a 31 33 3a 32 36 20 31 23 26 00 00 74 38").replace(" ", ""));
		CmdStatusEntity entity = new CmdStatusEntity();
		entity.setBytes(buf, 20+5);
		System.out.println(entity.toString());
		
	}

	public byte[] getBytes() {
		// Layout: status word at offset 0, version UTF-8 bytes at 4 inside a 32-byte slot whose
		// unused tail stays zero, runtime at 36.
		byte[] data = new byte[SIZE];
		int pos = 0;
		System.arraycopy(DataHelper.intToBytes(onoff), 0, data, pos, 4);
		pos += 4;
		
		try {
			System.arraycopy(version.getBytes("UTF-8"), 0, data, pos, version.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		pos += 32;
		System.arraycopy(DataHelper.intToBytes(runtime), 0, data, pos, 4);		
		return data;
	}

	@Deprecated
	public int getOnoff() {
		return onoff;
	}

	public OnOffState[] getOnoffStates() {
		// Always returns 16 entries; entry i is ON when the i-th flag from analyzeOnOff16Stat is
		// true.
		OnOffState[] states = new OnOffState[16];
		boolean[] bits = ProtocolBodyUtils.analyzeOnOff16Stat(onoff);
		for (int i = 0; i < 16; i++) {
			states[i] = bits[i] ? OnOffState.ON : OnOffState.OFF;
		}
		return states;
	}
	
	public int getTimerCount() {
		return ProtocolBodyUtils.getThirdByte(onoff);
	}
	
	public int getRuntime() {
		return runtime;
	}
	public String getVersion() {
		return version;
	}

	/**
	 * Reads the 40-byte record, or only the status word from a shorter body such as the 4 bytes
	 * that current firmware sends.
	 */
	public void setBytes(byte[] data, int index) {
		// A body with at least 4 bytes after index but fewer than 40 fills only onoff, so version
		// and runtime keep their earlier values; for example, a 4-byte array with index 0 passes
		// both 4 >= 4 and 4 < 40.
		if (data != null && data.length >= index + 4 && data.length < index + SIZE) {
			setOnoff(DataHelper.bytesToInt(data, index));
			return;
		}
		if (data == null || data.length < index + SIZE) {
			throw new ArrayIndexOutOfBoundsException("data length="
					+ data.length + ", index=" + index + ", SIZE=" + SIZE);
		}
		int pos = index;
		int len = pos;

		setOnoff(DataHelper.bytesToInt(data, len));
		pos += 4;
		// Decoded with the platform default charset; trim() also strips the NUL padding because it
		// removes every char up to U+0020 at both ends.
		setVersion((new String(data, pos, 32)).trim());
		pos += 32;

		setRuntime(DataHelper.bytesToInt(data, pos));
	}

	@Deprecated
	public void setOnoff(int onoff) {
		this.onoff = onoff;
	}

	public void setOnoffStates(OnOffState[] badges) {
		// Each state is stored as its enum ordinal, so reordering the OnOffState constants changes
		// the packed word.
		int[] orders = new int[badges.length];
		for (int i = 0; i < orders.length; i++) {
			orders[i] = badges[i].ordinal();
		}
		onoff = ProtocolBodyUtils.packBits(orders);
	}
	
	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

	public void setVersion(String version) {
		this.version = version;

	}

	public String toString() {
		return "CmdStatusEntity [onoff=" + onoff + "(AC=" + getOnoffStates()[0] + ", USB=" + getOnoffStates()[1] 
				+ ", timerCount=" + getTimerCount() + "), version=" + version + ", runtime="
				+ runtime + "]";
	}
}
