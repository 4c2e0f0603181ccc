package com.elrevio.other.listener;

/**
 * Told when a watched key of KeyValueChangeMgr gets a new value.
 */
public interface OnKeyValueChangeListener {
	void valueChanged(int newValue, int previousValue);
}
