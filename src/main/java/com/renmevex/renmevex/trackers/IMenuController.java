/*
 * A callback for changing the host's menu to a layout id, along with a save/cancel listener.
 */
package com.renmevex.renmevex.trackers;

import com.renmevex.renmevex.vibrentservice.util.ISaveCancelFragment;

public interface IMenuController
{
	public void changeMenu(int layoutId, ISaveCancelFragment menuListener);
}
