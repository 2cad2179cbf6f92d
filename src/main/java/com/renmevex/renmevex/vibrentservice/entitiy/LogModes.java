/*
 * Maps log entry modes to integer ids 1 to 3 and back.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

/**
 * Enumeration represents the log entry modes.
 */
public enum LogModes
{
    AUTOMATIC(1), MANUAL(2), SYSTEM(3);

    int mId;

    private LogModes(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }

    public static LogModes getModeById(int id)
    {
        // Any id other than 1, 2 or 3, such as 0, resolves to MANUAL rather than null.
        return id == AUTOMATIC.getId() ? AUTOMATIC : (id == MANUAL.getId() ? MANUAL
                : (id == SYSTEM.getId() ? SYSTEM : MANUAL));
    }
}
