/*
 * Holds one decision result: protocol, user protocol status and current element ids plus a target
 * URL, all fixed at construction, and a program id, log type id and flag that are set later. The
 * program and log type ids stay 0 and the flag stays false until their setters run.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

public class DecisionMessage {

    private int mProgramId;
    private int mProtocolId;
    private int mUserProtocolStatusId;
    private int mCurrentElementId;
    private int mLogTypeId;
    private String mTargetURL;
    private boolean isAppFalseUrl;

    /**
     * The three ids and the URL have no setters, so they cannot change after construction.
     */
    public DecisionMessage(int protocolId, int userProtocolStatusId, int currentElementId, String targetURL) {
        this.mProtocolId = protocolId;
        this.mUserProtocolStatusId = userProtocolStatusId;
        this.mCurrentElementId = currentElementId;
        this.mTargetURL = targetURL;
    }

    public int getProtocolId() {
        return mProtocolId;
    }

    public int getUserProtocolStatusId() {
        return mUserProtocolStatusId;
    }

    public int getCurrentElementId() {
        return mCurrentElementId;
    }

    public int getProgramId() {
        return mProgramId;
    }

    public void setProgramId(int programId) {
        this.mProgramId = programId;
    }

    public String getTargetUrl() {
        return mTargetURL;
    }

    public void setLogTypeId(int id) {
        this.mLogTypeId = id;
    }

    public int getLogTypeId() {
        return mLogTypeId;
    }

    public boolean isAppFalseUrl() {
        return isAppFalseUrl;
    }

    public void setAppFalseUrl(boolean appFalseUrl) {
        isAppFalseUrl = appFalseUrl;
    }
}
