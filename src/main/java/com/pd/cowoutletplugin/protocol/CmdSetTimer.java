/*
 * Holds one timer setting and serializes it into the 51-byte body of a timer packet. Setters fill
 * the fields, toBytes writes them at fixed offsets, and getOnoffStates turns the stored word back
 * into per-channel states through ProtocolBodyUtils.
 */
package com.pd.cowoutletplugin.protocol;

import com.pd.cowoutletplugin.util.DataHelper;

/**
 * 定时器设置协议包
 */
public class CmdSetTimer {


	private long carry; // 日期，binary form of the day, postive for absoltely,
						// negate for how many days from now
	private byte number; // 定时编号（0==允许0~12个定时器）
	private int onoff; // 0~11指示Relay1~Relay12操作：1-On, 0-Oeep ，29指示搜索指示灯，30
						// SLEEP led 指示，31-standby led 指示

	private byte week; // 周掩码，bit0-6间隔是周日～周六，0是false，1是true,Bit7:
						// number==0和安排的day字段一致
	private int lastTime; // 从现在开始直到定时器操作的最后时间

	private String mark; // 定时标签，32 字节
	private byte disable; // 是否不可用（不可用1，可用0）

	public long getCarry() {
		return carry;
	}

	public void setNumber(byte timerNum) {
		this.number = timerNum;
	}
	public void setOnoff(int onoff) {
		this.onoff = onoff;
	}
	
	public void setOnoffState(int number, OnOffState state) {
		// Replaces the whole word with the result of packStateAt, which is computed from number
		// and state alone, so a state set by an earlier call is not combined with this one.
		onoff = ProtocolBodyUtils.packStateAt(number, state.ordinal());
	}
	
	public void setCarry(long carry) {
		this.carry = carry;
	}
	/**
	 * 设置定时器标签
	 * @param mark 符合UTF-8的字符串
	 */
	public void setMark(String mark) {
		this.mark = mark;
	}
	public byte getNumber() {
		return number;
	}

	public void setWeek(byte week) {
		this.week = week;
	}


	public void setLastTime(int lastTime) {
		this.lastTime = lastTime;
	}

	public int getOnoff() {
		return onoff;
	}

	public void setDisable(byte disable) {
		this.disable = disable;
	}

	public byte getWeek() {
		return week;
	}
	
	public int getLastTime() {
		return lastTime;
	}
	
	public String getMark() {
		return mark;
	}
	
	public byte getDisable() {
		return disable;
	}

	public OnOffState[] getOnoffStates() {
		OnOffState[] states = new OnOffState[16];
		int[] orders = ProtocolBodyUtils.unpackStates(getOnoff());
		for (int i = 0; i < 16; i++) {
			// Each unpacked value indexes OnOffState.values(), so it must be a valid ordinal, and
			// at least 16 values are needed.
			states[i] = OnOffState.values()[orders[i]];
		}
		return states;
	}
	
	public byte[] toBytes() {
		final int POS_ONOFF = 9;
		final int SIZE_ONOFF = 4;
		// Layout: carry at 0-7, number at 8, onoff at 9-12, week at 13, lastTime at 14-17, mark at
		// 18-49, disable at 50, 51 bytes in all.
		byte[] data = new byte[91 - 40];
		System.arraycopy(DataHelper.longToBytes(getCarry()), 0, data, 0, 8);
		data[8] =  getNumber();
		System.arraycopy(DataHelper.intToBytes(getOnoff()), 0, data, POS_ONOFF, SIZE_ONOFF);
		data[13] =  getWeek();
		System.arraycopy(DataHelper.intToBytes(getLastTime()), 0, data, 14, 4);
		try {
			// The mark is cut to its first 32 UTF-8 bytes; a null mark throws inside the try, so
			// the slot stays zero and disable is still written.
			System.arraycopy(getMark().getBytes("UTF-8"), 0, data, 18, Math.min(getMark().getBytes("UTF-8").length, 32));
		} catch (Exception e) {
			e.printStackTrace();
		}
		data[50] =  getDisable();
		return data;
	}
	@Override
	public String toString() {
		return "CmdSetTimer [carry=" + carry + ", number=" + number
				+ ", onff=" + onoff + "(AC=" + getOnoffStates()[0] + ", USB=" + getOnoffStates()[1] + "), week=" + week
				+ ", lasttime=" + lastTime + ", mark=" + mark + ", disable="
				+ disable ;
	}

}
