package com.renmevex.renmevex.vibrentservice.entitiy;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.R;

/**
 * Enumeration of different meals.
 */
public enum MealType
{
    /**
     * Breakfast.
     */
    Breakfast(R.string.lbl_breakfast, 1, 11 * 60 * 60 * 1000 + 30 * 60 * 1000),

    /**
     * Lunch.
     */
    Lunch(R.string.lbl_lunch, 2, 16 * 60 * 60 * 1000 + 30 * 60 * 1000),

    /**
     * Snacks.
     */
    Snacks(R.string.lbl_snacks, 3, 19 * 60 * 60 * 1000),

    /**
     * Dinner.
     */
    Dinner(R.string.lbl_dinner, 4, (24 * 60 * 60 * 1000) - 1);

    /**
     * Milliseconds since midnight. Breakfast is 41,400,000 (11:30), Lunch 59,400,000 (16:30),
     * Snacks 68,400,000 (19:00), and Dinner 86,399,999, the last millisecond of the day.
     */
    private long mTime;

    private int mId;

    private int mLabel;

    private MealType(int label, int id, long time)
    {
        mLabel = label;
        mId = id;
        mTime = time;
    }

    /**
     * Method returns MealType by it's identifier.
     *
     * @param id
     * meal type identifier
     * @return meal type
     */
    public static MealType getMealTypeById(int id)
    {
        // An id outside 1 to 4 returns null. A new constant needs a matching case here.
        MealType mt = null;

        switch (id)
        {
            case 1:
                mt = Breakfast;
                break;
            case 2:
                mt = Lunch;
                break;
            case 3:
                mt = Snacks;
                break;
            case 4:
                mt = Dinner;
                break;
        }

        return mt;
    }

    /**
     * Method returns MealType by it's name.
     *
     * @param name
     * meal type name
     * @return meal type
     */
    public static MealType getMealTypeByName(String name)
    {
        // The name is compared with the current localized label, so it must be in the app's active
        // language. A null name throws NullPointerException, and no match returns null.
        return name.compareToIgnoreCase(Breakfast.getLabel()) == 0 ? Breakfast
                : (name.compareToIgnoreCase(Lunch.getLabel()) == 0 ? Lunch
                        : (name.compareToIgnoreCase(Snacks.getLabel()) == 0 ? Snacks
                                : (name.compareToIgnoreCase(Dinner.getLabel()) == 0 ? Dinner
                                        : null)));
    }

    /**
     * Method returns meal type label.
     *
     * @return meal type label
     */
    public String getLabel()
    {
        // Needs ApplicationData's application context to be available when called.
        return ApplicationData.getAppContext().getString(mLabel);
    }

    /**
     * Method returns meal type identifier.
     *
     * @return meal type id
     */
    public int getId()
    {
        return mId;
    }

    /**
     * Method returns the time when meal takes place (in milliseconds).
     *
     * @return meal time (in milliseconds)
     */
    public long getTime()
    {
        return mTime;
    }
}
