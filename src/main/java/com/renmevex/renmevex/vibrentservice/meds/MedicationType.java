/*
 * Maps five medication forms between the numeric ids 1 to 5 and their display labels.
 */
package com.renmevex.renmevex.vibrentservice.meds;

public enum MedicationType {
	PILLS(1, "Pills"), 
	INJECTION(2, "Injection"), 
	SYRUP(3,
			"Syrup"), TABLET(4, "Tablet"), CAPSULE(5, "Capsule");

	private int mId;
	private String mLabel;

	MedicationType(int id, String label) {
		mId = id;
		mLabel = label;
	}

	/**
	 * Any id outside 1 to 5 gives null.
	 */
	public static String getMedNameById(int index) {
		String label;
		switch (index) {
		case 1:
			label = PILLS.mLabel;
			break;
		case 2:
			label = INJECTION.mLabel;
			break;
		case 3:
			label = SYRUP.mLabel;
			break;
		case 4:
			label = TABLET.mLabel;
			break;
		case 5:
			label = CAPSULE.mLabel;
			break;
		default:
			label = null;
			break;
		}
		return label;
	}

	/**
	 * Compares ignoring case, testing PILLS through CAPSULE in order, so "tablet" gives 4. An
	 * unknown name gives -1, and a null name throws NullPointerException.
	 */
	public static int getMedIdByName(String name) {
		return (name.compareToIgnoreCase(PILLS.mLabel) == 0) ? PILLS.mId : ((name.compareToIgnoreCase(INJECTION.mLabel) == 0) ? INJECTION.mId
				: ((name.compareToIgnoreCase(SYRUP.mLabel) == 0) ? SYRUP.mId : (name.compareToIgnoreCase(TABLET.mLabel) == 0) ? TABLET.mId
						:(name.compareToIgnoreCase(CAPSULE.mLabel) == 0) ? CAPSULE.mId : -1));
	}
}
