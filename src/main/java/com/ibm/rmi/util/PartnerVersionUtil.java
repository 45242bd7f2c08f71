package com.ibm.rmi.util;

/**
 * Rules that depend on the partner ORB's version. Major.minor is the IBM SDK
 * level of the partner; 0.0 is an unknown or non-IBM partner, which gets the
 * standard behaviour everywhere.
 */
public final class PartnerVersionUtil {
    private static final short UNKNOWN_MAJOR = 0;
    private static final short UNKNOWN_MINOR = 0;

    /** Below this level Java chars go out as IDL chars. */
    private static final short OLD_CHAR_MAJOR = 1;
    private static final short OLD_CHAR_MINOR = 3;

    /** The level that brought sun.util.calendar.ZoneInfo. */
    private static final short ZONEINFO_MAJOR = 1;
    private static final short ZONEINFO_MINOR = 4;

    /** The first level that reads packed objects. */
    private static final short PACKED_OBJECTS_MAJOR = 1;
    private static final short PACKED_OBJECTS_MINOR = 8;

    private PartnerVersionUtil() {
    }

    public static boolean useOldChar(short major, short minor) {
        return isIBMBelow(major, minor, OLD_CHAR_MAJOR, OLD_CHAR_MINOR);
    }

    public static boolean sendJavaCharAsIDLChar(short major, short minor) {
        return isIBMBelow(major, minor, OLD_CHAR_MAJOR, OLD_CHAR_MINOR);
    }

    public static boolean needAnOldCalendar(short major, short minor) {
        return isIBMBelow(major, minor, ZONEINFO_MAJOR, ZONEINFO_MINOR);
    }

    public static boolean isPackedObjectsSupported(short major, short minor, short extended) {
        return !isUnknown(major, minor)
            && !isIBMBelow(major, minor, PACKED_OBJECTS_MAJOR, PACKED_OBJECTS_MINOR);
    }

    private static boolean isUnknown(short major, short minor) {
        return major == UNKNOWN_MAJOR && minor == UNKNOWN_MINOR;
    }

    private static boolean isIBMBelow(short major, short minor, short levelMajor, short levelMinor) {
        return !isUnknown(major, minor)
            && (major < levelMajor || (major == levelMajor && minor < levelMinor));
    }
}
