/*
 * Maps each data source constant to a fixed integer code and back: the constructor stores the code
 * in value, and getDatSourceId turns a code into its constant.
 */
package com.renmevex.renmevex.vibrentservice.util;

public enum DataSourceIds {
    SUPERTRACKER(1),
    RESTAURANT(2),
    FACTUAL(3),
    CUSTOM_FOOD(4);

    public int value;

    DataSourceIds(int v) {
        this.value = v;
    }

    public static DataSourceIds getDatSourceId(int v) {
        switch (v) {
            case 1:
                return SUPERTRACKER;
            case 2:
                return RESTAURANT;
            case 3:
                return FACTUAL;
            case 4:
                return CUSTOM_FOOD;
        }
        // Any code other than 1 to 4 falls through the switch and returns null.
        return null;
    }
}
