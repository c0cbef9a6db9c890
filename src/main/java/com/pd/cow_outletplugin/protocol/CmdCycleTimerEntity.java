/*
 * Holds one 50-byte cycle-timer record. Bytes 0 to 3 hold index, use, count and current opcode,
 * then three 4-byte ints sit at offsets 4, 8 and 12. A 32-byte UTF-8 mark follows at 16 and a
 * 2-byte on/off bitmask at 48. setBytes decodes this layout from a buffer at an offset and
 * getBytes encodes it, with bits 0 and 1 of the bitmask mapped to the first two on/off states.
 */
package com.pd.cow_outletplugin.protocol;

import com.pd.cow_outletplugin.util.DataHelper;

import java.io.UnsupportedEncodingException;

/**
 * 循环执行的定时器
 * 
 */
public class CmdCycleTimerEntity {
	/**
	 * 16 header bytes plus a 32-byte mark plus 2 on/off bytes.
	 */
	public static final int SIZE = 50;

	// 定时器号
	private byte index;
	// 备注
	private String mark;

	// 是否使用
	private byte use;

	// 定时器计数值
	private byte count;

	// 当前执行的操作码
	private byte currentOprate;

	// 当前倒计时
	private int currentDelayTime;

	// 开到关时间
	private int openToCloseTime;

	// 关到开时间
	private int closeToOpenTime;

	// 定时器操作参数
	private short onoff;

	public byte getIndex() {
		return index;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public int getUse() {
		return use;
	}

	public void setUse(byte use) {
		this.use = use;
	}

	public byte getCount() {
		return count;
	}

	public void setCount(byte count) {
		this.count = count;
	}

	public byte getCurrentOprate() {
		return currentOprate;
	}

	public void setCurrentOprate(byte currentOprate) {
		this.currentOprate = currentOprate;
	}

	public int getCurrentDelayTime() {
		return currentDelayTime;
	}

	public void setCurrentDelayTime(int currentDelayTime) {
		this.currentDelayTime = currentDelayTime;
	}

	public int getOpenToCloseTime() {
		return openToCloseTime;
	}

	public void setOpenToCloseTime(int openToCloseTime) {
		this.openToCloseTime = openToCloseTime;
	}

	public int getCloseToOpenTime() {
		return closeToOpenTime;
	}

	public void setCloseToOpenTime(int closeToOpenTime) {
		this.closeToOpenTime = closeToOpenTime;
	}

	public int getOnoff() {
		return onoff;
	}

	public void setOnoff(short onoff) {
		this.onoff = onoff;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setBytes(byte[] data, int offset) {
		// A buffer shorter than offset plus 50 is rejected before any field is read.
		if (data == null || data.length < offset + SIZE) {
			throw new ArrayIndexOutOfBoundsException("data length="
					+ data.length + ", index=" + offset + ", SIZE=" + SIZE);
		}
		setIndex(data[offset]);
		setUse(data[offset + 1]);
		setCount(data[offset + 2]);
		setCurrentOprate(data[offset + 3]);
		setCurrentDelayTime(DataHelper.bytesToInt(data, offset + 4));
		setOpenToCloseTime(DataHelper.bytesToInt(data, offset + 8));
		setCloseToOpenTime(DataHelper.bytesToInt(data, offset + 12));
		String mark = "";

		try {
			// trim removes the zero padding, so "AB" followed by 30 zero bytes becomes "AB".
			mark = new String(data, offset + 16, 32, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		setMark(mark);
		setOnoff(DataHelper.bytesToShort(data, offset + 48));
	}

	public byte[] getBytes() {
		byte[] data = new byte[SIZE];
		data[0] = index;
		data[1] = use;
		data[2] = count;
		data[3] = currentOprate;
		System.arraycopy(DataHelper.intToBytes(currentDelayTime), 0, data, 4, 4);
		System.arraycopy(DataHelper.intToBytes(openToCloseTime), 0, data, 8, 4);
		System.arraycopy(DataHelper.intToBytes(closeToOpenTime), 0, data, 12, 4);
		try {
			// The mark must encode to at most 32 UTF-8 bytes to fit its slot; shorter marks leave
			// the rest zero, which setBytes trims away.
			System.arraycopy(mark.getBytes("UTF-8"), 0, data, 16, mark
					.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.arraycopy(DataHelper.shortToBytesF(onoff), 0, data, 48, 2);
		return data;
	}

	public void setOnoff(OnOffState[] states) {

		int len = states.length;
		int[] data = new int[len];
		for (int i = 0; i < states.length; i++) {
			data[i] = states[i].ordinal();

		}
		// Only states[0] and states[1] are used, added as bits 0 and 1 to the current on/off
		// value, so fewer than two states throws.
		onoff += states[0].ordinal() << 0;
		onoff += states[1].ordinal() << 1;

	}

	public OnOffState[] getOnoffStates() {
		OnOffState[] states = new OnOffState[16];
		// Only the first two entries are filled and the other 14 stay null; for example, on/off
		// value 2 (binary 10) gives OFF then ON.
		states[0] = (onoff >> 0 & 0x1) > 0 ? (OnOffState.ON) : (OnOffState.OFF);
		states[1] = (onoff >> 1 & 0x1) > 0 ? (OnOffState.ON) : (OnOffState.OFF);
		return states;
	}

}
