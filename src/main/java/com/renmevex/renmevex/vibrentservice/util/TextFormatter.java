/*
 * Formats a float for display, optionally rounding it to one decimal, and drops a trailing ".0".
 */
package com.renmevex.renmevex.vibrentservice.util;

import java.text.DecimalFormat;

public class TextFormatter {
    public static String prettifyNumber(float value, boolean truncate) {
        String stringValue;

        if(truncate) {
            DecimalFormat number = new DecimalFormat("#.#");

            stringValue = number.format(value);
        } else {
            stringValue = String.valueOf(value);
        }

        // Strips ".0", so 3.0 shows as "3"; with truncate set, 3.04 already formats to "3" through
        // "#.#".
        if ((stringValue.length() > 2) && stringValue.substring(stringValue.length() - 2).equals(".0")) {
            stringValue = stringValue.substring(0, stringValue.length() - 2);
        }

        return stringValue;
    }
}
