/*
 * Shows the system message list in pages, with pull-to-refresh for page 0 and load-more for the
 * page after mPage. Each request goes out through the protocol sender. Replies come back through
 * onProtocolMsg and are posted to mHandler. For action 54 with status "111", the handler parses
 * the "data" JSON into entities and calls updateData. updateData replaces the rows on page 0,
 * appends them on later pages, and ends load-more once the last page has arrived. Status "1002"
 * sends the user to code login and closes this screen and the home screen.
 */
package com.pd.djn.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.engine.AppEngine;
import com.pd.djn.entity.SysMsgEntity;
import com.pd.djn.manager.D5ActivityManager;
import com.pd.util.RecodeUtil;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/***
 * 系统消息
 * 
 * 
 */
public class SysMessageActivity extends BaseActivity {
	/**
	 * Rows shown by ItemAdapter, in the order the pages arrived.
	 */
	private List<SysMsgEntity> itemList = new ArrayList<SysMsgEntity>();
	private ItemAdapter itemAdapter;
	private TextView tvNoMessage;
	private RelativeLayout rlRefresh;
	private PtrClassicFrameLayout mPtrFrame;
	private ListView mListView;
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	/**
	 * Last page number received; it stays 0 until the first non-empty reply.
	 */
	private int mPage;
	/**
	 * Page count reported by the server; it decides when load-more stops.
	 */
	private int mTotalPage;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				int action = msg.what;
				JSONObject response = (JSONObject) msg.obj;

				switch (action) {
				// system message list response
				case 54: {
					// "111" is the only status that reaches updateData; every other status ends
					// the spinners here and shows a coded message.
					if (response.getString("status").equals("111")) {
						try {
							String data = response.getString("data");
							int total_page = response.getInt("total_page");
							int page = response.getInt("page");

							Gson gson = new Gson();
							java.lang.reflect.Type type = new TypeToken<LinkedList<SysMsgEntity>>() {
							}.getType();
							// "data" is a JSON string holding an array, read into a LinkedList of
							// SysMsgEntity.
							List<SysMsgEntity> list = gson.fromJson(data, type);
							updateData(list, total_page, page);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						removeLoadingdialog();
						mPtrFrame.refreshComplete();

						// "1002" forces a new login: the stored phone number is cleared and the
						// login screen starts. This screen and HomeActivity, if it is still open,
						// are finished so the user cannot go back.
						if (response.getString("status").equals("1002")) {
							Utils.showToast(SysMessageActivity.this, RecodeUtil
									.getStringByCode(SysMessageActivity.this,
											Integer.parseInt(response
													.getString("status")),
											response.getString("phone_model")));
							AppEngine.getInstance().getSetting().setPhoneNum("");
							startActivity(new Intent(SysMessageActivity.this,
									LoginByCodeActivity.class));
							finish();
							HomeActivity activity = (HomeActivity) D5ActivityManager
									.getInstance().getActivity(
											HomeActivity.class.getName());
							if (activity != null) {
								activity.finish();
							}
						} else {
							Utils.showToast(SysMessageActivity.this, RecodeUtil
									.getStringByCode(SysMessageActivity.this,
											Integer.parseInt(response
													.getString("status")), ""));
						}

					}

					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sys_message);
		super.onCreate(savedInstanceState);
		setTitleBarText(getString(R.string.manage_sys_message));
		tvNoMessage = (TextView) findViewById(R.id.tvNoMessage);
		rlRefresh = (RelativeLayout) findViewById(R.id.rlRefresh);
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.load_more_list_view_ptr_frame);
		mListView = (ListView) findViewById(R.id.load_more_small_image_list_view);
		mLoadMoreListViewContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);

		// Requests page 0 at once; updateData removes the loading dialog shown next when the reply
		// comes.
		AppEngine.getInstance().getProtocolSendUtil().getSysMsg(0);
		showLoadingDialog(this, R.string.loading_tip);

