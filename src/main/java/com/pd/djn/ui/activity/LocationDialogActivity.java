/*
 * Pops up a dialog-style screen for a location message passed as a JSON string in the "json"
 * extra, filling in the sender's nickname, the message text and, when a cached copy exists, a
 * round head picture. After the fields are filled, it plays the default notification sound. Close
 * simply finishes the screen. Map opens ShowLocationMapActivity with the message, nickname and,
 * when present, gps, and then finishes.
 */
package com.pd.djn.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.djn.R;
import com.pd.util.D5Logger;
import com.pd.djn.common.FileManager;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.djn.util.ImageUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDialogActivity extends Activity implements View.OnClickListener{
	/**
	 * Used only to note a message that carries no gps field.
	 */
	D5Logger log = new D5Logger(getClass());
	private TextView tvTitle;
	private TextView tvContent;
	private ImageView ivHead;
	private JSONObject json;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_dialog);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvContent = (TextView)findViewById(R.id.tvContent);
		ivHead = (ImageView)findViewById(R.id.ivHead);
		findViewById(R.id.rlClose).setOnClickListener(this);
		findViewById(R.id.rlMap).setOnClickListener(this);
		// getExtras is called outside the try, so this screen must be started with extras holding
		// the "json" string.
		String data = getIntent().getExtras().getString("json");
		try {
			json = new JSONObject(data);
			setContent();
			// The sound is in the same try as parsing, so it does not play if the JSON cannot be
			// parsed. prepare runs synchronously before start.
			MediaPlayer mp = new MediaPlayer();
			mp.reset();
			mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mp.prepare();
            // The player is released once the sound has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rlClose:
			finish();
			break;
		case R.id.rlMap:
			try {
				Intent i = new Intent(this, ShowLocationMapActivity.class);
				// message and nickname are required. If either is missing, the outer catch skips
				// starting the map, but the dialog still closes below.
				i.putExtra("message", json.getString("message"));
				i.putExtra("nickname", json.getString("nickname"));
				// gps is optional: its absence is only logged, and the map screen is opened
				// without it.
				try{
					i.putExtra("gps", json.getString("gps"));
				}catch(Exception e){
					log.info("no gps value");
				}
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			break;
		}
	}
	
	private void setContent(){
		try {
			tvContent.setText(json.getString("message"));
			tvTitle.setText(json.getString("nickname"));
			String head = json.getString("head");
			// The head is looked up only in the local "head" cache folder, under the file name
			// that Utils derives from the head path. Nothing is downloaded, so an uncached head
			// leaves the layout's default image.
			File cacheFile = new File(FileManager.getPathRoot(getApplicationContext(), "head"), Utils.getNameByPath(head));
			if(cacheFile != null && cacheFile.exists()){
				// The cached file is decoded through ImageUtil with the arguments 300 and -1 and
				// then made round before it is shown.
				Bitmap bitmap = ImageUtil.tryGetBitmap(cacheFile.getAbsolutePath(), 300, -1);
				ivHead.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
