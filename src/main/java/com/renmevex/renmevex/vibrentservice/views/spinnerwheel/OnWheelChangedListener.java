/*
 * Callback that receives the wheel together with its previous and new values.
 */
package com.renmevex.renmevex.vibrentservice.views.spinnerwheel;

/**
 * Wheel changing listener
 * 
 */
public interface OnWheelChangedListener {
	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
