/*
 * Names how a field's value is filled in; each constant keeps a numeric id and a string name, and
 * either one converts back to a constant.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

public enum FieldValueType
{
	LAST_ENTERED(0, "LAST_ENTERED"),
	TRACKER_MIN_GOAL(1, "TRACKER_MIN_GOAL"),
	TRACKER_MAX_GOAL(2, "TRACKER_MAX_GOAL"),
	FIXED_VALUE(3, "FIXED_VALUE"),
	NONE(4, "NONE");


	int mID;
	String mName;
	FieldValueType (int id, String name) {
		mID = id;
		mName = name;
	};
	public int getId () {
		return mID;
	}
	public String getName() {
		return mName;
	}

	/**
	 * Exact, case-sensitive match, so name must be non-null. "NONE" and unknown names fall back to
	 * LAST_ENTERED, and getTypeById does the same for id 4 and any unknown id.
	 */
	public static FieldValueType getTypeByName (String name) {
		return name.equals(LAST_ENTERED.getName()) ? LAST_ENTERED :
				name.equals(TRACKER_MIN_GOAL.getName()) ? TRACKER_MIN_GOAL :
					name.equals(TRACKER_MAX_GOAL.getName()) ? TRACKER_MAX_GOAL :
						name.equals(FIXED_VALUE.getName()) ? FIXED_VALUE :
							LAST_ENTERED;

	}

	public static FieldValueType getTypeById (int id) {
		return id == LAST_ENTERED.getId() ? LAST_ENTERED :
				id == TRACKER_MIN_GOAL.getId() ? TRACKER_MIN_GOAL :
					id == TRACKER_MAX_GOAL.getId() ? TRACKER_MAX_GOAL :
						id == FIXED_VALUE.getId() ? FIXED_VALUE :
							LAST_ENTERED;
	}
}
