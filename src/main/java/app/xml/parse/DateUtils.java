/*
 * Converts between hour counts and dates, and parses the date and time strings found in XML
 * responses. A static block builds the shared SimpleDateFormat instances once. parseDate picks a
 * format from the string's shape: a trailing -0000, a length over 10, trailing non-digits, or the
 * presence of a or p. parseUtcDate first rewrites ISO-style timestamps into a GMT-suffixed form.
 */
package app.xml.parse;

import app.core.helper.TimeStringPadder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    private static DateFormat isoDateFormat;
    private static DateFormat rfc822ZoneFormat;
    private static DateFormat rfc822NoZoneFormat;
    private static DateFormat dateTimeZoneFormat;
    private static DateFormat rfc822OffsetFormat;
    private static DateFormat time24Format;
    private static DateFormat time12Format;

    static {
        initFormats();
    }

    public static Date addHours(Date dateTime, double timeInHours) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);

        // Whole hours and the fractional rest are added separately. For 1.75, floor gives 1 and
        // round(0.75*60) gives 45 minutes. For -0.5, floor gives -1 and the rest gives +30
        // minutes, so the net shift is still -30 minutes.
        double hoursForConvert = Math.floor(timeInHours);
        int hours = (int) Math.round(hoursForConvert);
        int minutes = (int) Math.round((timeInHours - hoursForConvert) * 60);

        cal.add(Calendar.HOUR, hours);
        cal.add(Calendar.MINUTE, minutes);

        return cal.getTime();
    }

    public static float hoursBetween(Date a, Date b) {
        long timeInMs = b.getTime() - a.getTime();
        // convert truncates toward zero, so 90 seconds counts as 1 minute and -90 seconds as -1.
        long minutes = TimeUnit.MINUTES.convert(timeInMs, TimeUnit.MILLISECONDS);
        if (minutes < 0) {
            // assume that we wrapped midnight.
            minutes += 24 * 60;
        }
        // From 22:00 to 01:30 on the same date is -1230 minutes; adding 1440 gives 210, which
        // returns 3.5.
        return (float) minutes / 60.0f;
    }

    public static int[] splitHoursMinutes(float duration) {
        // Hours are truncated toward zero so the fraction keeps the sign of duration. 1.99 gives 1
        // hour and 59 minutes, while 1.999 rounds to 60 minutes, which the check below turns into
        // 2 hours and 0 minutes.
        int hours = (int) (duration >= 0 ? Math.floor(duration) : Math.ceil(duration));
        int minutes = (int) roundTo((float) ((duration - hours) * 60 + 0.001), 0);
        if (minutes >= 60) {
            hours += 1;
            minutes -= 60;
        }
        return new int[] { hours, minutes };
    }

    /**
     * The static block calls this at class load; calling it again replaces every shared format
     * with a new instance.
     */
    public static void initFormats() {
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        rfc822ZoneFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss +SSSS z", Locale.US);
        rfc822NoZoneFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        dateTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
        rfc822OffsetFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        time24Format = new SimpleDateFormat("H:mm", Locale.US);
        time12Format = new SimpleDateFormat("h:mma", Locale.US);
    }

    private static boolean hasZoneOffset(String time) {
        // Strings shorter than 5 characters never count as having a zone. Otherwise the last two
        // characters decide: "+0100" ends in digits and gives false, while a string ending in
        // "GMT" gives true.
        if (time == null || time.length() < 5) {
            return false;
        }
        String check = org.apache.commons.lang3.StringUtils.right(time, 2);
        return !org.apache.commons.lang3.StringUtils.isNumeric(check);
    }

    /**
     * Returns true if this looks like "Fri, 31 Dec 1999 23:59:59 +0100", as
     * opposed to a time-only "23:59"
     */
    private static boolean hasDatePart(String date) {
        return date.length() > 10;
    }

    /**
     * Returns true if this looks like 24-hour ("20:15:00"), false if it looks like 12-hour ("2:15pm")
     */
    public static boolean isTwentyFourHour(String time) {
        String lc = time.toLowerCase();
        return !lc.contains("a") && !lc.contains("p");
    }

    /**
     * Returns true if this date uses a utc zero offset.
     */
    public static boolean isUtcZero(String date) {
        return org.apache.commons.lang3.StringUtils.right(date, 5).equals("-0000");
    }

    /**
     *  WARNING: this method is NOT thread-safe, the shared date formats must not be used
     *  from several threads at once.
     */
    public static Date parseDate(String dateStr) {
        DateFormat format = null;
        try {
            // The -0000 test runs first, so such strings skip the length tests. A length over 10
            // means a date part; otherwise the a/p test separates 12-hour from 24-hour times, so
            // "2:15pm" (length 6, contains p) uses time12Format.
            if (isUtcZero(dateStr)) {
                format = rfc822OffsetFormat;
            } else if (hasDatePart(dateStr)) {
                if (hasZoneOffset(dateStr)) {
                    format = rfc822ZoneFormat;
                } else {
                    format = rfc822NoZoneFormat;
                }
            } else if (isTwentyFourHour(dateStr)) {
                format = time24Format;
            } else {
                format = time12Format;
            }
            return format.parse(dateStr);
        } catch (ParseException ex) {
            throw new RuntimeException("Unable to parse date " + dateStr + " with format " + format);
        }
    }

    /**
     *  WARNING: this method is NOT thread-safe, the shared date formats must not be used
     *  from several threads at once.
     */
    public static Date parseUtcDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            // A 'T' after index 2 marks a date-time such as "2015-03-03T10:00:00Z". The T becomes
            // a space and the last character is dropped; replacing one character keeps the length,
            // so date.length() still fits the replaced string.
            boolean fullDayAndTime = date.indexOf('T') > 2;
            if (fullDayAndTime) {
                date = TimeStringPadder.padTimeString(date.replace("T", " ").substring(0, date.length() - 1)) + " GMT";
                return dateTimeZoneFormat.parse(date);
            } else {
                // Any other string is padded, suffixed with GMT and parsed with rfc822ZoneFormat.
                date = TimeStringPadder.padTimeString(date) + " GMT";
                return rfc822ZoneFormat.parse(date);
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     *  Example: 2015-03-03
     */
    public static Date parseIsoDate(String date) throws ParseException {
        if (date == null) {
            return null;
        }
        return isoDateFormat.parse(date);
    }

    public static float roundTo(float floatVal, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        // new BigDecimal(float) uses the float's exact binary value. 2.675f is stored slightly
        // below 2.675, so at 2 places it rounds to 2.67.
        BigDecimal bd = new BigDecimal(floatVal);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        floatVal = bd.floatValue();
        return floatVal;
    }

}
