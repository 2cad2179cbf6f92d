/*
 * Holds the UUIDs this BLE library uses to look up GATT services, characteristics and the
 * notification descriptor, grouped in nested classes by device kind. Each group has a service
 * constant (Weight names it AND_SERVICE_UUID) and a Characteristic holder. Each constant is parsed
 * when its enclosing class is first initialised, so a malformed string would fail that
 * initialisation. Most short identifiers are expanded onto the Bluetooth SIG base UUID, while the
 * RPC, Weight, WB and Nonin groups use their own 128-bit values.
 */
package com.renmevex.renmevex.ble.lib.core;

import java.util.UUID;

/**
 * BLE Profiles.
 */


public final class BleUuids {

    /**
     * This is a descriptor UUID, not a characteristic one, so it is used with descriptor lookups
     * on a characteristic rather than with service lookups.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Declared outside every service group, so the class itself does not tie it to a service.
     */
    public static final UUID METER_DATE_TIME =
            UUID.fromString("00002A08-0000-1000-8000-00805f9b34fb");

    /**
     * Being abstract, it cannot be instantiated and holds only static constants. Its service and
     * its first two characteristics share one non-SIG base that differs only in the last hex
     * digit.
     */
    public abstract static class RPC {                
        public static final UUID SERVICE_UUID =
                UUID.fromString("00000000-0000-1000-1000-000000000000");

        public static class Characteristic {
            public static final UUID RPC_OBJECT_DATA =
                    UUID.fromString("00000000-0000-1000-1000-000000000002");                         

            public static final UUID RPC_COMMAND_CONTROL =
                    UUID.fromString("00000000-0000-1000-1000-000000000001");

            /**
             * Unlike its siblings, this uses the SIG base. UUID.fromString ignores hex case, so it
             * equals Glucose.Characteristic.RACP and a lookup with either matches the same
             * characteristic.
             */
            public static final UUID RACP =
                    UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
        }
    }

    /**
     * Service and characteristic share one 128-bit base and differ only in the end of the first
     * group (4100 versus 4101).
     */
    public static class Weight {
        public static final UUID AND_SERVICE_UUID =
                UUID.fromString("23434100-1FE4-1EFF-80CB-00FF78297D8B");

        public static class Characteristic {
            public static final UUID AND_WEIGHT_MEASUREMENT =
                    UUID.fromString("23434101-1FE4-1EFF-80CB-00FF78297D8B");
        }
    }

    /**
     * Declared final, unlike the other nested groups, so it cannot be subclassed; all three of its
     * characteristics use the SIG base.
     */
    public final static class CurrentTimeService {

        public static final UUID SERVICE_UUID =
                UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");

        public static class Characteristic {
            public static final UUID CURRENT_TIME =
                    UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb");

            public static final UUID LOCAL_TIME_INFO =
                    UUID.fromString("00002A0F-0000-1000-8000-00805f9b34fb");

            public static final UUID REFERENCE_TIME_INFO =
                    UUID.fromString("00002A14-0000-1000-8000-00805f9b34fb");
        }
    }

    /**
     * Constants are named by the first-group suffix that sets them apart from the service UUID:
     * ff08 and ff02, against the service's ff01.
     */
    public static class WB {

        public static final UUID SERVICE_UUID =
                UUID.fromString("c231ff01-8d74-4fa9-a7dd-13abdfe5cbff");

        public static class Characteristic {
            public static final UUID ff08 =
                    UUID.fromString("c231ff08-8d74-4fa9-a7dd-13abdfe5cbff");
            public static final UUID ff02 =
                    UUID.fromString("c231ff02-8d74-4fa9-a7dd-13abdfe5cbff");
        }
    }

    /**
     * Service and measurement characteristic share only their third and last groups rather than
     * one common base.
     */
    public static class Nonin {

        public static final UUID SERVICE_UUID =
                UUID.fromString("46A970E0-0D5F-11E2-8B5E-0002A5D5C51B");

        public static class Characteristic {
            public static final UUID NONIN_MEASUREMENT =
                    UUID.fromString("0AAD7EA0-0D60-11E2-8E3C-0002A5D5C51B");
        }
    }

    public static class BP {
        public static final UUID SERVICE_UUID =
                UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");

        public static class Characteristic {
            public static final UUID MEASUREMENT =
                    UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
            public static final UUID INTERMEDIATE_CUFF_PRESSURE =
                    UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
            public static final UUID FEATURE =
                    UUID.fromString("00002A49-0000-1000-8000-00805f9b34fb");
        }
    }

    /**
     * All six characteristics sit under one service and differ only in the 16-bit field of the SIG
     * base.
     */
    public static class DIS {
        public static final UUID SERVICE_UUID =
                UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");

        public static class Characteristic {
            public static final UUID MANUFACTURER =
                    UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
            public static final UUID MODEL =
                    UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
            public static final UUID SERIAL_NUMBER =
                    UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
            public static final UUID FIRMWARE_REVISION =
                    UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
            public static final UUID HARDWARE_REVISION =
                    UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
            public static final UUID SOFTWARE_REVISION =
                    UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
        }
    }

    public static class Hrm {
        public static final UUID SERVICE_UUID =
                UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");

        public static class Characteristic {
            public static final UUID HRM_READING =
                    UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
            public static final UUID HRM_SENSOR_LOCATION =
                    UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");
            public static final UUID HEART_RATE_CONTROL_POINT =
                    UUID.fromString("00002A39-0000-1000-8000-00805f9b34fb");
        }
    }

    public static class Glucose {
        public static final UUID SERVICE_UUID = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");

        public static class Characteristic {
            public static final UUID GLUCOSE_MEASUREMENT = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");
            public static final UUID GLUCOSE_CONTEXT = UUID.fromString("00002A34-0000-1000-8000-00805f9b34fb");
            public static final UUID GLUCOSE_FEATURE = UUID.fromString("00002A51-0000-1000-8000-00805f9b34fb");
            public static final UUID RACP = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");
        }
    }

}
