package com.renmevex.renmevex.ble.lib;

/**
 * Represents various types of devices supported by the application
 */

public enum BleDeviceType {

	// You can add more device types as you add more supported devices
	AND_BLOOD_PRESSURE_METER, IDT_BLOOD_PRESSURE_METER, AND_WEIGHT_SCALE, IDT_WEIGHT_SCALE, FIT_BIT_WRIST_BAND;
	
}
