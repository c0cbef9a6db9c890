/*
 * Encodes one switch timer as a 53-byte record and decodes it back. setBytes and getBytes share
 * the layout given in the field comments, storing open and close as 8-byte values through
 * DataHelper and the mark as zero-padded UTF-8 text. Helper methods turn the week byte to and from
 * a boolean array through ProtocolBodyUtils and pack OnOffState values into the onoff bits.
 */
package com.pd.cow_outletplugin.protocol;

import com.pd.cow_outletplugin.util.DataHelper;

import java.io.UnsupportedEncodingException;

public class CmdSetTimer {
	/**
	 * Three single bytes + two 8-byte times + a 32-byte mark + a 2-byte switch mask = 53.
	 */
	public static final int SIZE = 53;
	/** 第0字节 表示当前是第几个定时器 */
	private byte index;
	/** 第1字节 表示当前定时器是否可以使用 */
	private byte use;
	/** 第2字节 每一位表示一周中的一天 */
	private byte week;
	/** 第3-10字节 开启时间 */
	private long open;
	/** 第11-18字节 关闭时间 */
	private long close;
	/** 第19-50字节 对定时器用途的说明 */
	private String mark;
	/** 第51-52字节 每一位表示一路的开关状态 */
	private short onoff;

	public short getOnoff() {
		return onoff;
	}

	public void setOnoff(short onoff) {
		this.onoff = onoff;
	}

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

	public byte getWeek() {
		return week;
	}

	public void setWeek(byte week) {
		this.week = week;
	}

	public long getOpen() {
		return open;
	}

	public void setOpen(long open) {
		this.open = open;
	}

	public long getClose() {
		return close;
	}

	public void setClose(long close) {
		this.close = close;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setBytes(byte[] data, int index) {
		if (data == null || data.length < index + SIZE) {
			throw new ArrayIndexOutOfBoundsException("data length=" + (data == null ? "null" : data.length)
					+ ", index=" + index + ", SIZE=" + SIZE);
		}
		this.setIndex(data[index]);
		this.setUse(data[index + 1]);
		this.setWeek(data[index + 2]);
		this.setOpen(DataHelper.byteToSmallLong(data, index + 3));
		this.setClose(DataHelper.byteToSmallLong(data, index + 11));
		// Falls back to an empty mark if decoding fails; trim removes the zero padding.
		String mark = "";
		try {
			mark = new String(data, index + 19, 32, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.setMark(mark);
		this.setOnoff(DataHelper.bytesToShort(data, index + 51));
	}

	public byte[] getBytes() {
		byte[] data = new byte[SIZE];

		data[0] = this.index;
		data[1] = this.use;
		data[2] = this.week;

		System.arraycopy(DataHelper.longToShortBytes(this.open), 0, data, 3, 8);
		System.arraycopy(DataHelper.longToShortBytes(this.close), 0, data, 11, 8);

		try {
			// The mark must encode to at most 32 bytes, since its full length is copied from
			// offset 19.
			System.arraycopy(mark.getBytes("UTF-8"), 0, data, 19, mark.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.arraycopy(DataHelper.shortToBytesF(this.onoff), 0, data, 51, 2);

		return data;
	}

	public void setWeek(boolean[] weekStatus) {
		this.setWeek(ProtocolBodyUtils.buildWeek(weekStatus));
	}

	public boolean[] getWeekStatus() {
		return ProtocolBodyUtils.analyzeWeekStatus(this.week);
	}

	public void setOnoff(OnOffState[] states) {
		// Reads only the first two states, so the array needs at least two entries, and their
		// ordinals are added to the current onoff rather than assigned. From onoff 0, {ON, OFF}
		// gives 1 + 0 = 1, while REVERSE (ordinal 2) in the second slot adds 4.
		int[] tempStatus = new int[states.length];

		for (int i = 0; i < tempStatus.length; i++) {
			tempStatus[i] = states[i].ordinal();
		}
		// 暂时只表示前两路
		onoff += states[0].ordinal() << 0;
		onoff += states[1].ordinal() << 1;
	}

	public OnOffState[] getOnoffStates() {
		// Only slots 0 and 1 are filled, from bits 0 and 1, and the other 14 stay null; onoff 2
		// gives OFF then ON.
		OnOffState[] states = new OnOffState[16];
		// 暂时只表示前两路
		states[0] = (onoff >> 0 & 0x1) > 0 ? OnOffState.ON : OnOffState.OFF;
		states[1] = (onoff >> 1 & 0x1) > 0 ? OnOffState.ON : OnOffState.OFF;
		return states;
	}
}
