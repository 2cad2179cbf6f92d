package com.renmevex.renmevex.ble.lib;

/**
 * Represents the various states for a Bluetooth LE Connection
 */

public enum LeStates { 
	/**
	 * Constants only; no transition order is enforced here.
	 */
	STATE_SCANNING, STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTED;
}
