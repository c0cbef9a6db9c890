/*
 * Shows one image full screen and lets the user either save it to the device gallery or ask the
 * server to delete it. The image source comes from the fileName extra and the photo id from the id
 * extra. Both are kept in fields that the popup menu, the save code and the delete request read
 * later. The right toolbar button opens a bottom popup whose buttons go to onItemClickListener.
 * Protocol replies arrive through onProtocolMsg and are posted to mHandler, whose case 23 shows
 * the delete result and closes screens.
 */
package com.pd.djn.ui.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.engine.AppEngine;
import com.pd.djn.manager.D5ActivityManager;
import com.pd.djn.ui.photoview.PhotoView;
import com.pd.widget.HAlertDialog;
import com.pd.djn.ui.widget.SavePhotoPopupWindow;
import com.pd.djn.util.ImageLoaderUtils;
import com.pd.util.RecodeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewActivity extends BaseActivity{
	private PhotoView mPhotoView;
	private String fileName;
	/**
	 * Photo id passed to the popup and to the delete request. It is never empty once init has run.
	 */
	private String id;
	private SavePhotoPopupWindow sPhoto;
	private View mRootView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageview);
		init();
	}
	/**
	 * Reads both extras before any view is touched, because initView and the click listeners
	 * depend on the two fields already being set.
	 */
	private void init() {
		fileName = getIntent().getStringExtra("fileName");
		id = getIntent().getStringExtra("id");
		// Without an id extra, this fixed value is what the popup and the delete request receive.
		if(TextUtils.isEmpty(id))
		 id = "123456";
		// With an empty or missing fileName, neither the views nor the image are set up. The back
		// and menu buttons then stay without listeners and mPhotoView stays null.
		if(! TextUtils.isEmpty(fileName)){
		initView();
		initData();
		}
	}
	
	private void initData() {
		// Loading is handed to ImageLoaderUtils, so the drawable that the save action reads is
		// only present after that loader has put it into the view.
		ImageLoaderUtils.displayImage(fileName, mPhotoView);
	}
	
	private void initView() {
		mRootView = this.getWindow().getDecorView();
		mPhotoView = (PhotoView)this.findViewById(R.id.iv);
		findViewById(R.id.ivLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ImageViewActivity.this.finish();
			}
		});
		final Activity activity = this;
		findViewById(R.id.ivRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on each tap and stored in sPhoto, because
				// onItemClickListener dismisses whichever popup was shown last.
				sPhoto = new SavePhotoPopupWindow(activity, onItemClickListener,id);
				sPhoto.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
			}
		});
	}
	
	/**
	 * Handles the popup's buttons. The popup is dismissed first, whatever button was pressed.
	 */
	private View.OnClickListener onItemClickListener = new View.OnClickListener() {
	public void onClick(View v) {
		sPhoto.dismiss();
		switch (v.getId()) {
		case R.id.btnSave:
		try{
			Drawable d = mPhotoView.getDrawable();
			if(d == null){
				Utils.showToast(getApplicationContext(), "d is null");
				return ;
			}
			// Only a BitmapDrawable can be saved. Any other drawable type throws
			// ClassCastException, which the catch below swallows, and nothing is saved.
			BitmapDrawable bd = (BitmapDrawable)d;
			Bitmap bm = bd.getBitmap();
			ContentResolver cr = ImageViewActivity.this.getContentResolver();
			// Writes the bitmap into the MediaStore images table with fileName plus ".jpg" as the
			// title and an empty description. The returned URL is only logged.
			String url = MediaStore.Images.Media.insertImage(cr, bm, fileName +".jpg", "");
            log.info("saved image url=" + url);
            Toast.makeText(ImageViewActivity.this, R.string.save_succ, Toast.LENGTH_SHORT).show();
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		// The btnShare button opens a confirmation dialog, and only its right button sends the
		// delete request.
		case R.id.btnShare:
			final HAlertDialog dialog = new HAlertDialog(ImageViewActivity.this);
	        dialog.setMessage(R.string.del_img);
	        dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                dialog.dismiss();
	            }
	        });
	        dialog.setRightButton(R.string.ok, new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	            	 // Sends the delete request for id and closes the dialog straight away,
	            	 // without waiting for a reply.
	            	 AppEngine.getInstance().getProtocolSendUtil().delPhoto(id);
	            	 dialog.dismiss();
	            }
	        });
	        dialog.show();
			
			
			break;

		}
	}
};

	/**
	 * Created with the activity on the main thread, so each message posted by onProtocolMsg is
	 * handled there. Any exception, including a non-numeric status in Integer.parseInt, is caught
	 * and only printed.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				int action = msg.what;
				JSONObject json = (JSONObject) msg.obj;
				switch(action){
				case 23:
					try {
						// Status "111" shows the delete_ok text, tells PhotoActivity (if the
						// activity manager still holds one) with action 2003 and a {"status":111}
						// object, and then closes this screen.
						if(json.getString("status").equals("111")){
							Utils.showToast(ImageViewActivity.this, getResources().getString(R.string.delete_ok));
							JSONObject jo = new JSONObject();
							jo.put("status", 111);
							PhotoActivity photos = (PhotoActivity) D5ActivityManager.getInstance().getActivity(PhotoActivity.class.getName());
							if(null != photos){
								photos.onProtocolMsg(2003, jo);
							}
							finish();
						}else if(json.getString("status").equals("1002")){// 1002强制下线
							Utils.showToast(ImageViewActivity.this,RecodeUtil.getStringByCode(ImageViewActivity.this,Integer.parseInt(json.getString("status")),json.getString("phone_model")));
							
							// Clearing the stored phone number and finishing this screen,
							// PhotoActivity and HomeActivity leaves LoginByCodeActivity as the
							// next screen shown.
							AppEngine.getInstance().getSetting().setPhoneNum("");
							startActivity(new Intent(ImageViewActivity.this, LoginByCodeActivity.class));
							finish();
							PhotoActivity photos = (PhotoActivity) D5ActivityManager
									.getInstance().getActivity(
											PhotoActivity.class.getName());
							if (null != photos) {
								photos.finish();
							}
							HomeActivity home = (HomeActivity) D5ActivityManager
									.getInstance().getActivity(
											HomeActivity.class.getName());
							if (null != home) {
								home.finish();
							}
						
						} else{
							// Any other status is turned into a message by RecodeUtil, with an
							// empty string as its extra argument.
							Utils.showToast(
									ImageViewActivity.this,
									RecodeUtil.getStringByCode(
											ImageViewActivity.this,
											Integer.parseInt(json
													.getString("status")),
											""));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	  @Override
      public void onResume() {
          super.onResume();
          // Each onResume is paired with onPause below so that Umeng analytics can time the page
          // session.
          MobclickAgent.onResume(this);
      }

      @Override
      public void onPause() {
          super.onPause();
          MobclickAgent.onPause(this);
      }
	@Override
	public void onProtocolMsg(int action, JSONObject json) {
		// Wraps the reply in a Message with what set to action and obj set to json. handleMessage
		// then runs on the handler's thread and not on the caller's.
		mHandler.sendMessage(mHandler.obtainMessage(action, json));
	}
}
