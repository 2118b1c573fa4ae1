package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Helpers shared by the screens: date and time patterns, device display names, meter message
 * values and number formatting.
 */
public class Utility {

    public static final String APP_DATE_FORMAT = "dd-MMM-yyyy";
    public static final String APP_TIME_FORMAT = "HH:mm:ss";

    /** Bluetooth name prefix of the meter, as DiscoverActivity filters it. */
    private static final String DEVICE_PREFIX = "ZennolixTM_";
    /** Display name prefix, as LeDeviceListAdapter tests it for the device icon. */
    private static final String DISPLAY_PREFIX = "DiaspectTM_";

    /**
     * "ZennolixTM_01" (any case) becomes "DiaspectTM_01"; any other name comes back unchanged.
     */
    public static String renameDevice(String name) {
        if (name != null && name.toUpperCase(Locale.ROOT).startsWith(DEVICE_PREFIX.toUpperCase(Locale.ROOT))) {
            return DISPLAY_PREFIX + name.substring(DEVICE_PREFIX.length());
        }
        return name;
    }

    /**
     * The hexadecimal digits of a meter message: "Hb0091" gives "0091".
     */
    public static String extractValue(String message) {
        int start = message.indexOf(MainDisplayFragment.HB_PREFIX);
        return (start < 0 ? message : message.substring(start + MainDisplayFragment.HB_PREFIX.length())).trim();
    }

    /**
     * The whole number that a setting's text holds (" 7 " gives 7), or 0 when it holds none, such
     * as "1.5", "abc" or a number past the int range.
     */
    public static int intValue(Object text) {
        try {
            return Integer.parseInt(text.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String valueFormat(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    public static String exceptionStacktraceToString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
