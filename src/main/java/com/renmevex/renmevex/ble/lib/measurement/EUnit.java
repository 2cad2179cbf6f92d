/*
 * Units for readings; getUnitName returns an uppercase label, whereas name() keeps the constants'
 * own spelling, such as mmHG.
 */
package com.renmevex.renmevex.ble.lib.measurement;

import java.io.Serializable;

public enum EUnit implements Serializable{
    mmHG("MMHG"),
    kPA("KPA"),
    KG("KG"),
    LBS("LBS");

    String mUnitName = "";

    EUnit(String unitName) {
        mUnitName = unitName;
    }
    
    public String getUnitName() {
        return mUnitName;
    }

}
