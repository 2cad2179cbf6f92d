/*
 * Feeds hand-built characteristic values straight to BloodPressureParser and WeightParser, with no
 * Bluetooth in between, and checks each decoded field. A flags byte selects the unit and which
 * optional fields follow. Values are traced from the frame bytes below.
 */
package com.renmevex.renmevex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.measurement.BloodPressureMeasurement;
import com.renmevex.renmevex.ble.lib.measurement.EUnit;
import com.renmevex.renmevex.ble.lib.measurement.MeasurementStatus;
import com.renmevex.renmevex.ble.lib.measurement.WeightMeasurement;
import com.renmevex.renmevex.ble.lib.parsers.BloodPressureParser;
import com.renmevex.renmevex.ble.lib.parsers.WeightParser;

import org.junit.Test;

/** The measurement frames as the devices send them: flags first, then little-endian values and the optional fields in order. */
public class MeasurementParsingTest extends AppTest {

    /**
     * The cast keeps the low eight bits, so literals above 0x7F such as 0xEA become the negative
     * Java bytes the parsers receive.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static BloodPressureMeasurement bp(int... frame) {
        // Each frame gets a fresh parser.
        return new BloodPressureParser().parseBPMeasurement(bytes(frame));
    }

    @Test
    public void bloodPressureOptionalFieldsFollowTheirFlags() {
        // all optional fields: time stamp 2026-12-17 08:30:00, pulse 72, user 1, status: body movement, irregular pulse, rate too high
        BloodPressureMeasurement all = bp(0x1E, 0x7B, 0x00, 0x52, 0x00, 0x63, 0x00, 0xEA, 0x07, 12, 17, 8, 30, 0, 0x48, 0x00, 0x01, 0x0D, 0x00);
        // Flags 0x1E leave bit 0 clear, which means mmHg. Bits 1 to 4 add, in this order, the time
        // stamp (seven bytes, year little-endian), pulse, user ID and status.
        assertEquals(EUnit.mmHG, all.getUnit());
        // 0x7B is 123, 0x52 is 82, 0x63 is 99, and the pulse 0x48 is 72. The user byte 0x01
        // follows them.
        assertEquals("123/82 MAP 99 pulse 72 user 1", all.getSystolic() + "/" + all.getDiastolic() + " MAP " + all.getMAP() + " pulse " + all.getPulse() + " user " + all.getUserID());
        assertEquals(2026, all.getTimestamp().getYear());
        assertEquals(30, all.getTimestamp().getMinute());
        MeasurementStatus status = all.getMeasurementStatus();
        // Status 0x000D sets bit 0 (body movement) and bit 2 (irregular pulse), and its bits 3 to
        // 4 read 01 (rate above range).
        assertEquals(MeasurementStatus.EBodyMovementDetection.BODY_MOVEMENENT_DETECTED, status.getBodyMovementDetectionStatus());
        assertEquals(MeasurementStatus.EIrregularPulseDetection.IRREGULAR_PULSE, status.getIrregularPulseDetectionStatus());
        assertEquals(MeasurementStatus.EPulseRateRangeDetection.PULSE_RATE_EXCEEDS_UPPER_LIMIT, status.getPulseRateRangeDetectionStatus());

        // pulse only: it follows the mandatory values directly
        BloodPressureMeasurement pulseOnly = bp(0x04, 0x8C, 0x00, 0x5A, 0x00, 0x6B, 0x00, 0x41, 0x00);
        // Flags 0x04 set only the pulse bit, so 0x41 = 65 sits right after the three values.
        // Absent fields come back null.
        assertEquals(Integer.valueOf(65), pulseOnly.getPulse());
        assertNull(pulseOnly.getTimestamp());
        assertNull(pulseOnly.getMeasurementStatus());

        // no optional fields
        BloodPressureMeasurement bare = bp(0x00, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00);
        // 0x78 = 120, 0x50 = 80, 0x5D = 93, read with no flags set.
        assertEquals("120/80/93", bare.getSystolic() + "/" + bare.getDiastolic() + "/" + bare.getMAP());
        assertNull(bare.getPulse());
    }

    @Test
    public void bloodPressureValuesAreSFloatsInTheFlaggedUnit() {
        // kPa: 16.0/10.7 kPa, MAP 12.5 kPa as mantissa with exponent -1; pulse 72 with exponent 0
        BloodPressureMeasurement kpa = bp(0x05, 0xA0, 0xF0, 0x6B, 0xF0, 0x7D, 0xF0, 0x48, 0x00);
        // Flags 0x05 mean kPa plus pulse. In each SFLOAT the top nibble of the high byte is the
        // exponent, so 0xF0A0 is 160 × 10^-1 = 16.0.
        assertEquals(EUnit.kPA, kpa.getUnit());
        // 0xF06B gives 10.7 and 0xF07D gives 12.5, and the getters return 11 and 13: rounded to
        // whole numbers. In the next frame, 0xF4CE has mantissa 0x4CE = 1230, and 1230 × 0.1 =
        // 123.
        assertEquals("16/11/13 pulse 72", kpa.getSystolic() + "/" + kpa.getDiastolic() + "/" + kpa.getMAP() + " pulse " + kpa.getPulse());
        // mmHg sent with exponent -1 (1230 x 0.1)
        assertEquals(Integer.valueOf(123), bp(0x00, 0xCE, 0xF4, 0x34, 0xF3, 0xDE, 0xF3).getSystolic());
    }

    @Test
    public void weightIsInTenthsOfTheFlaggedUnit() {
        // One parser serves both frames.
        WeightParser parser = new WeightParser();
        // With flags 0x00 the weight is in kg, and 0x02D5 = 725 tenths gives 72.5.
        WeightMeasurement kg = parser.parseWeightMeasurement(bytes(0x00, 0xD5, 0x02), BleDeviceType.AND_WEIGHT_SCALE);
        assertEquals(72.5f, kg.getWeight(), 0.001f);
        assertEquals(EUnit.KG, kg.getUnit());
        // pounds, with a time stamp after the weight
        WeightMeasurement lbs = parser.parseWeightMeasurement(bytes(0x03, 0x40, 0x06, 0xEA, 0x07, 12, 17, 8, 31, 0), BleDeviceType.AND_WEIGHT_SCALE);
        // Flags 0x03 set bit 0 (pounds) and bit 1 (time stamp after the weight). 0x0640 = 1600
        // tenths gives 160.0.
        assertEquals(160.0f, lbs.getWeight(), 0.001f);
        assertEquals(EUnit.LBS, lbs.getUnit());
    }
}
