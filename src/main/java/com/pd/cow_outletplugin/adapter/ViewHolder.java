/*
 * Caches each parent view's child views, looked up by id, in a SparseArray kept as the parent's
 * tag, so later calls skip findViewById.
 */
package com.pd.cow_outletplugin.adapter;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

	public static <T extends View> T get(View parentView, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) parentView.getTag();

		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			parentView.setTag(viewHolder);
		}

		// A missing id is looked up once, then cached.
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = parentView.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}

}
