/*
 * Shows a chat-style feedback thread: creation requests the stored feedback history, and the send
 * button posts non-blank text through the protocol sender. Server replies reach onProtocolMsg,
 * which forwards them to mHandler by action number. Action 39 replaces the list with the parsed
 * history, and action 38 appends the sent text plus a fixed service answer. The fields content and
 * sendTime carry the last submitted text from the click handler to the action-38 reply.
 */
package com.pd.djn.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.communication.RestClient;
import com.pd.engine.AppEngine;
import com.pd.djn.entity.FeedbackEntity;
import com.pd.djn.manager.D5ActivityManager;
import com.pd.util.RecodeUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {
	private DisplayImageOptions options;
	private ListView listView;
	private List<FeedbackEntity> itemList = new ArrayList<FeedbackEntity>();
	private ItemAdapter itemAdapter;
	/**
	 * Set on each send and read when the action-38 reply arrives, so a second send before the
	 * first reply overwrites what the first reply will append.
	 */
	private String sendTime, content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_feedback);
		super.onCreate(savedInstanceState);
		// Used only for the user's own head image: a default head while loading, RGB_565 to use
		// two bytes per pixel, cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defult_head).delayBeforeLoading(0)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true).build();
		setTitleBarText(getString(R.string.feedback));
		final EditText etInput = (EditText) findViewById(R.id.etInput);
		findViewById(R.id.tvSend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				content = etInput.getText().toString();
				// Only spaces and newlines are stripped, so input such as "  \n " is rejected with
				// a toast while text made of tabs still passes.
				if (content.replace(" ", "").replace("\n", "").isEmpty()) {
					Utils.showToast(FeedbackActivity.this, R.string.input_null);
				} else {
					AppEngine.getInstance().getProtocolSendUtil().sendFeedback(content);
					// The time is captured at send and shown later beside the sent text once the
					// server confirms.
					SimpleDateFormat sfd = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
					sendTime = sfd.format(new Date());
					etInput.setText("");
					// 隐藏软键盘
					Utils.hideSoftKey(FeedbackActivity.this, etInput);
				}
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		itemAdapter = new ItemAdapter();
		listView.setAdapter(itemAdapter);
		// The history reply comes back as action 39.
		AppEngine.getInstance().getProtocolSendUtil().getFeedback();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onProtocolMsg(int action, JSONObject json) {
		// Posting to mHandler moves list changes and toasts onto the thread that created the
		// handler, the main thread for this activity's field initialiser.
		mHandler.sendMessage(mHandler.obtainMessage(action, json));
	}

	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is never reused, because the
			// two row layouts differ; an entry whose user is "我" gets the right-hand layout.
			FeedbackEntity item = itemList.get(position);
			if (item.getUser().equals("我")) {
				convertView = LayoutInflater.from(FeedbackActivity.this).inflate(R.layout.fb_list_item_right, parent,
						false);
				TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				// Own entries pass their time through Utils.getDateToString, while other entries
				// show the time string unchanged.
				tvTime.setText(Utils.getDateToString(item.getTime()));
				TextView tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				tvContent.setText(item.getContent());
				ImageView ivHead = (ImageView) convertView.findViewById(R.id.ivHead);
				// The head URL is the server file base plus HomeActivity.USER_HEAD; an empty value
				// falls back to the default drawable.
				if (!TextUtils.isEmpty(HomeActivity.USER_HEAD)) {
					ImageLoader.getInstance().displayImage(RestClient.getServerFileUrl() + HomeActivity.USER_HEAD,
							ivHead, options);
				} else {
					ivHead.setImageResource(R.drawable.defult_head);
				}
			} else {
				convertView = LayoutInflater.from(FeedbackActivity.this).inflate(R.layout.fb_list_item_left, parent,
						false);
				TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				tvTime.setText(item.getTime());
				TextView tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				tvContent.setText(item.getContent());
			}
			return convertView;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				int action = msg.what;
				// A missing key makes getString throw, which the catch below only prints.
				JSONObject json = (JSONObject) msg.obj;
				switch (action) {
				// reply to a sent feedback
				case 38:
					// Status "111" marks success.
					if (json.getString("status").equals("111")) {
						Utils.showToast(FeedbackActivity.this,
								FeedbackActivity.this.getResources().getString(R.string.add_family_send_ok));
						SimpleDateFormat sfd = new SimpleDateFormat("MM-dd HH:mm");
						String time = sfd.format(new Date());
						// On success the list is extended locally rather than refetched: the sent
						// entry, then a fixed service answer stamped with the current time in
						// "MM-dd HH:mm".
						FeedbackEntity fe = new FeedbackEntity();
						FeedbackEntity sent = new FeedbackEntity();
						sent.setContent(content);
						sent.setUser("我");
						sent.setTime(sendTime);
						itemList.add(sent);
						fe.setContent(FeedbackActivity.this.getResources().getString(R.string.pd_kefu_answer));
						fe.setUser(FeedbackActivity.this.getResources().getString(R.string.pd_kefu));
						fe.setTime(time);
						itemList.add(fe);
						itemAdapter.notifyDataSetChanged();
					} else if (json.getString("status").equals("1002")) {
						Utils.showToast(
								FeedbackActivity.this,
								RecodeUtil.getStringByCode(FeedbackActivity.this,
										Integer.parseInt(json.getString("status")), json.getString("phone_model")));
						AppEngine.getInstance().getSetting().setPhoneNum("");
						startActivity(new Intent(FeedbackActivity.this,
								LoginByCodeActivity.class));
						finish();
						HomeActivity home = (HomeActivity) D5ActivityManager.getInstance().getActivity(
								HomeActivity.class.getName());
						if (home != null) {
							home.finish();
						}
					} else {
						// The status is parsed as an int, so a non-numeric status throws and no
						// toast appears.
						Utils.showToast(
								FeedbackActivity.this,
								RecodeUtil.getStringByCode(FeedbackActivity.this,
										Integer.parseInt(json.getString("status")), ""));
					}
					break;
				// feedback history received
				case 39:
					if (json.getString("status").equals("111")) {
						String data = json.getString("data");
						Gson g = new Gson();

						// The data string is parsed as a list of entries whose contents replace
						// itemList in place, keeping the list object the adapter reads; a null
						// result makes addAll throw into the catch below.
						List<FeedbackEntity> list = g.fromJson(data, new TypeToken<LinkedList<FeedbackEntity>>() {
						}.getType());
						itemList.clear();
						itemList.addAll(list);
						itemAdapter.notifyDataSetChanged();
					} else if (json.getString("status").equals("1002")) {
						Utils.showToast(
								FeedbackActivity.this,
								RecodeUtil.getStringByCode(FeedbackActivity.this,
										Integer.parseInt(json.getString("status")), json.getString("phone_model")));
						AppEngine.getInstance().getSetting().setPhoneNum("");
						startActivity(new Intent(FeedbackActivity.this,
								LoginByCodeActivity.class));
						finish();
						HomeActivity home = (HomeActivity) D5ActivityManager.getInstance().getActivity(
								HomeActivity.class.getName());
						if (home != null) {
							home.finish();
						}
					} else {
						Utils.showToast(
								FeedbackActivity.this,
								RecodeUtil.getStringByCode(FeedbackActivity.this,
										Integer.parseInt(json.getString("status")), ""));
					}
					break;
				}
			} catch (Exception e) {
				// Any failure ends handling of that message and is only printed.
				e.printStackTrace();
			}
		}
	};
}
