/*
 * Collects a post's text and an optional file, then sends them through the protocol sender's
 * addDynamic. The reply arrives through onProtocolMsg and is posted to a Handler created with the
 * screen, so the toast and finish run on the main thread. A picked file is copied into the upload
 * folder, and the copy's path and picker code are kept for sending, so picking again replaces the
 * earlier file.
 */
package com.pd.djn.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pd.cow_outletplugin.common.Utils;
import com.pd.djn.R;
import com.pd.djn.util.D5FileUtil;
import com.pd.engine.AppEngine;
import com.pd.util.RecodeUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new post for the family's feed: a text and at most one picture, recording or video (action
 * 25; the file goes as 2000 image, 2001 audio, 2002 video).
 */
public class AddDynamicActivity extends BaseActivity implements View.OnClickListener {

    private EditText etContent;
    private TextView tvFile;
    private String filePath;
    private int fileType;
    /**
     * Picker code of the last button clicked; onActivityResult uses the requestCode it gets back
     * instead.
     */
    private int requested;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = (JSONObject) msg.obj;
            try {
                // Only the post reply, action 25, is handled; replies to other actions are
                // ignored.
                if (msg.what != 25) {
                    return;
                }
                // Status "111" counts as sent: the screen shows a toast and closes.
                if (json.getString("status").equals("111")) {
                    Utils.showToast(AddDynamicActivity.this, R.string.send_succ);
                    finish();
                } else {
                    // Any other status, such as 9999 from ErrorHandler when the request failed, is
                    // turned into a message by RecodeUtil with phone_model as extra.
                    Utils.showToast(AddDynamicActivity.this, RecodeUtil.getStringByCode(AddDynamicActivity.this,
                            Integer.parseInt(json.getString("status")), json.optString("phone_model")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_dynamic);
        super.onCreate(savedInstanceState);
        setTitleBarText(getString(R.string.add_dynamic));
        etContent = (EditText) findViewById(R.id.etContent);
        tvFile = (TextView) findViewById(R.id.tvFile);
        findViewById(R.id.btnImage).setOnClickListener(this);
        findViewById(R.id.btnAudio).setOnClickListener(this);
        findViewById(R.id.btnVideo).setOnClickListener(this);
        findViewById(R.id.tvSend).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvSend) {
            String content = etContent.getText().toString();
            // A post needs text other than spaces, or a picked file; with neither, a warning shows
            // and nothing is sent.
            if (content.trim().isEmpty() && filePath == null) {
                Utils.showToast(this, R.string.input_null);
            } else {
                // Size in bytes of the copy; 0 without a file, and it fits the int cast only below
                // 2 GiB.
                long size = filePath == null ? 0 : new File(filePath).length();
                AppEngine.getInstance().getProtocolSendUtil().addDynamic(content, "", filePath, fileType, (int) size);
            }
            return;
        }
        // The button picks the code: image 2000, audio 2001, anything else (the video button)
        // 2002; the same code later names the file type sent.
        requested = id == R.id.btnImage ? 2000 : id == R.id.btnAudio ? 2001 : 2002;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        // MIME filter for the picker, matching the code.
        pick.setType(requested == 2000 ? "image/*" : requested == 2001 ? "audio/*" : "video/*");
        startActivityForResult(pick, requested);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves any earlier file in place.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // The content URI is turned into a file path through HomeActivity; an empty path keeps
        // nothing.
        String path = HomeActivity.getRealFilePath(this, data.getData());
        if (!TextUtils.isEmpty(path) && D5FileUtil.copyFileAndRename(path, Utils.getNameByPath(path))) {
            // The kept path is the copy's, in the upload folder under the original name: a picked
            // .../DCIM/a.jpg becomes a.jpg in that folder.
            filePath = new File(D5FileUtil.getUploadDir(), Utils.getNameByPath(path)).getPath();
            // requestCode comes from the picker that answered, so the type always matches the file
            // kept.
            fileType = requestCode;
            tvFile.setText(Utils.getNameByPath(path));
        }
    }

    @Override
    public void onProtocolMsg(int action, JSONObject json) {
        // obtainMessage puts the action in what and the JSON in obj, which handleMessage reads
        // back.
        mHandler.sendMessage(mHandler.obtainMessage(action, json));
    }
}
