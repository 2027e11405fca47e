package app.core.helper;

import org.apache.commons.lang3.StringUtils;

/**
 * Small text helpers for times, dates and parsed XML values.
 */
public class TimeStringPadder {

    /**
     * Left-pads a one-digit number with a zero: "5" gives "05", while "12" stays as it is.
     */
    public static String zeroPad(String value) {
        return StringUtils.leftPad(value, 2, '0');
    }

    public static String pad(String value) {
        return zeroPad(value);
    }

    /**
     * Trimmed text; null gives "".
     */
    public static String padTimeString(String value) {
        return StringUtils.trimToEmpty(value);
    }

    /**
     * Trimmed text, or null when nothing is left, so the caller can fall back to a default code.
     */
    public static String extractCurrencyCode(String value) {
        return StringUtils.trimToNull(value);
    }

    public static boolean isNotBlank(String value) {
        return StringUtils.isNotBlank(value);
    }
}
