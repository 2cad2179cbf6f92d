/*
 * Tour page that only inflates its layout, with no parent, so the root view's layout params are
 * not resolved.
 */
package com.renmevex.renmevex.tour.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmevex.renmevex.R;

public class PageThreeFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_page_three, null);
	}
}
