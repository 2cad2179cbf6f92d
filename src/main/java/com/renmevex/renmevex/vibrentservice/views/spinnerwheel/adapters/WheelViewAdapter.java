/*
 * The contract a wheel uses to get item views, an empty filler view and the item count, and to
 * register DataSetObservers that are notified of data changes.
 */
package com.renmevex.renmevex.vibrentservice.views.spinnerwheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter.
 *
 */
public interface WheelViewAdapter {

	/**
	 * convertView may be a recycled view to reuse; isCurrentWheel flags the current item.
	 */
	View getItem(int index, View convertView, ViewGroup parent, boolean isCurrentWheel);

	View getEmptyItem(View convertView, ViewGroup parent);
	
	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);
	
	int getItemsCount();
}
