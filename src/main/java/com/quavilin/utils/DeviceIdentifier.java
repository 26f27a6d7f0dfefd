/*
 * Works out the device model once, when the class loads, by checking whether Build.MODEL,
 * Build.DEVICE or Build.PRODUCT contains known model codes, and stores the result as an int
 * constant in deviceName. Each is-flag is computed in a static field initializer. Java runs these
 * in source order before the static block. The block then folds the flags into one value through a
 * chain of assignments in which the last true flag wins.
 */
package com.quavilin.utils;

import android.os.Build;

public final class DeviceIdentifier {

    public static final class DeviceName {

        public static final int GALAXY_NOTE   = 1;

        public static final int GALAXY_TAB    = 2;

        public static final int LG3D          = 3;

        public static final int GALAXY_S2     = 4;

        public static final int GALAXY_S3     = 5;

        public static final int LG_ANY        = 6;

        public static final int GALAXY_NEXUS  = 7;

        public static final int GALAXY_S_PLUS = 8;

        public static final int OTHER         = 9;

        private static final int[] VALUES     = new int[] { GALAXY_NOTE, GALAXY_TAB, LG3D, GALAXY_S2, GALAXY_S3, LG_ANY,
                                                      GALAXY_NEXUS, GALAXY_S_PLUS, OTHER };

        protected DeviceName() {
            super();
        }

    }

    /**
     * Public and non-final, so code outside this class can overwrite the detected value after
     * class load.
     */
    public static int          deviceName;                                                                                       // default
                                                                                                                                 // DeviceName.OTHER

    private static boolean     isGalaxyNote   = Build.MODEL.contains("GT-N7000") || Build.DEVICE.contains("GT-N7000") || Build.PRODUCT.contains("GT-N7000")
                                                      || Build.MODEL.contains("GT-N7003") || Build.DEVICE.contains("GT-N7003") || Build.PRODUCT.contains("GT-N7003")
                                                      || Build.MODEL.contains("SGH-I717") || Build.DEVICE.contains("SGH-I717") || Build.PRODUCT.contains("SGH-I717");

    private static boolean     isGalaxyTab    = Build.MODEL.contains("GT-P1000") || Build.DEVICE.contains("GT-P1000") || Build.PRODUCT.contains("GT-P1000");

    /**
     * True if any of the two codes appears in any of the three build fields.
     */
    private static boolean     isGalaxyS2     = Build.MODEL.contains("GT-I9100") || Build.DEVICE.contains("GT-I9100") || Build.PRODUCT.contains("GT-I9100")
                                                      || Build.MODEL.contains("SPH-D710") || Build.DEVICE.contains("SPH-D710") || Build.PRODUCT.contains("SPH-D710");

    /**
     * True if any of eight codes appears in any of the three build fields.
     */
    private static boolean     isGalaxyS3     = Build.MODEL.contains("GT-I9300") || Build.DEVICE.contains("GT-I9300") || Build.PRODUCT.contains("GT-I9300")
                                                      || Build.MODEL.contains("SGH-T999") || Build.DEVICE.contains("SGH-T999") || Build.PRODUCT.contains("SGH-T999")
                                                      || Build.MODEL.contains("SGH-I747") || Build.DEVICE.contains("SGH-I747") || Build.PRODUCT.contains("SGH-I747")
                                                      || Build.MODEL.contains("SCH-R530") || Build.DEVICE.contains("SCH-R530") || Build.PRODUCT.contains("SCH-R530")
                                                      || Build.MODEL.contains("SCH-I535") || Build.DEVICE.contains("SCH-I535") || Build.PRODUCT.contains("SCH-I535")
                                                      || Build.MODEL.contains("SPH-L710") || Build.DEVICE.contains("SPH-L710") || Build.PRODUCT.contains("SPH-L710")
                                                      || Build.MODEL.contains("GT-I9305") || Build.DEVICE.contains("GT-I9305") || Build.PRODUCT.contains("GT-I9305")
                                                      || Build.MODEL.contains("GT-I9308") || Build.DEVICE.contains("GT-I9308") || Build.PRODUCT.contains("GT-I9308");

    /**
     * Matches the code anywhere in any field, with no requirement for an LG prefix.
     */
    private static boolean     isLg3D         = Build.MODEL.contains("P920") || Build.DEVICE.contains("P920") || Build.PRODUCT.contains("P920");

    /**
     * Unlike the other flags, this one uses a prefix test: it is true when any field starts with
     * "LG".
     */
    private static boolean     isLgAny        = Build.MODEL.startsWith("LG") || Build.DEVICE.startsWith("LG") || Build.PRODUCT.startsWith("LG");

    /**
     * The plain "Nexus" substring matches any device whose model, device or product name contains
     * it, not just the three listed codes.
     */
    private static boolean     isGalaxyNexus  = Build.MODEL.contains("GT-I9250") || Build.DEVICE.contains("GT-I9250") || Build.PRODUCT.contains("GT-I9250")
                                                      || Build.MODEL.contains("SCH-I515") || Build.DEVICE.contains("SCH-I515") || Build.PRODUCT.contains("SCH-I515")
                                                      || Build.MODEL.contains("SHW-M420S") || Build.DEVICE.contains("SHW-M420S") || Build.PRODUCT.contains("SHW-M420S")
                                                      || Build.MODEL.contains("Nexus") || Build.DEVICE.contains("Nexus") || Build.PRODUCT.contains("Nexus");

    private static boolean     isGalaxySPlus  = Build.MODEL.contains("GT-I9001") || Build.DEVICE.contains("GT-I9001") || Build.PRODUCT.contains("GT-I9001");

    static {
        // OTHER is kept only if no flag below is true.
        DeviceIdentifier.deviceName = DeviceName.OTHER;

        // Each line keeps the previous value unless its own flag is true, so later lines take
        // precedence over earlier ones.
        DeviceIdentifier.deviceName = DeviceIdentifier.isGalaxyNote ? DeviceName.GALAXY_NOTE : DeviceIdentifier.deviceName;
        DeviceIdentifier.deviceName = DeviceIdentifier.isGalaxyTab ? DeviceName.GALAXY_TAB : DeviceIdentifier.deviceName;
        DeviceIdentifier.deviceName = DeviceIdentifier.isLg3D ? DeviceName.LG3D : DeviceIdentifier.deviceName;
        // Example: a model "LG-P920" both contains "P920" and starts with "LG", so LG3D is set on
        // the line above and then replaced by LG_ANY here.
        DeviceIdentifier.deviceName = DeviceIdentifier.isLgAny ? DeviceName.LG_ANY : DeviceIdentifier.deviceName;
        DeviceIdentifier.deviceName = DeviceIdentifier.isGalaxyS2 ? DeviceName.GALAXY_S2 : DeviceIdentifier.deviceName;
        DeviceIdentifier.deviceName = DeviceIdentifier.isGalaxyS3 ? DeviceName.GALAXY_S3 : DeviceIdentifier.deviceName;
        DeviceIdentifier.deviceName = DeviceIdentifier.isGalaxySPlus ? DeviceName.GALAXY_S_PLUS : DeviceIdentifier.deviceName;
        // As the last line, any device that matches the Nexus flag ends as GALAXY_NEXUS, whatever
        // other flags are true.
        DeviceIdentifier.deviceName = DeviceIdentifier.isGalaxyNexus ? DeviceName.GALAXY_NEXUS : DeviceIdentifier.deviceName;
    }

}
