/*
 * Lets the user pick weekdays with seven check boxes and returns the choice as a boolean array.
 * The array arrives as the "weekArray" extra and fills the boxes in onCreate. On complete it is
 * updated from the boxes and sent back as the "week" extra; cancel finishes without setting a
 * result.
 */
package com.pd.cowoutletplugin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.pd.djn.R;

public class WeekChooseActivity extends BaseActivity implements
		View.OnClickListener {
	boolean[] week;
	private CheckBox[] dayChecks = new CheckBox[7];

	@Override
	public int getLayoutId() {
		return R.layout.week_choose;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.tv_complete:
			// Index i of the array always matches check box i, the order they were looked up in
			// onCreate.
			for (int i = 0; i < 7; i++) {
				week[i] = dayChecks[i].isChecked();
			}
			try {
				Intent data = new Intent();
				data.putExtra("week", week);
				setResult(RESULT_OK, data);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		week = getIntent().getBooleanArrayExtra("weekArray");
		// A missing extra starts with all seven days unchecked; a supplied array must hold at
		// least seven entries for the loop below.
		if (week == null) {
			week = new boolean[7];
		}
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_complete).setOnClickListener(this);
		// the seven day check boxes have consecutive view ids
		for (int i = 0; i < 7; i++) {
			dayChecks[i] = (CheckBox) findViewById(R.id.cbtn1 + i);
			dayChecks[i].setChecked(week[i]);
		}
	}
}
