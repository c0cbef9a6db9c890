/*
 * Holds one timer record parsed from a 55-byte slice and exposes its fields, decoding the packed
 * 16 two-bit outlet states into OnOffState values on request. parse must run before the getters
 * return real data; until then the fields keep their Java defaults.
 */
package com.pd.cowoutletplugin.protocol;

import com.pd.cowoutletplugin.util.DataHelper;

import java.io.UnsupportedEncodingException;

public class CsTimerEntity {

	private boolean use;
	private byte week;
	private int onoff;
	private byte index;
	private long begin;
	private int lasttime;
	private int nextRunTime;
	private String mark;

	public void setWeek(byte week) {
		this.week = week;
	}

	@Deprecated
	public void setOnoff(int onoff) {
		this.onoff = onoff;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setUse(boolean use) {
		this.use = use;
	}

	/**
	 * Reads a 55-byte timer record starting at index.
	 * 
	 * @param data
	 * @param index
	 */
	public void parse(byte[] data, int index) {
		// The layout is use (1) at 0, week (1) at 1, onoff (4) at 2, index (1) at 6, begin (8) at
		// 7, lasttime (4) at 15, nextRunTime (4) at 19, and mark (32) at 23, ending at 55.
		if (data != null && data.length >= index + 55) {
			// byte is signed, so a raw value of 0x80 or above counts as not in use.
			setUse(data[index] > 0);
			setWeek(data[index + 1]);
			setOnoff(DataHelper.readInt(data, index + 2));
			setIndex(data[index + 6]);
			setBegin(DataHelper.readLong(data, index + 7));
			setLasttime(DataHelper.readInt(data, index + 15));
			setNextRunTime(DataHelper.readInt(data, index + 19));
			String mark = "";
			try {
				// trim drops leading and trailing characters up to space, including NUL padding.
				// The mark stays empty if decoding throws.
				mark = new String(data, index + 23, 32, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			setMark(mark);
		} else {
			throw new ArrayIndexOutOfBoundsException("data length="
					+ data.length + ", index=" + index + ", SIZE=55");
		}
	}

	public boolean isUse() {
		return use;
	}

	public byte getWeek() {
		return week;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public void setLasttime(int lasttime) {
		this.lasttime = lasttime;
	}

	@Deprecated
	public int getOnoff() {
		return onoff;
	}

	public void setNextRunTime(int next_run_time) {
		this.nextRunTime = next_run_time;
	}

	public byte getIndex() {
		return index;
	}

	public long getBegin() {
		return begin;
	}

	public int getLasttime() {
		return lasttime;
	}

	public String getMark() {
		return mark;
	}

	public boolean[] getWeekDays() {
		return ProtocolBodyUtils.unpackWeek(week);
	}

	public OnOffState[] getOnOffStates() {
		int[] states = ProtocolBodyUtils.unpackStates(onoff);
		int len = states.length;

		OnOffState[] result = new OnOffState[len];
		for (int i = 0; i < len; i++) {
			// Slot codes 0..3 index values() in declaration order, so the enum order must match
			// the wire codes. For example, onoff 0xFFFFFFFD gives ON followed by fifteen HOLD.
			result[i] = OnOffState.values()[states[i]];
		}
		return result;
	}

	@Override
	public String toString() {
		return "CsTimerEntity [use=" + use + ", week=" + week + ", onoff="
				+ onoff + ", index=" + index + ", begin=" + begin
				+ ", lasttime=" + lasttime + ", next_run_time=" + nextRunTime
				+ ", mark=" + mark + "]";
	}
}
