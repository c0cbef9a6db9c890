/*
 * Shows the photos of the album passed in the launching intent as a grid, lets the user toggle
 * each photo, and hands the chosen file paths to the add-photo screen. A tap on a cell flips the
 * item's select flag, keeps paths, ids and gl_arr in step, and then calls inite. inite updates the
 * confirm button count and resizes the bottom strip to one column per selected item. Confirming
 * checks a combined cap of 400 with HomeActivity.PHOTO_COUNT, then closes both the album list and
 * this screen.
 */
package com.pd.djn.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pd.djn.R;
import com.pd.djn.adapter.PhotoAdappter;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.djn.entity.PhotoAibum;
import com.pd.djn.entity.PhotoAibumItem;
import com.pd.djn.manager.D5ActivityManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PhotoSelectActivity extends BaseActivity {
	private GridView gv;
	private GridView gl_bottom;
	private PhotoAdappter adapter;
	private Button btn_sure;
	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayList<String> ids = new ArrayList<String>();
	private PhotoAibum aibum;
	/**
	 * Seeded from items already flagged in the passed album and moved by each toggle, while paths,
	 * ids and gl_arr start empty and record only toggles made on this screen.
	 */
	private int chooseNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum_gridview);

		findViewById(R.id.ivLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btn_sure=(Button)findViewById(R.id.btn_sure);

		// The album must be in the launching intent's extras under the key "aibum".
		aibum = (PhotoAibum) this.getIntent().getExtras().get("aibum");
		for (int i = 0; i < aibum.getBitList().size(); i++) {
			if (aibum.getBitList().get(i).isSelect()) {
				chooseNum++;
			}
		}
		gv = (GridView) findViewById(R.id.photo_gridview);
		gl_bottom=(GridView) findViewById(R.id.gl_bottom);
		adapter = new PhotoAdappter(PhotoSelectActivity.this, aibum,null);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(gvItemClickListener);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with PHOTO_COUNT 390, picking 11 gives 401 > 400, so only the toast
				// shows and nothing is handed over; picking 10 gives exactly 400 and passes.
				if(HomeActivity.PHOTO_COUNT+paths.size() > 400){
					Utils.showToast(PhotoSelectActivity.this, R.string.photo_no_more);
				}else{
					// Looked up by class name; if that screen is not registered, the selection is
					// not delivered but the screens below still close.
					AddPhotoActivity aa = (AddPhotoActivity) D5ActivityManager.getInstance().getActivity(AddPhotoActivity.class.getName());
					if (aa != null) {
						aa.setPhotoSelect(paths);
					}

					// The album list is closed too, so finishing here returns past it rather than
					// back to the list.
					PhotoAlbumActivity paa = (PhotoAlbumActivity) D5ActivityManager.getInstance().getActivity(PhotoAlbumActivity.class.getName());
					if (null != paa) {
						paa.finish();
					}
					PhotoSelectActivity.this.finish();
				}
			}
		});
		gl_bottom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			}
		});

	}

	private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Branches on the item's current flag; removals match by equals on the path string and
			// on the id turned into a string, dropping the first equal entry.
			if (aibum.getBitList().get(position).isSelect()) {
				aibum.getBitList().get(position).setSelect(false);
				paths.remove(aibum.getBitList().get(position).getPath());
				ids.remove(aibum.getBitList().get(position).getPhotoID() + "");
				gl_arr.remove(aibum.getBitList().get(position));
				chooseNum -= 1;
				inite(aibum.getBitList().get(position), aibum.getBitList().get(position).isSelect());
			} else {
				aibum.getBitList().get(position).setSelect(true);
				ids.add(aibum.getBitList().get(position).getPhotoID() + "");
				paths.add(aibum.getBitList().get(position).getPath());
				gl_arr.add(aibum.getBitList().get(position));
				chooseNum += 1;
				inite(aibum.getBitList().get(position), aibum.getBitList().get(position).isSelect());
			}
			// Redraws the grid so each cell's selection mark follows the flipped flag.
			adapter.notifyDataSetChanged();
		}

	};
	
	/**
	 * Sets the button label to the ok text plus the selected count, e.g. "(3)", reattaches
	 * gl_adapter so the strip redraws, and sizes the strip from gl_arr.
	 */
	private void inite(PhotoAibumItem pp,boolean is) {
		if (is) {
			btn_sure.setText(getResources().getString(R.string.ok) + "(" + gl_arr.size() + ")");
		}else {
			btn_sure.setText(getResources().getString(R.string.ok) + "(" + gl_arr.size() + ")");
		}
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gl_bottom.setAdapter(gl_adapter);
     
        int size=gl_arr.size(); 
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density  = dm.density; 
        // Widths are given in dp and scaled to pixels: 3 items at density 2.0 give a 660 px strip
        // with 150 px columns and 10 px spacing.
        int gridviewWidth = (int) (size * (110) * density); 
        int itemWidth = (int) (75 * density); 
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT); 
        gl_bottom.setLayoutParams(params); 
        gl_bottom.setColumnWidth(itemWidth); 
        gl_bottom.setHorizontalSpacing(10); 
        gl_bottom.setStretchMode(GridView.NO_STRETCH); 
        // One column per selected item keeps the strip a single horizontal row.
        gl_bottom.setNumColumns(size); 
	}
	LayoutInflater inflater;
	/**
	 * Selected items in tap order; gl_adapter is built over this same list, so the bottom strip
	 * shows whatever it holds when redrawn.
	 */
	ArrayList<PhotoAibumItem> gl_arr = new ArrayList<PhotoAibumItem>();
	PhotoAdappter gl_adapter = new PhotoAdappter(this, aibum,gl_arr);

	public void onResume() {
		super.onResume();
		// Pairs with the onPause call so the analytics SDK can measure time spent on this screen.
		MobclickAgent.onResume(PhotoSelectActivity.this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(PhotoSelectActivity.this);
	}

}
