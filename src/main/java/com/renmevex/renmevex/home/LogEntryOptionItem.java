/*
 * Holds the data behind one log entry option: a bitmap, a form name, a display title and a numeric
 * id. Each value has a plain getter and setter with no checks.
 */
package com.renmevex.renmevex.home;

import android.graphics.Bitmap;

public class LogEntryOptionItem {
    private Bitmap mLogEntryBitmap = null;
    private String mFormName = "";
    private String mFormTitle = "";
    /**
     * Stays -1 until setFormId is called.
     */
    private long mFormId = -1;

    public Bitmap getLogEntryBitmap() {
        return this.mLogEntryBitmap;
    }

    public void setLogEntryBitmap(Bitmap logEntryBitmap) {
        this.mLogEntryBitmap = logEntryBitmap;
    }

    public String getFormName() {
        return this.mFormName;
    }

    public void setFormName(String logEntryTitle) {
        this.mFormName = logEntryTitle;
    }

    public String getFormTitle() { return this.mFormTitle;}

    public void setFormTitle(String formTitle) {
        this.mFormTitle = formTitle;
    }

    public long getFormId() {
        return this.mFormId;
    }

    public void setFormId(long formId) {
        this.mFormId = formId;
    }
}
