/*
 * Maps negative server error codes to localized messages. getError starts from the unknown-message
 * resource and swaps in a specific string id for each of the eleven codes from -10000 to -10010.
 * It then reads the chosen string through the given context's resources.
 */
package com.pd.cow_outletplugin.protocol;

import android.content.Context;

import com.pd.R;

/**
 * 服务器错误代码
 */
public class ErrorCodeInfo {

	public static final int ERR_PASSWD = -10000;// 密码错误
	public static final int ERR_MAC = -10001;// MAC错误
	public static final int ERR_CHECKCODE = -10002;// 校验码比较失败
	public static final int ERR_PACKAGE_LEN = -10003;// 协议包长度错误
	public static final int ERR_AUTH = -10004;// 模块未认证，不允许控制设备
	public static final int ERR_DEVICE_OFFLINE = -10005;// 设备已离线，不能控制
	public static final int ERR_UPDATE = -10006;// 远程更新出错
	public static final int ERR_REPEAT_UPDATE = -10007;// 模块已经在升级，不再升级
	public static final int ERR_CONN_SERVER = -10008;// 连接服务器错误
	public static final int ERR_DOWNLOAD = -10009;// 下载更新文件错误
	public static final int ERR_DELETE_ERROR = -10010;// 删除时钟错误

	/**
	 * This block starts at -10021, so -10011 through -10020 are not defined in this class.
	 */
	public static final int ERR_TEST_MODEL = -10021;// 不是测试模块
	public static final int ERR_TEST_SERVER = -10022;// 测试中不允许配置服务器
	public static final int ERR_TEST_CONTROL_AC = -10023;// 测试中不允许控制交流输出
	public static final int ERR_TEST_CONTROL_USB = -10024;// 测试中不允许控制USB输出
	public static final int ERR_TEST_FACTORY_RESET = -10025;// 测试中不允许恢复出厂

	/** 根据错误代码，返回相应的错误描述 */
	public static String getError(Context context, int errorCode) {
		// Codes not listed below, including every ERR_TEST_ one, read as an unknown error.
		int res = R.string.unknown;
		switch (errorCode) {
		case ERR_PASSWD:
			res = R.string.error_pwd;
			break;
		case ERR_MAC:
			res = R.string.error_mac;
			break;
		case ERR_CHECKCODE:
			res = R.string.error_checkcode;
			break;
		case ERR_PACKAGE_LEN:
			res = R.string.error_len;
			break;
		case ERR_AUTH:
			res = R.string.error_ppt;
			break;
		case ERR_DEVICE_OFFLINE:
			res = R.string.error_offline;
			break;
		case ERR_UPDATE:
			res = R.string.error_update;
			break;
		case ERR_REPEAT_UPDATE:
			res = R.string.error_no_repeat;
			break;
		case ERR_CONN_SERVER:
			res = R.string.error_con;
			break;
		case ERR_DOWNLOAD:
			res = R.string.error_rom;
			break;
		case ERR_DELETE_ERROR:
			res = R.string.error_delete_clock;
			break;
		default:
			break;
		}
		// The context must be non-null; the text comes from the app's current resources, so it
		// follows the device locale.
		return context.getResources().getString(res);
	}
}