		itemAdapter = new ItemAdapter();
		mPage = 0;
		mTotalPage = 0;
		mListView.setAdapter(itemAdapter);
		// The refresh header stays visible for at least 1000 ms.
		mPtrFrame.setLoadingMinTime(1000);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				AppEngine.getInstance().getProtocolSendUtil().getSysMsg(0);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// A pull starts a refresh only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						mListView, header);
			}
		});

		mLoadMoreListViewContainer.useDefaultHeader();
		mLoadMoreListViewContainer
				.setLoadMoreHandler(new LoadMoreHandler() {
					@Override
					public void onLoadMore(LoadMoreContainer loadMoreContainer) {
						// After a 1000 ms delay asks for the page after mPage, read when the
						// runnable runs. For example, after page 0 it asks for page 1.
						mPtrFrame.postDelayed(new Runnable() {
							@Override
							public void run() {
								AppEngine.getInstance().getProtocolSendUtil()
										.getSysMsg(mPage + 1);
							}
						}, 1000);
					}
				});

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
	public void onProtocolMsg(int action, JSONObject response) {
		// Replies are handed to mHandler, so handleMessage and updateData run on the looper of the
		// thread that created the handler, here the thread building the activity.
		mHandler.sendMessage(mHandler.obtainMessage(action, response));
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
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SysMsgEntity item = itemList.get(position);
			// A new row view is inflated for every call; convertView is not reused.
			View v = LayoutInflater.from(SysMessageActivity.this).inflate(
					R.layout.sys_message_list_item, parent, false);
			TextView tvTime = (TextView) v.findViewById(R.id.tvTime);

			tvTime.setText(item.getTime());
			TextView tvContent = (TextView) v.findViewById(R.id.tvContent);

			// Types "1" to "4" each choose a format string filled with the nickname; any other
			// type leaves the content text as inflated.
			if (item.getType().equalsIgnoreCase("1")) {
				tvContent.setText(String.format(
						getResources().getString(R.string.sys_addmember),
						item.getNickname()));

			} else if (item.getType().equalsIgnoreCase("2")) {
				tvContent.setText(String.format(
						getResources().getString(R.string.sys_location),
						item.getNickname()));
			} else if (item.getType().equalsIgnoreCase("3")) {
				tvContent.setText(String.format(
						getResources().getString(R.string.sys_callback),
						item.getNickname()));

			} else if (item.getType().equalsIgnoreCase("4")) {
				tvContent.setText(String.format(
						getResources().getString(R.string.sys_emg),
						item.getNickname()));

			}

			return v;
		}

	}

	private void updateData(List<SysMsgEntity> list, int total_page, int page) {
		removeLoadingdialog();
		if (list != null && list.size() > 0) {
			tvNoMessage.setVisibility(View.GONE);
			rlRefresh.setVisibility(View.VISIBLE);
			mTotalPage = total_page;
			mPage = page;
			// A refresh brings page 0 again, so old rows are dropped before adding the new ones, and
			// more pages may be loaded again.
			if (mPage == 0) {
				itemList.clear();
				mPtrFrame.refreshComplete();
				// loadMoreFinish(false, true) reports a non-empty result with more pages possible;
				// the check below may overrule it.
				mLoadMoreListViewContainer.loadMoreFinish(false, true);
			} else {
				mPtrFrame.refreshComplete();
				mLoadMoreListViewContainer.loadMoreFinish(false, true);
			}
			itemList.addAll(list);
			// Pages count from 0, so with total_page 3 the reply for page 2 meets 2 >= 2 and turns
			// load-more off.
			if (mPage >= mTotalPage - 1) {
				mPtrFrame.refreshComplete();
				mLoadMoreListViewContainer.loadMoreFinish(false, false);
			}

			if (itemAdapter != null) {
				itemAdapter.notifyDataSetChanged();
			}
		} else {
			// An empty page leaves mPage and mTotalPage unchanged; an empty first page clears the
			// rows and shows the no-message text, and a later one ends load-more.
			if (page == 0) {
				tvNoMessage.setVisibility(View.VISIBLE);
				mPtrFrame.refreshComplete();
				itemList.clear();
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
			} else {
				mPtrFrame.refreshComplete();
				mLoadMoreListViewContainer.loadMoreFinish(false, false);
			}

		}

	}

}
