/*
 * Hosts the app's main screen: a three-page ViewPager holding family, device and management
 * fragments, with a bottom menu kept in step with the visible page. On creation it sets up the
 * shared AppEngine, requests family members, messages, devices and the plugin list, and may show
 * an upgrade dialog driven by the static VERSION_* fields. Protocol replies come in through
 * onProtocolMsg and are posted to mHandler, so they are handled on the thread that created the
 * activity. serviceReceiveMsg then routes each reply by its type to a fragment, a toast, the local
 * plugin database cache, or a new round of requests. Back must be pressed twice within
 * MAX_DOUBLE_BACK_TIME to finish, and the path of a picked image is passed to the family fragment.
 */
package com.pd.djn.ui.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.litesuits.orm.log.OrmLog;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.daos.PluginDBManager;
import com.pd.engine.AppEngine;
import com.pd.djn.entity.FamilyMember;
import com.pd.djn.entity.FamilyMessage;
import com.pd.djn.manager.D5ActivityManager;
import com.pd.model.FirmwareModel;
import com.pd.model.PluginModel;
import com.pd.djn.ui.fragment.DeviceFragment;
import com.pd.djn.ui.fragment.FamilyFragment;
import com.pd.djn.ui.fragment.ManageFragment;
import com.pd.widget.HAlertDialog;
import com.pd.djn.ui.widget.NewHelpWindow;
import com.pd.util.BaiduLocation;
import com.pd.util.GsonUtils;
import com.pd.djn.util.PushUtils;
import com.pd.util.RecodeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both taps on the bottom menu and swipes between pages end in setCurrentView, so the menu
 * highlight and the pager always move together.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	public static boolean IS_LOGIN = false;
	/**
	 * Window in milliseconds that onKeyDown allows between the first and second back press.
	 */
	public static final int MAX_DOUBLE_BACK_TIME = 2000;
	/**
	 * Overwritten with the "filename" field of a successful type-20 reply, before the family
	 * fragment is told to update its head.
	 */
	public static String USER_HEAD = "";
	public static int PHOTO_COUNT = 0;
	public static int ACCOUNT_TYPE = 1;
	/**
	 * Read by init(): a non-empty VERSION_URL triggers the upgrade dialog, and FORCE_UPGRADE equal
	 * to "1" in any letter case makes that dialog mandatory.
	 */
	public static String VERSION_CODE = "", VERSION_URL = "",
			VERSION_TIP = "", FORCE_UPGRADE = "";

	/**
	 * onActivityResult handles a result only when its request code equals this value.
	 */
	private int RESULT_LOAD_IMAGE = 1002;
	/**
	 * A value of -1 means no earlier press; onKeyDown needs a positive value here before a second
	 * press can close the screen.
	 */
	private long mPressedBackTime = -1;
	/**
	 * Indexed 0 to 2 in the same order as the pager pages, so setCurrentView can highlight by page
	 * index.
	 */
	private ImageView[] ivMenu = new ImageView[3];//底部菜单
	private TextView[] tvMenu = new TextView[3];
	private ViewPager viewPager;
	/**
	 * Index of the page most recently passed to setCurrentView; isDeviceFragment reads it.
	 */
	private int fragementId;
	/**
	 * Typed reference to page 1, so pause calls and device replies reach it without a cast.
	 */
	private DeviceFragment mDeviceFragment;
	/**
	 * Insertion order fixes the page indices at 0 family, 1 device and 2 manage; several handlers
	 * cast get(0) to FamilyFragment and rely on that order.
	 */
	private List<Fragment> mFragmentList; // fragment集合

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Runs before initView and init, because the request calls that follow all go through
		// AppEngine.getInstance().
		AppEngine.getInstance().init(this);//初始化
		initView();
		init();
		PushUtils.getInstance().showDialog(this);
		AppEngine.getInstance().getProtocolSendUtil().getPluginList();//获取插件列表
	}

	private void initView() {
		findViewById(R.id.llFamily).setOnClickListener(this);
		findViewById(R.id.llDevice).setOnClickListener(this);
		findViewById(R.id.llManage).setOnClickListener(this);
		ivMenu[0] = (ImageView) findViewById(R.id.ivMenu1);
		ivMenu[1] = (ImageView) findViewById(R.id.ivMenu2);
		ivMenu[2] = (ImageView) findViewById(R.id.ivMenu3);
		tvMenu[0] = (TextView) findViewById(R.id.tvMenu1);
		tvMenu[1] = (TextView) findViewById(R.id.tvMenu2);
		tvMenu[2] = (TextView) findViewById(R.id.tvMenu3);

		mFragmentList = new ArrayList<Fragment>();
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		// With only three pages, a limit of 3 keeps every fragment attached, so switching pages
		// does not rebuild them.
		viewPager.setOffscreenPageLimit(3);
		Fragment ff = new FamilyFragment();
		Fragment df = new DeviceFragment();
		mDeviceFragment = (DeviceFragment) df;
		Fragment mf = new ManageFragment();

		mFragmentList.add(ff);
		mFragmentList.add(df);
		mFragmentList.add(mf);

		// The adapter hands out the instances already stored in mFragmentList, so the fragments
		// held here are the ones shown.
		viewPager.setAdapter(new FragmentPagerAdapter(
				getSupportFragmentManager()));
		viewPager.setCurrentItem(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Passes the pause on to the device fragment directly, in addition to the activity's own
		// analytics pause.
		mDeviceFragment.onPause();
	}
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Refreshes members and messages each time the screen resumes (the members list's screens
		// change the family), using the family fragment's current message type.
		if (mFragmentList!=null && mFragmentList.get(0)!=null) {
			AppEngine.getInstance().getProtocolSendUtil().getFamilyMember();
			AppEngine.getInstance().getProtocolSendUtil()
					.getNews(0, ((FamilyFragment) mFragmentList.get(0)).getMsgType());//获取消息列表
		}
		super.onResume();
	}

	private void init() {
		AppEngine.getInstance().getProtocolSendUtil().getFamilyMember();//客户端获取家庭成员列表
		// Same trio of requests (members, first message page, devices) that several reply handlers
		// send again after an action.
		AppEngine.getInstance().getProtocolSendUtil().getNews(0, 8);//获取消息列表
		AppEngine.getInstance().getProtocolSendUtil().getFamilyDevices();//拉取排插数据
		final HAlertDialog dialog;
		// The dialog appears only when a download URL is set; the forced variant hides the left
		// button and cannot be cancelled, so only the update button, which opens VERSION_URL,
		// closes it.
		if (!TextUtils.isEmpty(VERSION_URL)) {
			if (FORCE_UPGRADE.equalsIgnoreCase("1")) {
				dialog = new HAlertDialog(this);
				dialog.setMessage(VERSION_TIP);
				dialog.setTitle(getResources().getString(R.string.new_ver)
						+ VERSION_CODE);
				dialog.setLeftButtonHide();
				dialog.setRightButton(R.string.update, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Utils.openWebUrl(HomeActivity.this, HomeActivity.VERSION_URL);
						dialog.dismiss();
					}
				});
				dialog.setCancelable(false);
				dialog.show();
			} else {
				dialog = new HAlertDialog(this);
				dialog.setMessage(VERSION_TIP);
				dialog.setTitle(getResources().getString(R.string.new_ver)
						+ VERSION_CODE);
				// Optional variant: cancel just dismisses, and update opens the URL and dismisses.
				dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				dialog.setRightButton(R.string.update, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Utils.openWebUrl(HomeActivity.this, HomeActivity.VERSION_URL);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llFamily://点击底部家庭菜单按钮
			setCurrentView(0, false);//切换底部菜单按钮
			break;
		case R.id.llDevice:
			setCurrentView(1, false);
			break;
		case R.id.llManage:
			setCurrentView(2, false);
			break;

		default:
			Utils.showToast(this, v.getId());
			break;
		}
	}

	/**
	 * Marks page i as selected in the menu, resets the other two entries, then moves the pager.
	 * Clicks pass isScroll false, so the pager jumps without animation; onPageSelected passes
	 * true. In the onPageSelected case the pager is already on page i. An index outside 0 to 2
	 * changes no menu entry but is still passed to the pager.
	 */
	private void setCurrentView(int i, boolean isScroll) {
		fragementId = i;
		
		if (i == 0) {
			ivMenu[0].setImageResource(R.drawable.family_down);
			tvMenu[0].setTextColor(getResources().getColor(
					R.color.home_menu_text_selected));
			ivMenu[1].setImageResource(R.drawable.equipment_normal);
			tvMenu[1].setTextColor(getResources().getColor(
					R.color.home_menu_text_normal));
			ivMenu[2].setImageResource(R.drawable.management_normal);
			tvMenu[2].setTextColor(getResources().getColor(
					R.color.home_menu_text_normal));
		} else if (i == 1) {
			ivMenu[0].setImageResource(R.drawable.family_normal);
			tvMenu[0].setTextColor(getResources().getColor(
					R.color.home_menu_text_normal));
			ivMenu[1].setImageResource(R.drawable.equipment_down);
			tvMenu[1].setTextColor(getResources().getColor(
					R.color.home_menu_text_selected));
			ivMenu[2].setImageResource(R.drawable.management_normal);
			tvMenu[2].setTextColor(getResources().getColor(
					R.color.home_menu_text_normal));
			//首次进入设备页时显示新手帮助
			if (AppEngine.getInstance().getSetting().getIsFirstFlag5NewHelp()) {
				NewHelpWindow.show(HomeActivity.this, 3);
				AppEngine.getInstance().getSetting().setNotFirstFlag5NewHelp();
			}
		} else if (i == 2) {
			ivMenu[0].setImageResource(R.drawable.family_normal);
			tvMenu[0].setTextColor(getResources().getColor(
					R.color.home_menu_text_normal));
			ivMenu[1].setImageResource(R.drawable.equipment_normal);
			tvMenu[1].setTextColor(getResources().getColor(
					R.color.home_menu_text_normal));
			ivMenu[2].setImageResource(R.drawable.management_down);
			tvMenu[2].setTextColor(getResources().getColor(
					R.color.home_menu_text_selected));
		}
		viewPager.setCurrentItem(i, isScroll);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pos) {
		setCurrentView(pos, true);
	}

	@Override
	public void onProtocolMsg(int type, JSONObject info) {
		// Wraps the reply type as what and the JSON as obj; serviceReceiveMsg reads them back and
		// casts obj to JSONObject.
		mHandler.sendMessage(mHandler.obtainMessage(type, info));
	}
	
	//重建插件缓存列表
	public void checkCache(List<PluginModel> list) {
		// The whole cache is deleted before anything is inserted, so a null or empty list leaves
		// it empty and is only logged.
		PluginDBManager.getInstance(this).deleteAll(PluginModel.class);
		if (list != null && !list.isEmpty()) {
			for (PluginModel entity : list) {
				FirmwareModel[] nns_firmware_info = entity
						.getNns_firmware_info();
				if (nns_firmware_info != null && nns_firmware_info.length > 0) {
					for (FirmwareModel firmwareModel : nns_firmware_info) {
						// Each firmware entry gets a link back to its owning plugin before the
						// plugin is inserted, so both are stored together.
						firmwareModel.setPluginModel(entity);
					}
				}
				PluginDBManager.getInstance(this).insertEntity(entity);
			}
		} else {
			OrmLog.d("ormLog", "checkCache is null");
		}
	}

	/**
	 * Handles location results: a failure is logged, and a success logs the address string,
	 * altitude and longitude.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaiduLocation.WHAT_LOCATION_FAILED:
				log.error("BaiduLocation.WHAT_LOCATION_FAILED");
				break;
			case BaiduLocation.WHAT_LOCATION:
				BDLocation data = (BDLocation) msg.obj;
				data.getAddrStr();
				log.info("address=" + data.getAddrStr() + ","
						+ data.getAltitude() + "|" + data.getLongitude());
				break;
			default:
				break;
			}
		}

	};
	
	//消息处理
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// A JSONException thrown by any case is caught here and printed, so a reply missing an
			// expected key stops processing of that reply only.
			try {
				serviceReceiveMsg(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Switches on the reply type. Most cases take the success path when "status" is "111";
	 * otherwise they turn the numeric status, plus "phone_model", into a toast through RecodeUtil.
	 */
	private void serviceReceiveMsg(final Message msg) throws JSONException {
		int action = msg.what;
		JSONObject json = (JSONObject) msg.obj;
		switch (action) {
		case 6:
			if (json.getString("status").equals("111")) {
				String familyData = json.getString("data");
				if (!TextUtils.isEmpty(familyData)) {
					// The raw member JSON is saved to settings before parsing; an empty "data"
					// leaves both the settings and the fragment unchanged.
					AppEngine.getInstance().getSetting().setMember(familyData);
					Gson gFamily = new Gson();
					List<FamilyMember> list = gFamily.fromJson(familyData,
							new TypeToken<LinkedList<FamilyMember>>() {
							}.getType());
					FamilyFragment fm = (FamilyFragment) mFragmentList.get(0);
					if (fm != null) {
						fm.setFamilyMemberData(list);
					}
				}
			} else {
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), json
						.getString("phone_model")));
			}
			break;

		// On "111" it re-requests members, messages and devices. The RecodeUtil toast below sits
		// outside the if, so it runs for every status.
		case 7:
			try {
				if (json.getString("status").equals("111")) {
					Utils.showToast(this, R.string.action_succ);

					AppEngine.getInstance().getProtocolSendUtil()
							.getFamilyMember();
					AppEngine.getInstance().getProtocolSendUtil().getNews(0, 8);
					AppEngine.getInstance().getProtocolSendUtil()
							.getFamilyDevices();
				}
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), json
						.getString("phone_model")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 16:
			if (json.getString("status").equals("111")) {
				Utils.showToast(this, R.string.send_succ);
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyMember();
				AppEngine.getInstance().getProtocolSendUtil().getNews(0, 8);
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyDevices();
			} else {
				Utils.showToast(this, RecodeUtil.getStringByCode(
						this, Integer.parseInt(json.getString("status")),
						json.getString("phone_model")));
			}
			break;

		case 20:
			if (json.getString("status").equals("111")) {
				Utils.showToast(this, R.string.my_center_head_succ);
				// The static head name is updated first, then the family fragment refreshes, then
				// the first message page is requested again.
				USER_HEAD = json.getString("filename");
				FamilyFragment fm = (FamilyFragment) mFragmentList.get(0);
				if (fm != null) {
					fm.updateHead();
				}
				AppEngine.getInstance().getProtocolSendUtil().getNews(0, 8);
			} else {
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), json
						.getString("phone_model")));
			}
			break;

		case 8:
			if (json.getString("status").equals("111")) {
				int totalPage = json.getInt("total_page");
				int page = json.getInt("page");
				String messageData = json.getString("data");
				Gson gMessage = new Gson();
				List<FamilyMessage> list = gMessage.fromJson(messageData,
						new TypeToken<LinkedList<FamilyMessage>>() {
						}.getType());
				FamilyFragment fm = (FamilyFragment) mFragmentList.get(0);
				if (fm != null) {
					// The page numbers go to the fragment with the parsed list so it can track
					// paging.
					fm.setFamilyMessageData(list, totalPage, page);
				}
			} else if (json.getString("status").equals("1002")) {
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), json
						.getString("phone_model")));
				// Status "1002" clears the stored phone number, opens LoginByCodeActivity and
				// finishes this screen; any other status builds its toast with an empty phone
				// model.
				AppEngine.getInstance().getSetting().setPhoneNum("");
				Intent intent_rst = new Intent(this, LoginByCodeActivity.class);
				startActivity(intent_rst);
				finish();
			} else {
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), ""));
			}
			break;

		case 47:
			if (json.getString("status").equals("111")) {
				Utils.showToast(this, R.string.action_succ);
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyMember();
				AppEngine.getInstance().getProtocolSendUtil().getNews(0, 8);
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyDevices();
			} else {
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), json
						.getString("phone_model")));
			}
			break;

		case 48:
			if (json.getString("status").equals("111")) {
				Utils.showToast(this, R.string.action_succ);
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyMember();
				AppEngine.getInstance().getProtocolSendUtil().getNews(0, 8);
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyDevices();
			} else {
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), json
						.getString("phone_model")));
			}
			break;

		case 49:
			try {
				// The test is inverted here: a failure shows the server's own "msg" text and
				// returns, while "111" shows the RecodeUtil text and then refreshes.
				if (!json.getString("status").equals("111")) {
					Utils.showToast(this, json.getString("msg"));
					return;
				}
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), json
						.getString("phone_model")));
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyMember();
				AppEngine.getInstance().getProtocolSendUtil().getNews(0, 8);
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyDevices();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 15:
			if (json.getString("status").equals("111")) {
				Utils.showToast(getApplicationContext(), R.string.fm_nickname_succ);
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyMember();
				AppEngine.getInstance().getProtocolSendUtil().getNews(0, 8);
				// After refreshing, it builds {"status":111} and hands it to FamilyActivity as
				// type 2001, but only if D5ActivityManager returns that activity.
				JSONObject jo = new JSONObject();
				jo.put("status", 111);
				FamilyActivity fa = (FamilyActivity) D5ActivityManager
						.getInstance()
						.getActivity(FamilyActivity.class.getName());
				if (fa != null)
					fa.onProtocolMsg(2001, jo);
			} else {
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), json
						.getString("phone_model")));
			}
			break;
		case 300:
			if (json.getString("status").equals("111")) {
				// The whole reply, not just "data", is parsed into the plugin list used to rebuild
				// the cache; any other status is ignored without a message.
				List<PluginModel> rstList = GsonUtils.getInstance()
						.json2List(json.toString(), PluginModel.class);
				checkCache(rstList);
			}
			break;

		case 102:
			if (json.getString("status").equals("111")) {
				String familyData = json.getString("data");
				if (!TextUtils.isEmpty(familyData)) {
					Gson gFamily = new Gson();
					List<DeviceScanResult> list = gFamily.fromJson(familyData,
							new TypeToken<LinkedList<DeviceScanResult>>() {
							}.getType());
					if (mDeviceFragment != null) {

						if (list != null && !list.isEmpty()) {
							ArrayList<DeviceScanResult> tempList = new ArrayList<DeviceScanResult>();
							for (DeviceScanResult device : list) {
								// Keeps only product ids 3 and 4; for example, ids [3, 5, 4]
								// become [3, 4], and if none match the fragment gets an empty
								// list. A null or empty parsed list is passed on unchanged.
								if (device.getProductId() == 3
										|| device.getProductId() == 4) {
									tempList.add(device);
								}
							}
							mDeviceFragment.setData(tempList);
						} else {
							mDeviceFragment.setData(list);
						}
					}

				}
			} else {
				Utils.showToast(this, RecodeUtil.getStringByCode(this, Integer
						.parseInt(json.getString("status")), json
						.getString("phone_model")));
				// On failure the device grid is told its load has finished, after the toast.
				mDeviceFragment.refreshGridViewLoadCompelte();
			}
			break;
		case 400:
			// Passed on to the device fragment untouched.
			mDeviceFragment.onProtocolMsg(action, json);
			break;
		case 10015:
			// Refreshes the device fragment without reading the JSON.
			mDeviceFragment.flushDevice();
			break;
		case 100:
			// Success re-requests devices before the toast; any other status does nothing.
			if (json.getString("status").equals("111")) {
				AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyDevices();
				Utils.showToast(this, R.string.home_add_device_succ);
			}
			break;
		case 10014:
			// The integer "result" is shown and also logged.
			Utils.showToast(getApplicationContext(), json.getInt("result"));
			log.info("device_set_pass==>" + json.getInt("result"));
			break;
		default:
			break;
		}
		
	}

	/**
	 * 判断当前是否是设备主页
	 */
	public boolean isDeviceFragment() {
		// True when the last page passed to setCurrentView was page 1; before any selection the
		// field is 0, so this returns false.
		return fragementId == 1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses always return true, so the default back handling never runs here; held-key
		// repeats are consumed with no action, and other keys go to the superclass.
		boolean tag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() > 0) {
				tag = true;
			} else {
				long backTime = System.currentTimeMillis();
				long et = backTime - mPressedBackTime;
				// The second press must be strictly later than the first and at most 2000 ms after
				// it. For example, presses at 10,000 and 11,500 give et = 1,500, which finishes
				// the screen. A press at 12,500 gives 2,500, which starts a new window from that
				// time and shows the tip again.
				if (mPressedBackTime > 0 && et > 0
						&& et <= MAX_DOUBLE_BACK_TIME) {
					// 结束Activity&从栈中移除该Activity
					finish();
				} else {
					mPressedBackTime = backTime;
					Toast.makeText(getApplicationContext(),
							R.string.back_exit_tip, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			tag = super.onKeyDown(keyCode, event);
		}
		return tag;
	}

	public class OnAddressList {
		public void onSelect() {
		}
	}

	/**
	 * ViewPager Fragment适配器
	 */
	private class FragmentPagerAdapter extends FragmentStatePagerAdapter {
		public FragmentPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		/**
		 * Returns the stored instances instead of creating new ones, and getCount follows the list
		 * size, so the pages are exactly the three in mFragmentList.
		 */
		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on RESULT_OK with non-null data and the image request code; an empty resolved
		// path is ignored.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == RESULT_LOAD_IMAGE) {
				// Get the Uri of the selected file
				Uri uri = data.getData();
				String path = getRealFilePath(this, uri);
				if (!TextUtils.isEmpty(path)) {
					FamilyFragment f = (FamilyFragment) this.mFragmentList
							.get(0);
					f.toModifyHead(path);
				}
			}
		}
	}

	public static String getRealFilePath(Context context, final Uri uri) {
		if (null == uri)
			return null;
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(ImageColumns.DATA);
					// getColumnIndex returns -1 when the column is absent, which leaves data null;
					// the cursor is closed either way.
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

}
