/*
 * Reports presses on a TextView's compound drawables to a subclass. The constructor takes the
 * view's four compound drawables once and records each one's position by array index (left, top,
 * right, bottom). onTouch then checks the press point against a box around each recorded drawable
 * in that order and passes the first hit to onDrawableTouch. Drawables set on the view after
 * construction are not seen.
 */
package com.renmevex.renmevex.vibrentservice.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * When an event raised when the user touches the drawable of a TextView.
 */
public abstract class DrawableOnTouchListener implements View.OnTouchListener {

	public enum DrawablePosition {

		LEFT, TOP, RIGHT, BOTTOM
	}

	/**
	 * Same indexing as getCompoundDrawables; an empty slot stays null. Both arrays stay null if
	 * the constructor returns early, and then onTouch ignores every touch.
	 */
	Drawable drawable[];
	DrawablePosition drawablePositions[];
	/**
	 * Extra pixels added to each drawable's hit box. The vertical test for side drawables halves
	 * it along with the rest of the bound.
	 */
	private int offset = 10;

	/**
	 * Constructor
	 * 
	 * @param keywordsView View containing drawable resources
	 */
	public DrawableOnTouchListener (TextView keywordsView) {
		Drawable[] drawables = (keywordsView).getCompoundDrawables();
		// Leaves both arrays null, which turns the listener into a no-op.
		if (drawables == null || drawables.length != 4) {
			return;
		}
		drawable = new Drawable[4];
		drawablePositions = new DrawablePosition[4];
		// Index 0..3 fixes the position, so a drawablePositions slot is only filled where a
		// drawable exists.
		for (int i = 0; i < drawables.length; i++) {
			if (drawables[i] != null) {
				drawable[i] = drawables[i];
				switch (i) {
					case 0:
						drawablePositions[i] = DrawablePosition.LEFT;
						break;
					case 1:
						drawablePositions[i] = DrawablePosition.TOP;
						break;
					case 2:
						drawablePositions[i] = DrawablePosition.RIGHT;
						break;
					case 3:
						drawablePositions[i] = DrawablePosition.BOTTOM;
						break;
				}
			}
			else {
				drawable[i] = null;
			}
		}
	}

	/**
	 * Abstract method fired when a drawable is touched.
	 * 
	 * @param event Drawable event
	 * @param drawablePosition Position of the drawable
	 * @return whether the touch event was consumed
	 */
	public abstract boolean onDrawableTouch (final MotionEvent event, DrawablePosition drawablePosition);

	@Override
	public boolean onTouch (View v, MotionEvent event) {
		boolean handled = false;
		// Only the initial press is tested; moves and releases fall through and return false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (drawable != null) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				if (drawable[0] != null) {
					Rect bounds = drawable[0].getBounds();
					// Example with a view 100 high, a drawable 20 high and offset 10: y must lie
					// between (100-20-10)>>1=35 and (100+20+10)>>1=65, and x between -10 and
					// width+10.
					if (x >= -offset && x <= bounds.width() + offset
							&& y >= (v.getHeight() - bounds.height() - offset) >> 1
							&& y <= (v.getHeight() + bounds.height() + offset) >> 1) {
						// Returns at the first hit, so when boxes overlap left wins over top, top
						// over right, and right over bottom.
						return onDrawableTouch(event, drawablePositions[0]);
					}
				}
				if (drawable[1] != null) {
					Rect bounds = drawable[1].getBounds();
					if (x >= (v.getWidth() - bounds.width() - offset) >> 1 && x <= (v.getWidth() + bounds.width() + offset) >> 1
							&& y >= 0 && y <= (bounds.width() + offset)) {
						return onDrawableTouch(event, drawablePositions[1]);
					}
				}
				if (drawable[2] != null) {
					Rect bounds = drawable[2].getBounds();
					if (x >= v.getWidth() - bounds.width() - offset && x <= v.getWidth() - v.getPaddingRight() + offset
							&& y >= (v.getHeight() - bounds.height() - offset) >> 1
							&& y <= (v.getHeight() + bounds.height() + offset) >> 1) {
						return onDrawableTouch(event, drawablePositions[2]);
					}
				}
				if (drawable[3] != null) {
					Rect bounds = drawable[3].getBounds();
					if (x >= (v.getWidth() - bounds.width() - offset) >> 1 && x <= (v.getWidth() + bounds.width() + offset) >> 1
							&& y <= v.getHeight() && y >= (v.getHeight() - bounds.width() - offset)) {
						// Bottom is tested last, so its result goes through handled instead of an
						// early return.
						handled = onDrawableTouch(event, drawablePositions[3]);
					}
				}
			}
		}
		// false when no recorded drawable's box contains the press.
		return handled;
	}
}
