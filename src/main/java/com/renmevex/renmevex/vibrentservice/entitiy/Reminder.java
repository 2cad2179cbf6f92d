/*
 * Holds one reminder's state in memory: text, recurrence rule, status, delivery modes, type, and
 * the local, server, target and tracker ids it is tied to. Both constructors fill the same
 * defaults, with -1 marking an id not yet assigned, and the setters overwrite fields without
 * checks. The mode list drives derived answers. setModes turns the notification flag on when a
 * LOCAL mode is present, canShowChecklist looks for a CHECKLIST mode, and getBinaryReminderMode
 * packs the mode ids into one integer.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import com.google.ical.values.RRule;
import com.renmevex.renmevex.vibrentservice.TrackerService;

import java.util.ArrayList;

public class Reminder {


    /**
     * Start time, display time, snooze flag, tracker id and reminder type are set by neither
     * constructor, so they stay 0, false or null until their setters run.
     */
    private long mStartTime;
    private long mDisplayTime;
    private long mId;
    private String mText;
    private RRule mRRule;
    private Status mStatus;
    private long mTargetId;
    private ArrayList<TrackerService.ReminderMode> mReminderModes;
    private TrackerService.ReminderType mReminderType;
    private boolean mSnoozed;
    private long mServerId;
    private String mFormName;
    private long mTrackerId;
    private boolean isActive;
    private long mReminderOffset;
    private boolean isNotification;


    /**
     * For a reminder that already has a local id. Target and server ids start at -1, and the
     * reminder starts active, not a notification, with zero offset and an empty mode list.
     */
    public Reminder(long id, String text, RRule RRule, Status status){

        mFormName ="";
        mReminderModes = new ArrayList<>();
        mId = id;
        mText = text;
        mRRule = RRule;
        mStatus = status;
        mTargetId = -1;
        mServerId = -1;
        this.isActive = true;
        this.isNotification = false;
        mReminderOffset = 0;
    }

    /**
     * Same defaults as the other constructor, but with local id -1 for a reminder not yet given
     * one.
     */
    public Reminder(String text, Status status, RRule RRule){
        mFormName ="";
        mReminderModes = new ArrayList<>();
        mText = text;
        mStatus = status;
        mRRule = RRule;
        mId = -1;
        mTargetId = -1;
        mServerId = -1;
        this.isActive = true;
        this.isNotification = false;
        mReminderOffset = 0;
    }

    public long getId(){
        return mId;
    }

    public String getText()
    {
        return mText;
    }
    public void setText(String text){
        mText = text;
    }

    public long getDisplayTime()
    {
        return mDisplayTime;
    }

    public void setDisplayTime(long displayTime)
    {
        mDisplayTime = displayTime;
    }

    public Status getStatus(){
        return mStatus;
    }
    public void setStatus(Status status){
        mStatus = status;
    }

    public void setFormName(String formName){
        mFormName = formName;
    }

    public String getFormName(){
        return mFormName;
    }

    public RRule getRRule(){
        return mRRule;
    }
    public void setRRule(RRule rrule){
        mRRule = rrule;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;

    }

    public long getTargetId() {
        return  mTargetId;
    }

    public void setTargetId(long targetId){
        mTargetId = targetId;
    }

    /**
     * Returns the live list, so adding modes through it does not update the notification flag the
     * way setModes does.
     */
    public ArrayList<TrackerService.ReminderMode> getModes()
    {
        return mReminderModes;
    }

    /**
     * Concatenates each mode's decimal id in list order and parses the result. Modes with ids 1
     * and 3 give 13, ids 3 and 1 give 31, and an empty list gives 0. A string beyond int range,
     * such as eleven digits, makes parseInt throw NumberFormatException.
     */
    public int getBinaryReminderMode(){
        StringBuilder stringBuilder = new StringBuilder();
        // appending each value into the stringBuilder.
        for (TrackerService.ReminderMode reminderMode : mReminderModes) {
            stringBuilder.append(reminderMode.getId());
        }
        if(stringBuilder.length() <= 0) {
            stringBuilder.append("0");
        }
        return  Integer.parseInt(stringBuilder.toString());

    }

    /**
     * Keeps the passed list itself rather than a copy, then derives the notification flag from it.
     */
    public void setModes(ArrayList<TrackerService.ReminderMode> reminderModes){
        mReminderModes = reminderModes;
        setNotificationFromModes();
    }

    public void setId(long id){
        mId= id;
    }

    public TrackerService.ReminderType getReminderType() {
        return mReminderType;
    }

    public void setReminderType(TrackerService.ReminderType reminderType) {
        mReminderType = reminderType;
    }

    public boolean isSnoozed() {
        return mSnoozed;
    }

    public void setSnoozed(boolean snoozed) {
        mSnoozed = snoozed;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long serverId) {
        mServerId = serverId;
    }

    public void setTrackerId(long trackerId){
        mTrackerId = trackerId;
    }

    public long getTrackerId(){
        return  mTrackerId;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isNotification() {
        return isNotification;
    }

    public void setNotification(boolean notification) {
        isNotification = notification;
    }

    public void setRminderOffset(long reminderOffset){
        mReminderOffset =reminderOffset;
    }

    public long getReminderOffset(){
        return  mReminderOffset;
    }

    /**
     * Only ever sets the flag to true, when a mode's id equals LOCAL's; with no LOCAL mode the
     * flag keeps whatever value it had.
     */
    private void setNotificationFromModes(){
        for (TrackerService.ReminderMode rm : mReminderModes){
            if (rm.getId() == TrackerService.ReminderMode.LOCAL.getId()){
                setNotification(true);
                break;
            }
        }
    }

    /**
     * True as soon as any mode's id equals CHECKLIST's id; an empty list gives false.
     */
    public boolean canShowChecklist(){
        boolean canShow = false;
        for (TrackerService.ReminderMode rm : mReminderModes){
            if (rm.getId() == TrackerService.ReminderMode.CHECKLIST.getId()){
                canShow = true;
                break;
            }
        }
        return canShow;
    }
}
