/*
 * Draws a horizontal row of page dots, one ImageView per count, and shows the selected one with
 * the filled drawable. The dots are built once, by initializeViews in each constructor, so
 * setCount changes only the stored number and leaves existing dots in place. setIndicator moves
 * the filled image from the old index to the new one. setHorizontalCentre uses imageSize and
 * DpInPx to pad the row so that it sits centred on the screen width.
 */
package com.renmevex.renmevex.tour;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renmevex.renmevex.R;

public class TourPagerIndicator extends LinearLayout
{
	private int mCount = 0;
	private int mSelected = 0;
	private Context mContext;
	
	/**
	 * Half of 2dp in pixels, rounded first and then halved with a shift. At density 3, 2dp is 6px,
	 * so this is 3.
	 */
	public int DpInPx = 0;
	/**
	 * The empty dot's intrinsic width multiplied by DpInPx. With a 10px drawable and DpInPx 3, it
	 * is 30.
	 */
	public int imageSize = 0;
	
	public int getCount() 
	{
		return mCount;
	}
	
	public void setCount(int count) 
	{
		mCount = count;
	}

	public TourPagerIndicator(Context context) 
	{
		super(context);
		mContext = context;
		initializeViews();
	}

	public TourPagerIndicator( Context context, int count ) 
	{
		super( context );
		
		mContext = context;
		mCount = count;
		initializeViews();
	}
	
	public TourPagerIndicator( Context context, AttributeSet attrs) 
	{
		super( context, attrs );
		
		TypedArray a=context.getTheme().obtainStyledAttributes(attrs,R.styleable.TourPagerIndicator,0,0);
		try{
		      // Reads the first attribute of the styleable as the dot count, which defaults to 0
		      // so that no dots are drawn.
		      mCount = a.getInteger(0,0);
		}
		finally {
		    a.recycle();
		}
		mContext = context;
		initializeViews();
	}
	
	private void initializeViews()
	{
		setOrientation(HORIZONTAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int dpAsPixels = 
				Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
		DpInPx = dpAsPixels >> 1;
		Drawable image = getResources().getDrawable(R.drawable.pager_indicator_empty);
		imageSize = (image.getIntrinsicWidth()*DpInPx);
		Log.e("Indicator", "Indicator Image Size = "+imageSize);

		// All dots share this params object, which gives a 2dp margin on the left and on the
		// right.
		params.setMargins(dpAsPixels,0,dpAsPixels,0);
		
		for (int i = 0; i < mCount; i++)
		{
			ImageView img = new ImageView(mContext);
			img.setLayoutParams(params);

			img.setImageResource(R.drawable.pager_indicator_empty);
			addView(img);
		}

		// Marks dot mSelected, which is 0 at this point. When the count is 0 there are no
		// children, and nothing is marked.
		if (getChildCount() > 0)
		{
			((ImageView) getChildAt(mSelected)).setImageResource(R.drawable.pager_indicator_filled);
		}
	}
	
	public void setIndicator(int index)
	{
		// An index at or above mCount is ignored. getChildAt returns null for a position it does
		// not hold, and the null checks skip such a view.
		if (index < mCount && mSelected != index)
		{
			if(getChildAt(mSelected) != null)
				((ImageView) getChildAt(mSelected)).setImageResource(R.drawable.pager_indicator_empty);

			if(getChildAt(index) != null)
				((ImageView) getChildAt(index)).setImageResource(R.drawable.pager_indicator_filled);
			mSelected = index;
		}
	}
	
	public void setHorizontalCentre()
	{
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Example: width 1080, 5 dots, imageSize 20, DpInPx 1 gives (1080 - (100 + 12)) >> 1 =
		// 484px of left padding.
		int pading = (metrics.widthPixels - (getCount()*imageSize + (((getCount()+1)*(DpInPx*2)))))>>1;
		setPadding(pading,0,0,0);
	}

}
