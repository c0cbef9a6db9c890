/*
 * Draws VISIBLE_ITEMS rows of adapter text with the current item in the middle row, and turns
 * vertical drags into whole-row steps. Touch handling adds up the drag distance and feeds each
 * full row height as a step to setCurrentItem, which clamps or wraps the index and notifies
 * listeners only on a real change, then redraws. Until an adapter is set, nothing is drawn and
 * setCurrentItem does nothing.
 */
package com.pd.cow_outletplugin.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pd.util.MyNumericAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of numbers, the current one in the middle; dragging it up or down moves the current
 * item, and the listeners hear of each change.
 */
public class WheelView extends View {

	/**
	 * Odd so one row sits in the middle: rows -2 to 2 around the current item.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private MyNumericAdapter adapter;
	private boolean cyclic;
	private boolean drawShadows = true;
	private int currentItem;
	private float lastY;
	/**
	 * Drag distance in pixels not yet turned into steps; it is positive when the finger moved up.
	 */
	private float dragged;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(MyNumericAdapter adapter) {
		this.adapter = adapter;
		// Only redraws; currentItem stays as it was even if the new adapter has fewer items.
		invalidateWheel(true);
	}

	public MyNumericAdapter getViewAdapter() {
		return adapter;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setDrawShadows(boolean drawShadows) {
		this.drawShadows = drawShadows;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// Wraps negatives too: with 10 items, -1 gives (-1 % 10 + 10) % 10 = 9, and 12 gives
			// 2.
			index = (index % count + count) % count;
		} else {
			// With 10 items, -3 becomes 0 and 12 becomes 9.
			index = Math.max(0, Math.min(count - 1, index));
		}
		// Listeners hear only real changes, so dragging past the end of a wheel that does not wrap
		// fires no events.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void invalidateWheel(boolean clearCaches) {
		invalidate();
	}

	private float itemHeight() {
		// Before layout the height is 0, so 1 keeps the step division in onTouchEvent finite; a
		// 500 px view gives 100 px rows.
		return getHeight() > 0 ? getHeight() / (float) VISIBLE_ITEMS : 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) {
			return;
		}
		float itemHeight = itemHeight();
		paint.setTextSize(itemHeight * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		int count = adapter.getItemsCount();
		for (int row = -VISIBLE_ITEMS / 2; row <= VISIBLE_ITEMS / 2; row++) {
			int index = currentItem + row;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			// The colour follows the adapter's isCurrentItem rather than the row's position.
			boolean current = adapter.isCurrentItem(index);
			paint.setColor(current ? Color.BLACK : drawShadows ? Color.LTGRAY : Color.GRAY);
			// Row -2 takes the top slot: with 100 px rows its baseline is 75, and the current
			// item's (row 0) is 275.
			float baseline = (row + VISIBLE_ITEMS / 2) * itemHeight + itemHeight * 0.75f;
			canvas.drawText(adapter.getItemText(index), getWidth() / 2f, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// A new touch drops any distance left over from the previous drag.
			dragged = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger up makes lastY minus the new y positive, which moves to higher
			// indices.
			dragged += lastY - event.getY();
			lastY = event.getY();
			// Example: with 100 px rows, 250 px dragged gives 2 steps and leaves 50 px for the
			// next move; the int cast truncates toward zero, so both directions round alike.
			int steps = (int) (dragged / itemHeight());
			if (steps != 0) {
				dragged -= steps * itemHeight();
				setCurrentItem(currentItem + steps);
			}
			return true;
		default:
			// Release and other actions go to View's default handling.
			return super.onTouchEvent(event);
		}
	}
}
