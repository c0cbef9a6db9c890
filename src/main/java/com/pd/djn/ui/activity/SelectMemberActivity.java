/*
 * Lists the family members stored in settings as JSON, highlights the tapped row, and on OK asks
 * the protocol layer to transfer the family to that member. Protocol replies reach onProtocolMsg
 * and are posted to mHandler, which runs them on the main thread. For action 49, status "111"
 * shows the server message, requests a fresh member list and closes the screen; any other status
 * is turned into text by RecodeUtil. The index field is shared by the click listener, the
 * adapter's highlight and the OK button.
 */
package com.pd.djn.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.communication.RestClient;
import com.pd.engine.AppEngine;
import com.pd.djn.entity.FamilyMember;
import com.pd.util.RecodeUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMemberActivity extends BaseActivity {

	private ListView mListView;
    private ItemAdapter mItemAdapter;
	private List<FamilyMember> mItemList = new ArrayList<FamilyMember>();
	private DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_select_member);
		super.onCreate(savedInstanceState);
		initView();
		init();
	}
	
	private void initView() {
		mListView = (ListView) findViewById(R.id.listView);
		findViewById(R.id.tvOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Transfers to the last tapped row. index starts at 0, so with no tap the first
				// member is used; with no member stored there is no one to hand over to.
				if (mItemList.isEmpty()) {
					return;
				}
				String mId = mItemList.get(index).getUser_id();
				
				AppEngine.getInstance().getProtocolSendUtil()
				.transferFamily(mId);
			}
		});
	}
	
	private void init() {
		// Loading placeholder is the default head; RGB_565 stores 2 bytes per pixel instead of 4;
		// images are cached in memory and on disc and drawn with 180 px rounded corners.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defult_head).delayBeforeLoading(0)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(180))
				.build();
		
		String familyData = AppEngine.getInstance().getSetting().getMember();
		// When no member data is stored the list stays empty, so the grid shows no rows and OK
		// returns early.
		if(!TextUtils.isEmpty(familyData)) {
			Gson gFamily = new Gson();
			// The stored text must be a JSON array of member objects; Gson builds a LinkedList
			// from it.
			List<FamilyMember> list = gFamily.fromJson(familyData, new TypeToken<LinkedList<FamilyMember>>() {}.getType());
			// Cleared first so a repeated init replaces the list instead of appending duplicates.
			mItemList.clear();
			mItemList.addAll(list);
		}
		
		mItemAdapter = new ItemAdapter();
		mListView.setAdapter(mItemAdapter);
		mListView.setOnItemClickListener(new MyOnItemClick());
	}
	
	/**
	 * Position of the highlighted row; starting at 0 means the first row is highlighted before any
	 * tap.
	 */
	private int index = 0;
	
	class MyOnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			index = pos;
			// Repaints every row so the highlight moves from the old row to the new one.
			mItemAdapter.notifyDataSetChanged();
		}
		
	}
	
	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			FamilyMember item = mItemList.get(position);
			
			// A new row is inflated on every call and convertView is not reused; passing parent
			// with false gives proper layout params without attaching.
			View view = LayoutInflater.from(SelectMemberActivity.this).inflate(R.layout.sm_list_item,
					parent, false);
			
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			tvName.setText(item.getNickname());
			
			ImageView ivHead = (ImageView) view.findViewById(R.id.ivHead);
			if (!TextUtils.isEmpty(item.getUser_head())) {
				// The stored head is a path appended to the server file URL.
				String imgUrl = RestClient.getServerFileUrl() + item.getUser_head();
				ImageLoader.getInstance().displayImage(imgUrl, ivHead, options);
			}else{
				ivHead.setImageResource(R.drawable.defult_head);
			}
			
			RelativeLayout rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
			if(index==position){
				rlItem.setBackgroundResource(R.drawable.default_bg);
			}else{
				rlItem.setBackgroundResource(R.drawable.trans);
			}
			
			return view;
		}
	}
	
	/**
	 * Closes the screen for the back icon; every other view id is ignored.
	 */
	public void onItemClick(View v){
		switch (v.getId()) {
		case R.id.ivLeft:
			finish();
			break;

		default:
			break;
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int action = msg.what;
			JSONObject json = (JSONObject) msg.obj;
			
			switch (action) {
			case 49:
				try {
					// "111" is the only status treated as success; for others the numeric status
					// and phone_model are passed to RecodeUtil for the toast text.
					if(!json.getString("status").equals("111")){
						Utils.showToast(SelectMemberActivity.this, RecodeUtil.getStringByCode(SelectMemberActivity.this, Integer.parseInt(json.getString("status")), json.getString("phone_model")));
					}else{
						Utils.showToast(SelectMemberActivity.this, json.getString("msg"));
						// After a successful transfer the member list is requested again so other
						// screens can pick up the change.
						AppEngine.getInstance().getProtocolSendUtil()
						.getFamilyMember();
						
						SelectMemberActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	public void onProtocolMsg(int action, JSONObject json) {
		// obtainMessage puts action in what and json in obj, which handleMessage reads back in
		// that shape.
		mHandler.sendMessage(mHandler.obtainMessage(action, json));
	}
}
