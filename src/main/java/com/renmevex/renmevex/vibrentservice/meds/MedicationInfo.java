/*
 * Holds one medication's details and turns them into and out of a single '#'-separated line.
 * serialize writes id, strength, strength unit, type, name, instructions, prescriber and reason in
 * that order. deSerialize reads the same positions back, requiring the first five and taking the
 * last three only when present. Dose and dose unit are not part of the line.
 */
package com.renmevex.renmevex.vibrentservice.meds;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

public class MedicationInfo {
	private long mId;
	private String mName;
	private String mMedType;
	private float mStrength;
	private String mStrengthUnit;
	private int mDose;
	private String mDoseUnit;
	private String mInstructions;
	private String mPrescribedBy;
	private String mReason;

	/**
	 * Instructions and prescriber are not set here, so they start as null.
	 */
	public MedicationInfo() {
		mId = -1;
		mName = "";
		mMedType = "";
		mStrength = 0;
		mStrengthUnit = "";
		mDose = 0;
		mDoseUnit = "";
		mReason = "";
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getMedType() {
		return mMedType;
	}

	public void setMedType(String type) {
		mMedType = type;
	}

	public float getStrength() {
		return mStrength;
	}

	public void setStrength(float strength) {
		mStrength = strength;
	}

	public String getStrengthUnit() {
		return mStrengthUnit;
	}

	public void setStrengthUnit(String strengthUnit) {
		mStrengthUnit = strengthUnit;
	}

	public int getDose() {
		return mDose;
	}

	public void setDose(int dose) {
		mDose = dose;
	}

	public String getDoseUnit() {
		return mDoseUnit;
	}

	public void setDoseUnit(String doseUnit) {
		mDoseUnit = doseUnit;
	}

	public String getInstructions() {
		return mInstructions;
	}

	public void setInstructions(String instructions) {
		mInstructions = instructions;
	}

	public String getPrescribedBy() {
		return mPrescribedBy;
	}

	public void setPrescribedBy(String precribedBy) {
		mPrescribedBy = precribedBy;
	}

	public String getReason() {
		return mReason;
	}

	public void setReason(String reason) {
		mReason = reason;
	}

	/**
	 * For id 7, strength 2.5, unit "mg", type "Tablet", name "Aspirin", instructions "daily",
	 * prescriber "clinic" and reason "pain", the result is
	 * "7#2.5#mg#Tablet#Aspirin#daily#clinic#pain". A '#' inside any text field would shift every
	 * later field when the line is read back.
	 */
	public String serialize() {
		String seperator = "#";
		return mId + seperator + mStrength + seperator + mStrengthUnit + seperator + mMedType + seperator + mName + seperator
				+ mInstructions + seperator + mPrescribedBy + seperator + mReason;
	}

	/**
	 * Returns a medication info object from a string produced by serialize().
	 */
	public static MedicationInfo deSerialize(String objectString) {
		MedicationInfo medicationInfo = new MedicationInfo();
		String seperator = "#";
		// split keeps trailing empty strings, so empty trailing fields are read back as empty
		// text.
		String[] variableValues = objectString.split(seperator, -1);
		// Fewer than five fields, or a non-numeric id or strength, throws out of this method,
		// since only the later reads are inside the try block.
		medicationInfo.setId(Long.parseLong(variableValues[0]));
		medicationInfo.setStrength(Float.parseFloat(variableValues[1]));
		medicationInfo.setStrengthUnit(variableValues[2]);
		medicationInfo.setMedType(variableValues[3]);
		medicationInfo.setName(variableValues[4]);

		try {
			// A line with six or seven fields sets the fields it has and then fails on the missing
			// index; the error is logged and the partly filled object is still returned.
			if (variableValues.length > 5) {
				medicationInfo.setInstructions(variableValues[5]);
				medicationInfo.setPrescribedBy(variableValues[6]);
				medicationInfo.setReason(variableValues[7]);
			}
		} catch (Exception e) {
			LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
		}

		return medicationInfo;
	}
}
