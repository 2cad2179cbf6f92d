/*
 * Numbers the food data groups with fixed ints 1 to 5. getGroupId maps an int back to its constant
 * and returns null for any other number, such as 0 or 6.
 */
package com.renmevex.renmevex.vibrentservice.util;

public enum GroupId {

	VIGNET_CROWD_DATABASE(1),
	MEAL_ITEM_LOG(2),
	RESTAURANT(3),
	SUPERTRACKER(4),
	FACTUAL(5);

	public int value;

	GroupId(int i) {
		this.value = i;
	}

	public static GroupId getGroupId (int id) {
		GroupId groupId = null;
		switch (id) {
			case 1:
				groupId = VIGNET_CROWD_DATABASE;
				break;
			case 2:
				groupId = MEAL_ITEM_LOG;
				break;
			case 3:
				groupId = RESTAURANT;
				break;
			case 4:
				groupId = SUPERTRACKER;
				break;
			case 5:
				groupId = FACTUAL;
				break;
		}
		return groupId;
	}
}
