/*
 * Carries a single cuff-pressure value and its unit, tagged with the same blood-pressure meter
 * type as BloodPressureMeasurement.
 */
package com.renmevex.renmevex.ble.lib.measurement;

import com.renmevex.renmevex.ble.lib.BleDeviceType;

public class CuffPressureMeasurement extends BLEMeasurement {

    private Integer cuffPressure = null;
    private EUnit unit;

    /**
     * Unit comes first and pressure second; either may be null, and unit has no default.
     */
    public CuffPressureMeasurement(EUnit unit, Integer cPressure) {
        super(BleDeviceType.AND_BLOOD_PRESSURE_METER);
        setUnit(unit);
        setCuffPressure(cPressure);
    }

    public EUnit getUnit() {
        return unit;
    }

    public void setUnit(EUnit unit) {
        this.unit = unit;
    }

    public Integer getCuffPressure() {
        return cuffPressure;
    }

    public void setCuffPressure(Integer cuffPressure) {
        this.cuffPressure = cuffPressure;
    }

}
