/*
 * Maps a device error code from -10000 to -10010 to a message from the app's string resources,
 * resolving it through the given Context.
 */
package com.pd.cowoutletplugin.protocol;

import android.content.Context;

import com.pd.djn.R;

public class ErrorCodeInfo {

	public static String getErrorMessage(Context context, int errorId) {
		int errorResID;
		switch (errorId) {
		case -10000:
			errorResID = R.string.error_pwd;
			break;
		case -10001:
			errorResID = R.string.error_mac;
			break;
		case -10002:
			errorResID = R.string.error_checkcode;
			break;
		case -10003:
			errorResID = R.string.error_len;
			break;
		case -10004:
			errorResID = R.string.error_ppt;
			break;
		case -10005:
			errorResID = R.string.error_offline;
			break;
		case -10006:
			errorResID = R.string.error_update;
			break;
		case -10007:
			errorResID = R.string.error_no_repeat;
			break;
		case -10008:
			errorResID = R.string.error_con;
			break;
		case -10009:
			errorResID = R.string.error_rom;
			break;
		case -10010:
			errorResID = R.string.error_delete_clock;
			break;
		// Any other code, including zero or positive values, falls back to the unknown string.
		default:
			errorResID = R.string.unknown;
			break;
		}
		return context.getResources().getString(errorResID);
	}
}
