/*
 * Uploads the chosen pictures as a chain of requests. Send starts with the first picture, and each
 * reply handled by mHandler either sends the next one or ends the chain. The count uploaded is
 * both the index of the picture in flight and the number already done. messageId carries the last
 * reply's message_id into the next request. setPhotoSelect fills chosen, which the grid's adapter
 * shares, so the grid shows the new list after the notify.
 */
package com.pd.djn.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.pd.cow_outletplugin.common.Utils;
import com.pd.djn.R;
import com.pd.djn.adapter.PhotoAdappter;
import com.pd.djn.entity.PhotoAibumItem;
import com.pd.engine.AppEngine;
import com.pd.util.RecodeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the chosen pictures with a title (action 22), one after the other; the first reply's
 * message_id joins the others to the same message of the feed.
 */
public class AddPhotoActivity extends BaseActivity {

    /**
     * Shared by reference with the adapter; it must not change while a chain runs, since uploaded
     * indexes it.
     */
    private final List<PhotoAibumItem> chosen = new ArrayList<PhotoAibumItem>();
    private PhotoAdappter adapter;
    private EditText etTitle;
    private String messageId = "";
    private int uploaded;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = (JSONObject) msg.obj;
            try {
                if (msg.what != 22) {
                    return;
                }
                // On status "111" the chain goes on. With 3 pictures, replies one and two raise
                // uploaded to 1 and 2 and send the next picture; the third raises it to 3, which
                // equals the size, so the dialog goes and the screen closes.
                if (json.getString("status").equals("111")) {
                    messageId = json.optString("message_id");
                    uploaded++;
                    if (uploaded < chosen.size()) {
                        upload();
                    } else {
                        removeLoadingdialog();
                        Utils.showToast(AddPhotoActivity.this, R.string.send_succ);
                        finish();
                    }
                } else {
                    // Any other status ends the chain where it is; a later send starts again from
                    // the first picture.
                    removeLoadingdialog();
                    Utils.showToast(AddPhotoActivity.this, RecodeUtil.getStringByCode(AddPhotoActivity.this,
                            Integer.parseInt(json.getString("status")), json.optString("phone_model")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_photo);
        super.onCreate(savedInstanceState);
        setTitleBarText(getString(R.string.upload_photo));
        etTitle = (EditText) findViewById(R.id.etTitle);
        adapter = new PhotoAdappter(this, null, chosen);
        ((GridView) findViewById(R.id.gridView)).setAdapter(adapter);
        findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddPhotoActivity.this, PhotoAlbumActivity.class));
            }
        });
        findViewById(R.id.tvSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chosen.isEmpty()) {
                    Utils.showToast(AddPhotoActivity.this, R.string.choose_photo);
                } else {
                    showLoadingDialog(AddPhotoActivity.this, R.string.upload_image_ing);
                    // Reset so a new chain starts at index 0 with no message id, even after a
                    // failed one.
                    uploaded = 0;
                    messageId = "";
                    upload();
                }
            }
        });
    }

    private void upload() {
        // Sends the picture at index uploaded as number uploaded + 1 of the total, with the title
        // as it reads now.
        AppEngine.getInstance().getProtocolSendUtil().uploadPhoto(chosen.get(uploaded).getPath(),
                etTitle.getText().toString(), messageId, uploaded + 1, chosen.size());
    }

    /** The pictures chosen in PhotoSelectActivity. */
    public void setPhotoSelect(ArrayList<String> paths) {
        chosen.clear();
        for (String path : paths) {
            chosen.add(new PhotoAibumItem(0, path));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProtocolMsg(int action, JSONObject json) {
        // Posted to the handler so the reply is read on the main thread, where the fields and
        // views are used.
        mHandler.sendMessage(mHandler.obtainMessage(action, json));
    }
}
