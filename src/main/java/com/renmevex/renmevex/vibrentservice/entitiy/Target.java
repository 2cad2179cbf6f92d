/*
 * Holds one target attached to a ReadingType and a field name. It carries minimum, maximum and
 * target values in two forms, a boolean-target flag, precision, goal unit, form type, and
 * medication details such as name, strength, dose and prescriber. Both constructors set the same
 * defaults: -1 for numeric values and ids not yet set, 0 for precision and an empty reason. They
 * differ only in whether a local id is given. Setters store values as passed, except setMax and
 * setMin, which round to two decimal places.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

public class Target {
    /**
     * The plain and Metric variants of max, min and target are separate fields; nothing here
     * converts one into the other.
     */
    private long mId;
    private ReadingType mReadingType;
    private long mServerId;
    private float mMax;
    private float mMin;
    private float mPrecision;
    private float mTarget;
    private float mMaxMetric;
    private float mMinMetric;
    private float mTargetMetric;
    private boolean mBooleanTarget;
    /**
     * Medication name, strength unit, prescriber, instructions, dose, goal unit and form type have
     * no constructor default and stay null until set, unlike mReason, which starts empty.
     */
    private String mMedicationName;
    private float mMedicationStrength;
    private String mMedicationStrengthUnit;
    private String mReason;
    private String mPrescribedBy;
    private String mInstructions;
    private String mDose;
    private GoalUnit mGoalUnit;
    private FormType mType;
    private String mFieldName;
    private int mMedicationType;

    private int mMedInfoId;
    private int mSetNumber;
    /**
     * For a target with a known local id. Server id, medication info id, set number and medication
     * type all start at -1.
     */
    public Target(long id, ReadingType readingType, String fieldName){
        mMax =-1;
        mMin = -1;
        mPrecision = 0;
        mTarget = -1;
        mMaxMetric = -1;
        mMinMetric = -1;
        mTargetMetric = -1;
        mBooleanTarget = false;
        mMedicationStrength = -1;
        mMedicationType = -1;
        mReason = "";
        mId = id;
        mReadingType = readingType;
        mFieldName = fieldName;
        mServerId = -1;
        mMedInfoId = -1;
        mSetNumber = -1;
    }

    /**
     * Same defaults as the other constructor, with local id -1 for a target not yet given one.
     */
    public Target(ReadingType readingType, String fieldName){
        mMax =-1;
        mMin = -1;
        mPrecision = 0;
        mTarget = -1;
        mMaxMetric = -1;
        mMinMetric = -1;
        mTargetMetric = -1;
        mBooleanTarget = false;
        mMedicationStrength = -1;
        mMedicationType = -1;
        mReason = "";
        mId = -1;
        mReadingType = readingType;
        mFieldName = fieldName;
        mServerId = -1;
        mMedInfoId = -1;
        mSetNumber = -1;
    }

    public long getServerId(){
        return mServerId;
    }

    public boolean isBooleanTarget(){return mBooleanTarget;}

    public void setBooleanTarget(boolean b){mBooleanTarget = b;}

    public void setServerId(long serverId){
        mServerId= serverId;
    }

    public long getId(){
        return mId;
    }

    public FormType getType(){
        return mType;
    }

    public void setType(FormType type){
        mType = type;
    }

    public String getFieldName(){
        return mFieldName;
    }

    public void setFieldName(String s){
        mFieldName = s;
    }

    public float getMax() {
        return mMax;
    }

    public void setMax(float max) {
        // Rounds to the nearest hundredth: 2.456 times 100 is 245.6, Math.round gives 246, and
        // dividing gives 2.46. The -1 default survives, since -100 divides back to -1. Math.round
        // on a float returns an int, so values above about 21,474,836 clamp at Integer.MAX_VALUE
        // before the division.
        this.mMax = Math.round(max*100) * 1f/100;// chop the rest of it
    }

    public  float getMin() {
        return mMin;
    }

    public void setMin(float min) {
        // Same two-place rounding as setMax. For example, 0.125 times 100 is 12.5, which
        // Math.round takes up to 13, giving 0.13.
        this.mMin = Math.round(min*100) *1f/100; // chop the rest of it;
    }

    public  GoalUnit getGoalUnit(){
        return mGoalUnit;
    }
    public void setGoalUnit(GoalUnit goalUnit){
        mGoalUnit = goalUnit;
    }

    public ReadingType getReadingType() {
        return mReadingType;
    }

    public void setReadingType(ReadingType readingType) {
        this.mReadingType = readingType;
    }

    public float getPrecision() {
        return mPrecision;
    }

    public void setPrecision(float precision) {
        this.mPrecision = precision;
    }

    public float getTarget() {
        return mTarget;
    }

    /**
     * Unlike max and min, the target and all Metric values are stored without rounding.
     */
    public void setTarget(float target) {
        this.mTarget = target;
    }

    public float getMaxMetric() {
        return mMaxMetric;
    }

    public void setMaxMetric(float maxMetric) {
        this.mMaxMetric = maxMetric;
    }

    public float getMinMetric() {
        return mMinMetric;
    }

    public void setMinMetric(float minMetric) {
        this.mMinMetric = minMetric;
    }

    public float getTargetMetric() {
        return mTargetMetric;
    }

    public void setTargetMetric(float targetMetric) {
        this.mTargetMetric = targetMetric;
    }

    public String getMedicationName() {
        return mMedicationName;
    }

    public float getMedicationStrength() {
        return mMedicationStrength;
    }

    public String getMedicationStrengthUnit() {
        return mMedicationStrengthUnit;
    }

    public void setMedicationName(String mMedicationName) {
        this.mMedicationName = mMedicationName;
    }

    public void setMedicationStrength(float mMedicationStrength) {
        this.mMedicationStrength = mMedicationStrength;
    }

    public void setMedicationStrengthUnit(String mMedicationStrengthUnit) {
        this.mMedicationStrengthUnit = mMedicationStrengthUnit;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String mReason) {
        this.mReason = mReason;
    }

    public String getPrescribedBy() {
        return mPrescribedBy;
    }

    public void setPrescribedBy(String mPrescribedBy) {
        this.mPrescribedBy = mPrescribedBy;
    }

    public String getInstructions() {
        return mInstructions;
    }

    public void setInstructions(String mInstructions) {
        this.mInstructions = mInstructions;
    }

    public String getDose() {
        return mDose;
    }

    public void setDose(String mDose) {
        this.mDose = mDose;
    }

    public  int getMedicationType(){
        return  mMedicationType;
    }

    public  void setMedicationType(int medicationType){
        mMedicationType = medicationType;
    }


    public  int getMedInfoId(){
        return  mMedInfoId;
    }

    public  void setMedInfoId(int medInfoId){
        mMedInfoId = medInfoId;
    }

    public void setSetNumber(int n){mSetNumber = n;}
    public int getSetNumber(){return mSetNumber;}
}
