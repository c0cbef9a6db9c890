/*
 * Shows the photo list read by getPhotos in a grid. onResume asks for it each time the screen
 * comes to the front, so the list is fresh after adding a photo, and a 2003 reply asks again. A 21
 * reply replaces photos, which the adapter reads directly, and updates HomeActivity.PHOTO_COUNT.
 * Replies pass through mHandler, so photos is only replaced on the main thread, where the adapter
 * reads it.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pd.cow_outletplugin.common.Utils;
import com.pd.djn.R;
import com.pd.djn.util.ImageLoaderUtils;
import com.pd.engine.AppEngine;
import com.pd.util.RecodeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The family's photo wall (action 21); a photo opens full screen, and a deleted one (2003) is
 * gone at the next read.
 */
public class PhotoActivity extends BaseActivity {

    /**
     * Starts empty so the grid has 0 items before the first reply; each element holds image and
     * id.
     */
    private JSONArray photos = new JSONArray();
    private BaseAdapter adapter;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = (JSONObject) msg.obj;
            try {
                // A 2003 reply needs no content; it only triggers a new read.
                if (msg.what == 2003) {
                    AppEngine.getInstance().getProtocolSendUtil().getPhotos();
                } else if (msg.what == 21) {
                    if (json.getString("status").equals("111")) {
                        // Replaced as a whole, not merged: with 5 photos in data, the grid shows 5
                        // and PHOTO_COUNT becomes 5.
                        photos = json.getJSONArray("data");
                        HomeActivity.PHOTO_COUNT = photos.length();
                        adapter.notifyDataSetChanged();
                    } else {
                        Utils.showToast(PhotoActivity.this, RecodeUtil.getStringByCode(PhotoActivity.this,
                                Integer.parseInt(json.getString("status")), json.optString("phone_model")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_photo);
        super.onCreate(savedInstanceState);
        setTitleBarText(getString(R.string.family_photos));
        setRightButton(R.drawable.bg_plus, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PhotoActivity.this, AddPhotoActivity.class));
            }
        });
        GridView grid = (GridView) findViewById(R.id.gridView);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.length();
            }

            @Override
            public Object getItem(int position) {
                return photos.optJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one, so only the image is set again.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(PhotoActivity.this).inflate(R.layout.photo_grid_item, parent, false);
                ImageLoaderUtils.displayImage(photos.optJSONObject(position).optString("image"),
                        (ImageView) view.findViewById(R.id.ivPhoto));
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is an index into photos as it is now; the viewer gets the image and its
                // id.
                JSONObject photo = photos.optJSONObject(position);
                Intent intent = new Intent(PhotoActivity.this, ImageViewActivity.class);
                intent.putExtra("fileName", photo.optString("image"));
                intent.putExtra("id", photo.optString("id"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first show, so this is the first read.
        AppEngine.getInstance().getProtocolSendUtil().getPhotos();
    }

    @Override
    public void onProtocolMsg(int action, JSONObject json) {
        mHandler.sendMessage(mHandler.obtainMessage(action, json));
    }
}
