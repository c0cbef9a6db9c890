/*
 * Static helpers shared by the plugin: one reused toast, a click guard for views, localized text
 * for countdown and timer settings, time arithmetic and formatting, and small helpers for the
 * keyboard, version code, phone number, URLs and file paths. The countdown and timer text can be
 * built from hours and minutes or from raw seconds. Most text helpers read string resources
 * through AppEngine's context, so that engine must hold a context before they are called. The
 * methods share no state except the cached toast and the stored screen size.
 */
package com.pd.cow_outletplugin.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.pd.R;
import com.pd.engine.AppEngine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
	/**
	 * One toast for the whole app, created from the first context passed to showToast. Later calls
	 * change its text and show it again instead of stacking new toasts.
	 */
	private static Toast toast;
	private static String TAG = "MyDebug";
	
	public static final boolean IS_DEBUG = false;

	public static void debug(String msg) {
	}

	/**
	 * Makes the view ignore clicks for delayTime milliseconds, then restores clickability through
	 * a Runnable posted on the view. A null view or a negative delay does nothing.
	 */
	public static void avoidDuplicateSubmit(final View v, int delayTime) {
		if (v == null || delayTime < 0) {
			return;
		}

		v.setClickable(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setClickable(true);
			}
		}, delayTime);
	}

	public static void showToast(Context context, int resId) {
		if (context != null) {
			showToast(context, context.getString(resId));
		}
	}

	public static void showToast(Context context, CharSequence info) {
		// Empty or null text and a null context are ignored.
		if (!TextUtils.isEmpty(info) && context != null) {
			if (toast == null) {
				toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
			}
			toast.setText(info);
			toast.show();
		}
	}

	/**
	 * onOff 0 picks the on strings and 1 the off strings. The minutes-only, hours-only or combined
	 * format is chosen by which parts are nonzero, and 0 h 0 min gives the about-to-switch text.
	 * Any other onOff value, or a negative hour or minute, leaves the empty string.
	 */
	public static String getCountDownOnOff(int hour, int min, int onOff) {
		String text = "";
		if (onOff == 0) {// 定时开启
			if (hour == 0 && min > 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_on), min);
			} else if (hour > 0 && min == 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_ons), hour);
			} else if (hour > 0 && min > 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_onss), hour, min);
			} else if (hour == 0 && min == 0) {
				text = AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_about_open);
			}
		} else if (onOff == 1) {// 定时关闭
			if (hour == 0 && min > 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_off), min);
			} else if (hour > 0 && min == 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_offs), hour);
			} else if (hour > 0 && min > 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_offss), hour, min);
			} else if (hour == 0 && min == 0) {
				text = AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_about_close);
			}
		}
		return text;
	}

	
	/**
	 * Splits seconds into whole hours and leftover minutes and drops the remaining seconds: 3720
	 * gives 1 h 2 min, and 59 gives 0 h 0 min and the about-to-switch text. Here onOff 1 selects
	 * the on strings and 0 the off strings, the opposite of getCountDownOnOff.
	 */
	public static String getCountDownOnOffBySeconds(int seconds, int onOff) {
		int hour = seconds / 3600;
		int minute = (seconds % 3600) / 60;
		String text = "";
		// 开
		if (onOff == 1) {
			if (hour == 0 && minute > 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_on), minute);
			} else if (hour > 0 && minute == 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_ons), hour);
			} else if (hour > 0 && minute > 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_onss), hour, minute);
			} else if (hour == 0 && minute == 0) {
				text = AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_about_open);
			}
		} else if (onOff == 0) {// 关
			if (hour == 0 && minute > 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_off), minute);
			} else if (hour > 0 && minute == 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_offs), hour);
			} else if (hour > 0 && minute > 0) {
				text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_countdown_offss), hour, minute);
			} else if (hour == 0 && minute == 0) {
				text = AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_about_close);
			}
		}

		return text;

	}

	/**
	 * Picks the minutes-only, hours-only or combined form; 0 h 0 min or negative values return an
	 * empty string.
	 */
	public static String getTimeOnOff(int hour, int min) {
		String text = "";
		if (hour == 0 && min > 0) {
			text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_time_onoff), min);
		} else if (hour > 0 && min == 0) {
			text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_time_onoffs), hour);
		} else if (hour > 0 && min > 0) {
			text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_time_onoffss), hour, min);
		}
		return text;
	}

	/**
	 * Follows the same rules as getTimeOnOff after splitting the seconds; for example, 7200 gives
	 * the hours-only form with 2, and under 60 seconds gives an empty string.
	 */
	public static String getTimeOnOffBySeconds(int seconds) {
		int hour = seconds / 3600;
		int minute = (seconds % 3600) / 60;
		String text = "";
		if (hour == 0 && minute > 0) {
			text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_time_onoff), minute);
		} else if (hour > 0 && minute == 0) {
			text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_time_onoffs), hour);
		} else if (hour > 0 && minute > 0) {
			text = String.format(AppEngine.getInstance().getContext().getResources().getString(R.string.cycle_time_onoffss), hour, minute);
		}
		return text;
	}
	
	
	/**
	 * @param oldtime
	 * @param nowTime
	 * @return hour:minute
	 */
	public static int[] getHourAndMinute(long oldtime, long nowTime) {
		// When oldtime is later than nowTime, the span is taken to cross one day boundary and
		// 86,400,000 ms are added. For example, old 82,800,000 and now 3,600,000 give 7200 s, so
		// the result is [2, 0]. Otherwise the plain difference is used, and leftover seconds are
		// dropped.
		long timer = 0;
		if (oldtime > nowTime) {
			timer = (86400 * 1000 - oldtime + nowTime) / 1000;
		} else if (oldtime <= nowTime) {
			timer = (nowTime - oldtime) / 1000;
		}
		int hour = (int) (timer / 3600);
		int minute = (int) ((timer % 3600) / 60);
		int[] hourM = new int[2];
		hourM[0] = hour;
		hourM[1] = minute;
		return hourM;
	}
	
	public static int getTimeNight() {
	    // Hour 24 rolls the lenient Calendar over to 00:00 of the next day, so the result is the
	    // coming local midnight in seconds since 1970.
	    Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.HOUR_OF_DAY, 24);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.MILLISECOND, 0);
		return (int) (cal.getTimeInMillis() / 1000);
	}

	/**
	 * 获取当前系统时间
	 */
	public static String getNowTime() {
		// Uses the device's default time zone and locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String text = formatter.format(curDate);
		return text;

	}
	
	/**
	 * 转为x天xx时xx分
	 */
	public static String convertTimeToFormat(long timeStamp) {
		// Milliseconds are cut to whole minutes and then split: 90,061,000 ms is 1501 min, which
		// gives day 1, hour 1, minute 1. Parts equal to zero are left out, and parts are joined
		// with no separator. Under one minute, the text still shows 1 with the minute label.
		long time = timeStamp / 1000;
		StringBuffer sb = new StringBuffer();
		int totalMinute = (int) (time / 60);// 分钟
		int minute = totalMinute % 60;
		int totalHour = totalMinute / 60;
		int hour = totalHour % 24;// 小时
		int day = totalHour / 24;// 天
		if (totalMinute == 0) {
			sb.append("1 " + AppEngine.getInstance().getContext().getResources().getString(R.string.feng) );
		} else {
			if (day > 0) {
				sb.append(day + " " + AppEngine.getInstance().getContext().getResources().getString(R.string.tian));
			}
			if (hour > 0) {
				sb.append(hour + " " + AppEngine.getInstance().getContext().getResources().getString(R.string.shi) );
			}
			if (minute > 0) {
				sb.append(minute + " " + AppEngine.getInstance().getContext().getResources().getString(R.string.feng) );
			}
		}
		return sb.toString();
	}

	/**
	 * 强制隐藏输入法键盘
	 * 
	 * @param context
	 * @param view
	 */
	public static void hideSoftKey(Context context, View view) {
		if (null != view) {
			// Hiding the keyboard needs the window token of an attached view; a null view does
			// nothing.
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The app's version code, 0 if the package is unknown.
	 */
	public static int getVersionNum(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private static int screenWidth, screenHeight;

	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * The SIM's own number, or "" when the phone does not tell it.
	 */
	public static String getPhoneNumber() {
		try {
			TelephonyManager tm = (TelephonyManager) AppEngine.getInstance().getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	/** Digits, with an optional leading + and dashes or spaces between them. */
	public static boolean isPhoneNumber(String text) {
		// After an optional +, the first character must be a digit, followed by at least four more
		// digits, spaces or dashes. So "+86 123" passes and "1234" does not.
		return text != null && text.matches("\\+?[0-9][0-9 -]{4,}");
	}

	public static void openWebUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets this be called with a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** "/a/b/c.jpg" gives "c.jpg". */
	public static String getNameByPath(String path) {
		// A path with no slash is returned whole, because lastIndexOf returns -1.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** "/a/b/rec_12.amr" gives "rec_12". */
	public static String getNameByPathNoExt(String path) {
		String name = getNameByPath(path);
		// Only the last dot counts, so "a.b.amr" gives "a.b".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * A message time "yyyy-MM-dd HH:mm:ss" as "HH:mm" when it is today, else "MM-dd HH:mm"; any
	 * other text stays as it is.
	 */
	public static String getFormatTime(String time) {
		try {
			// parse reads from the start and ignores trailing text; "today" is judged by the
			// device's calendar date.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
			String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
			boolean today = day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			return new SimpleDateFormat(today ? "HH:mm" : "MM-dd HH:mm").format(date);
		} catch (ParseException e) {
			return time;
		}
	}

	/**
	 * Seconds since 1970 as "yy-MM-dd HH:mm:ss"; any other text stays as it is.
	 */
	public static String getDateToString(String time) {
		// Signs, spaces or decimals fail the digits-only check and return the text unchanged. The
		// seconds are multiplied by 1000 because Date takes milliseconds.
		if (time == null || !time.matches("[0-9]+")) {
			return time;
		}
		return new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(time) * 1000));
	}
}
