/*
 * Holds four optional free-text details about a meal: where it was eaten, with whom, why, and what
 * the user was doing. There is a getter and a setter for each, and the no-argument constructor
 * leaves all four null.
 */
package com.renmevex.renmevex.vibrentservice.meal;

public class MealMoreDetails {
    String mWhere;
    String mWithWhom;
    String mReason;
    String mWhatIWasDoing;

    public MealMoreDetails(){

    }
    /**
     * Stores the values as given, with no checks, so any of them may be null.
     */
    public MealMoreDetails(String where, String withWhom, String reason, String whatIWasDoing){

        mWhere = where;
        mWithWhom = withWhom;
        mReason = reason;
        mWhatIWasDoing = whatIWasDoing;
    }

    public String getWhere() {
        return mWhere;
    }

    public void setWhere(String mWhere) {
        this.mWhere = mWhere;
    }

    public String getWithWhom() {
        return mWithWhom;
    }

    public void setWithWhom(String mWithWhom) {
        this.mWithWhom = mWithWhom;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String mReason) {
        this.mReason = mReason;
    }

    public String getWhatIWasDoing() {
        return mWhatIWasDoing;
    }

    public void setWhatIWasDoing(String mWhatIWasDoing) {
        this.mWhatIWasDoing = mWhatIWasDoing;
    }
}
