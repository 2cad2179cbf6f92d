package com.renmevex.renmevex.vibrentservice.util;

/**
 * Util class provided to help convert measurements in the system.
 */
public class Converter {

    /**
     * 2.54 is the exact definition of the inch, so 10 inches gives 25.4 cm.
     */
    private static final float CM_PER_INCH = 2.54f;

    /**
     * 70 kg times 2.2046 is about 154.3 lbs. lbsToKgs divides by the same factor, so a round trip
     * returns the input up to float rounding.
     */
    private static final float LBS_PER_KG = 2.2046f;

    /**
     * This is ounces per millilitre. ozToMl divides by it, so 1 oz gives about 29.57 ml.
     */
    private static final float OZ_PER_ML = 0.033814f;

    /**
     * Convert cms to inches.
     * @param cms the measurement in cm
     * @return the measurement in inches
     */
    public static float cmToInches(float cms) {
        float inches = cms / CM_PER_INCH;
        return inches;
    }

    /**
     * Convert inches to cms.
     * @param inches the measurement in inches
     * @return the measurement in cm
     */
    public static float inchesToCm(float inches) {
        float cms = inches * CM_PER_INCH;
        return cms;
    }

    /**
     * Convert kilograms to pounds
     * @param kgs the measurement in kilograms
     * @return the measurement in pounds
     */
    public static float kgsToLbs(float kgs) {
        return kgs * LBS_PER_KG;
    }

    /**
     * Convert pounds to kilograms
     * @param lbs the measurement in pounds
     * @return the measurement in kilograms
     */
    public static float lbsToKgs(float lbs) {
        return lbs / LBS_PER_KG;
    }

    /**
     * Convert oz to ml
     * @param oz measurement in ounces
     * @return measurement in ml
     */
    public static float ozToMl(float oz) {
        return oz / OZ_PER_ML;
    }

    /**
     * Convert ml to oz
     * @param ml measurement in ml
     * @return measurement in oz
     */
    public static float mlToOz(float ml) {
        return ml * OZ_PER_ML;
    }

    /**
     * Convert fahrenheit to celsius
     * @param fahrenheit the measurement in fahrenheit
     * @return the measurement in celsius.
     */
    public static float fahrenheitToCelsius(float fahrenheit) {
        return (float)((fahrenheit - 32) * 5.0 / 9.0);
    }

    /**
     * Convert celsius to fahrenheit
     * @param celsius the measurement in celsius
     * @return the measurement in fahrenheit
     */
    public static float CelsiusToFahrenheit(float celsius) {
        // For example, 100 degrees Celsius gives 100 * 1.8 + 32 = 212 degrees Fahrenheit.
        return (float)((celsius * 1.8) + 32);
    }


}
