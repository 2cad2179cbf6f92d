/*
 * Holds one badge result for a tracker: a reading plus upper, lower and target limits, each in an
 * imperial and a metric field, along with unit, reading type, date, text and a status. Every float
 * starts at -1, which marks a value as not set. The constructors fill only the imperial reading
 * and limits, so the metric values stay -1 until their setters are called. BADGE_CALCULATION maps
 * the numeric ids 1 to 5 to calculation kinds.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

public class Badge {
    /**
     * -1 marks a value as not set, and the getters return it unchanged, so callers have to test
     * for -1 themselves.
     */
    private float mReadingImperial = -1;
    private float mReadingMetric = -1;
    private float mUpperLimit = -1;
    private float mUpperLimitMetric = -1;
    private float mLowerLimit = -1;
    private float mLowerLimitMetric = -1;
    private float mTarget = -1;
    private float mTargetMetric = -1;
    private float mPrecision = -1;
    private String mText = "";
    private String mTitle = "";
    private GoalUnit mGoalUnit;
    private ReadingType mReadingType;
    /**
     * Stays 0 when one of the first two constructors is used.
     */
    private long mDate;
    /**
     * No setter exists, so the tracker given to a constructor stays fixed for the badge's life.
     */
    private Tracker mTracker;
    /**
     * Starts null, not UNKNOWN, until setStatus is called.
     */
    private Status mStatus;


    /**
     * Leaves the limits, target and precision at -1 and the date at 0.
     */
    public Badge(Tracker tracker, float reading) {
        mTracker = tracker;
        mReadingImperial = reading;
    }

    public Badge(Tracker tracker, float reading, float uppLimit, float lowLimit) {
        mTracker = tracker;
        mReadingImperial = reading;
        mUpperLimit = uppLimit;
        mLowerLimit = lowLimit;
    }

    public Badge(Tracker tracker, float reading, float uppLimit, float lowLimit, long date) {
        mTracker = tracker;
        mReadingImperial = reading;
        mUpperLimit = uppLimit;
        mLowerLimit = lowLimit;
        mDate = date;
    }

    public Tracker getTracker() {
        return mTracker;
    }

    public float getReadingImperial() {
        return mReadingImperial;
    }

    public void setReadingImperial(float reading) {
        mReadingImperial = reading;
    }

    public float getReadingMetric() {
        return mReadingMetric;
    }

    public void setReadingMetric(float reading) {
        mReadingMetric = reading;
    }

    public float getUpperLimit() {
        return mUpperLimit;
    }

    public void setUpperLimit(float upperLimit) {
        mUpperLimit = upperLimit;
    }

    public float getLowerLimit() {
        return mLowerLimit;
    }

    public void setLowerLimit(float lowerLimit) {
        mLowerLimit = lowerLimit;
    }

    public float getPrecision() {
        return mPrecision;
    }

    public void setPrecision(float precision) {
        mPrecision = precision;
    }

    public GoalUnit getGoalUnit() {
        return mGoalUnit;
    }

    public void setGoalUnit(GoalUnit goalUnit) {
        mGoalUnit = goalUnit;
    }

    public ReadingType getReadingType() {
        return mReadingType;
    }

    public void setReadingType(ReadingType readingType) {
        mReadingType = readingType;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public float getTarget() {
        return mTarget;
    }

    public void setTarget(float target) {
        this.mTarget = target;
    }

    public float getTargetMetric() {
        return mTargetMetric;
    }

    public void setTargetMetric(float targetMetric) {
        this.mTargetMetric = targetMetric;
    }

    public float getUpperLimitMetric() {
        return mUpperLimitMetric;
    }

    public void setUpperLimitMetric(float upperLimitMetric) {
        this.mUpperLimitMetric = upperLimitMetric;
    }

    public float getLowerLimitMetric() {
        return mLowerLimitMetric;
    }

    public void setLowerLimitMetric(float lowerLimitMetric) {
        this.mLowerLimitMetric = lowerLimitMetric;
    }

    public enum Status {
        PASSED, FAILED, ATTEMPTED, UNKNOWN
    }

    /**
     * Each id has to stay in step with getBadgeLogicById: for every constant c,
     * getBadgeLogicById(c.getId()) returns c.
     */
    public enum BADGE_CALCULATION {
        CUMULATIVE(1), OLDEST(2), MOST_RECENT(3), AVERAGE(4), COUNT(5);

        private int mId;

        BADGE_CALCULATION(int id) {
            this.mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Returns null for any id outside 1 to 5, for example 0 or 6, so check the result for null
         * before switching on it.
         */
        public static BADGE_CALCULATION getBadgeLogicById(int id) {
            switch (id) {
                case 1:
                    return CUMULATIVE;
                case 2:
                    return OLDEST;
                case 3:
                    return MOST_RECENT;
                case 4:
                    return AVERAGE;
                case 5:
                    return COUNT;
                default:
                    return null;
            }
        }
    }
}
