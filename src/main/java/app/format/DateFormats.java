package app.format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text for the whole app. Dates are kept as ISO "yyyy-MM-dd" strings in the device's
 * time zone. A command's target id for a day is that date as the int yyyyMMdd, so 2015-03-05 is
 * 20150305; toDateKey and dateForWeek convert one into the other, and every producer and consumer
 * of the id goes through them. The names that callers use for the same conversion share one body.
 * Locale.US keeps the digits and the am/pm marker ASCII whatever the device locale is.
 */
public class DateFormats {

    private static final String ISO_DATE = "yyyy-MM-dd";
    private static final String DISPLAY_DATE = "EEE, dd MMM yyyy";

    /**
     * Today as an ISO date.
     */
    public static String today() {
        return formatDate(new Date());
    }

    public static String todayString() {
        return today();
    }

    public static String getDefaultFormat() {
        return today();
    }

    public static String getCurrentClientName() {
        return today();
    }

    /**
     * The ISO date of the given moment. Null in gives null out.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(ISO_DATE, Locale.US).format(date);
    }

    public static String formatSpentAt(Date date) {
        return formatDate(date);
    }

    public static String formatIsoDate(Date date) {
        return formatDate(date);
    }

    /**
     * The ISO date of a date picker's values. The month is zero-based as the picker delivers it, so
     * 2015, 2, 5 gives "2015-03-05".
     */
    public static String formatSpentAt(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /**
     * The time of day as "H:mm" (14:05) or "h:mma" lowercased (2:05pm), the two forms
     * DateUtils.parseDate reads back.
     */
    public static String formatDate(Date date, boolean twentyFourHour) {
        return new SimpleDateFormat(twentyFourHour ? "H:mm" : "h:mma", Locale.US).format(date)
                .toLowerCase(Locale.US);
    }

    public static String formatTimestamp(Date date, boolean twentyFourHour) {
        return formatDate(date, twentyFourHour);
    }

    public static String formatTime(Date date, boolean twentyFourHour) {
        return formatDate(date, twentyFourHour);
    }

    /**
     * An ISO date as display text, "2015-03-05" giving "Thu, 05 Mar 2015". Text that does not start
     * with an ISO date throws ParseException.
     */
    public static String toDisplayDate(String isoDate) throws ParseException {
        SimpleDateFormat iso = new SimpleDateFormat(ISO_DATE, Locale.US);
        return new SimpleDateFormat(DISPLAY_DATE, Locale.US).format(iso.parse(isoDate));
    }

    public static String formatDisplayDate(String isoDate) throws ParseException {
        return toDisplayDate(isoDate);
    }

    public static String toLocalizedDate(String isoDate) throws ParseException {
        return toDisplayDate(isoDate);
    }

    public static String format(String isoDate) throws ParseException {
        return toDisplayDate(isoDate);
    }

    /**
     * Same as toDisplayDate for callers that catch nothing: bad text throws an unchecked
     * RuntimeException.
     */
    public static String formatDate(String isoDate) {
        try {
            return toDisplayDate(isoDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The int key yyyyMMdd of an ISO date: "2015-03-05" gives 20150305. Only characters 0-3, 5-6
     * and 8-9 are read.
     */
    public static int toDateKey(String isoDate) {
        return Integer.parseInt(isoDate.substring(0, 4) + isoDate.substring(5, 7) + isoDate.substring(8, 10));
    }

    public static int toDateInt(String isoDate) {
        return toDateKey(isoDate);
    }

    public static int isoDateToInt(String isoDate) {
        return toDateKey(isoDate);
    }

    /**
     * The key of the given date itself; callers pass a week's first day to key the week.
     */
    public static int weekForDate(String isoDate) {
        return toDateKey(isoDate);
    }

    public static int getWeekNumber(String isoDate) {
        return toDateKey(isoDate);
    }

    /**
     * Inverse of toDateKey: 20150305 gives "2015-03-05".
     */
    public static String dateForWeek(int dateKey) {
        return String.format(Locale.US, "%04d-%02d-%02d", dateKey / 10000, dateKey / 100 % 100, dateKey % 100);
    }

    public static String toDateString(int dateKey) {
        return dateForWeek(dateKey);
    }
}
