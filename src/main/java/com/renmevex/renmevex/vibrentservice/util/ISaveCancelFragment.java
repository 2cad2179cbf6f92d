/*
 * Callbacks a fragment implements to respond to save, edit and cancel actions.
 */
package com.renmevex.renmevex.vibrentservice.util;

public interface ISaveCancelFragment {

	public void onSave ();

	public void onEdit ();

	public void onCancel ();
}
