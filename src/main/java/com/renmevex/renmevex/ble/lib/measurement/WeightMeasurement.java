/*
 * A weight reading with its unit, fixed to the AND_WEIGHT_SCALE device type.
 */
package com.renmevex.renmevex.ble.lib.measurement;

import com.renmevex.renmevex.ble.lib.BleDeviceType;

public class WeightMeasurement extends BLEMeasurement {
    /**
     * Primitive float, so it cannot be null, unlike the boxed Integers in the blood-pressure
     * classes; the constructor overwrites the 0 default.
     */
    private float weight = 0;
    private EUnit unit;

    public WeightMeasurement(float weight, EUnit unit) {
        super(BleDeviceType.AND_WEIGHT_SCALE);
        this.weight = weight;
        this.unit = unit;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public EUnit getUnit() {
        return unit;
    }

    public void setUnit(EUnit unit) {
        this.unit = unit;
    }
}
