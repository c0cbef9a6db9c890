package com.pd.cow_outletplugin.entity;

/**
 * 指令编号
 *
 */
public enum Cmd {
	undefine(0), //未知
	onoff(1),//开关
	status(2),//查询状态
	rconfig(3),//查询相对时间配置
	bound(4),//同步配置
	time(5),//设置时间
	rtimer(6),//相对定时
	timer(7),//定时
	server(8),   //网络（广域网）配置
 init(9), // 初始化
	update_url(10), // 获取更新地址
	update_status(11), // 获取更新状态
	test(12), // 测试开关
	get_round_timer(18), //查询轮询定时
	set_round_timer(19);//设置轮询定时
	
	
	private int value;

	private Cmd(int value) {
		this.value = value;
	}

	/**
	 * Narrows to byte; every listed code fits, the largest being 19.
	 */
	public byte num() {
		return (byte) value;
	}

	/**
	 * Changes the shared enum constant itself, so every later num() on it anywhere returns the new
	 * value.
	 */
	public Cmd setNum(byte cmd) {
		this.value = cmd;
		return this;
	}
}
