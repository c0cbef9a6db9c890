package com.pd.cow_outletplugin.entity;

/**
 * 设备类型
 *
 */
public enum DeviceType {
	undefine(0), // 未知
	socket(1), // 插座
	curtain(2), // 窗帘
	microwave(3), // 微波炉
	phone(100); // 手机
	private int value;

	private DeviceType(int value) {
		this.value = value;
	}

	/**
	 * Narrows to short; the largest value, 100, fits.
	 */
	public short num() {
		return (short) value;
	}
}
