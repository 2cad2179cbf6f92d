/*
 * Array adapter for string lists whose drop-down rows are plain TextViews; the constructor
 * inspects the list once and sets a flag that getDropDownView then reads to give every row a
 * minimum width.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropDownAdapter extends ArrayAdapter<String> {

	private List<String> mObjects;
	private Context mContext;
	private int mResourceId;
	private boolean increaseDropDownRowWidth;
	private static final int MIN_ROW_WIDTH = 250;

	public DropDownAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		mContext = context;
		mResourceId = resource;
		mObjects = objects;

		// Widen the rows when the last item looks like a numeric code
		if(mObjects != null && mObjects.size() > 1) {
			String str = mObjects.get(mObjects.size() - 1);
            Pattern p = Pattern.compile("([0-9])");
            Matcher m = p.matcher(str);
			// Only the last item is tested, and only for lists of two or more items: "12345"
			// passes as digits-only and longer than 4, "1.25" passes with a digit, a dot and
			// length 4, while "1234" fails both tests.
			if((TextUtils.isDigitsOnly(str) && str.length() > 4) || (m.find() && str.contains(".")&& str.length() > 3)){
				increaseDropDownRowWidth = true;
			}
		}
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call, and the layout's root must be a TextView for the
		// cast below to succeed.
		View row = inflater.inflate(mResourceId, null);
		TextView textView = (TextView) row;
		String item = mObjects.get(position);
		textView.setText(item);
		if(increaseDropDownRowWidth){
			row.setMinimumWidth(MIN_ROW_WIDTH);
		}
		return row;
	}
}
