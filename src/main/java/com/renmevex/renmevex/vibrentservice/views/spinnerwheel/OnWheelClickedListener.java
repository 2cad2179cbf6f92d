package com.renmevex.renmevex.vibrentservice.views.spinnerwheel;

/**
 * Wheel clicked listener interface.
 */
public interface OnWheelClickedListener {
	
	/**
	 * itemIndex says which item was clicked on the given wheel.
	 */
	void onItemClicked(AbstractWheel wheel, int itemIndex);
}
