package com.renmevex.renmevex.vibrentservice.logging;

/**
 * Each id is sent as clientLogTypeId. createStringer compares against DATA_USAGE's id.
 */
public enum LogType {
	/**
	 * Error log type
	 */
	ERROR(1),
	/**
	 * Activity log type
	 */
	ACTIVITY(2),
	/**
	 * DUMP file
	 */
	DUMP(3),

	DATA_USAGE(4);

	private int mId;

	private LogType(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

}
