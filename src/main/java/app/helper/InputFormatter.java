/*
 * Formats and parses numbers, hour values and timestamps according to an account's settings,
 * falling back to built-in defaults when there is no account. The constructor fixes the decimal
 * and grouping symbols, the 12h/24h clock, the hour-value style and a timezone shift, while the
 * week-start methods read the account on each call. Hour values go through a ValueFormatter that
 * the time format selects. Timestamps are moved by the gap between the device zone and the
 * account's UTC offset.
 */
package app.helper;

import android.os.Build;
import android.text.InputType;
import android.widget.EditText;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Account;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.format.DateFormats;
import app.xml.parse.DateUtils;

public class InputFormatter {

    /**
     * A US-symbol pattern used by parseLenient as a fallback when the account-specific format
     * rejects the input.
     */
    private static final DecimalFormat DISPLAY_FORMAT = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));

    /**
     * Strategy for hour values; DecimalValueFormatter and TimeValueFormatter implement it.
     */
    public interface ValueFormatter {
        String formatValue(float value);
        float parseValue(String value);
        float roundValue(float value);
        void applyInputType(EditText editText);
    }

    private Account account;
    private DecimalFormat decimalFormat;
    private DecimalFormat roundedFormat;
    private boolean clock24h;
    private long timezoneOffsetMillis;
    private ValueFormatter valueFormatter;

    public InputFormatter() {
        this(HarvestApplication.getCurrentAccount());
    }

    public InputFormatter(Account account) {
        // A missing account is replaced by one with default settings so the formats below can
        // still be built.
        if (account == null) {
            account = new Account();
            account.setDecimalSymbol(".");
            account.setThousandsSeparator(",");
            account.setWeekStartDay("monday");
            account.setTimeFormat("hours_minutes");
            account.setTimestampTimers(false);
            account.setClock("12h");
            account.setTimezoneIdentifier("America/New_York");
        }

        this.account = account;

        decimalFormat = new DecimalFormat("#,##0.00", createSymbols());
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        roundedFormat = new DecimalFormat("0.0", createSymbols());
        roundedFormat.setRoundingMode(RoundingMode.HALF_UP);

        // Any clock value other than "12h", including null, selects 24-hour display.
        clock24h = !"12h".equals(account.getClock());
        String timeFormat = valueOrDefault(account.getTimeFormat(), "hours_minutes");

        // Only "decimal" selects decimal hours; any other or missing value uses hours:minutes.
        if (timeFormat.equals("decimal")) {
            valueFormatter = new DecimalValueFormatter(
                    valueOrDefault(account.getDecimalSymbol(), "."), decimalFormat);
        } else {
            valueFormatter = new TimeValueFormatter();
        }

        updateTimezoneOffset();
    }

    private DecimalFormatSymbols createSymbols() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(valueOrDefault(account.getDecimalSymbol(),".").charAt(0));
        symbols.setGroupingSeparator(valueOrDefault(account.getThousandsSeparator(), ",").charAt(0));
        return symbols;
    }

    private String valueOrDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    private Double parseLenient(String input) {
        try {
            return DISPLAY_FORMAT.parse(input.toString()).doubleValue();
        } catch (ParseException e) {
            return null;
        }
    }

    private void updateTimezoneOffset() {
        // The account offset is treated as seconds and scaled to milliseconds to match
        // TimeZone.getOffset. E.g. a device at UTC+2 (7200000) and an account offset of -18000
        // give a shift of 25200000 ms, which is seven hours.
        int timezoneOffset = account.getTimezoneUTCOffset() * 1000;
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime());
        timezoneOffsetMillis = offsetFromUtc - timezoneOffset;
    }

    public Account getAccount() {
        return account;
    }

    public boolean isClock24h() {
        return clock24h;
    }

    public void setNumericInput(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    public void applyInputType(EditText editText) {
        valueFormatter.applyInputType(editText);
    }

    public int getWeekStartIndex() {
        return getWeekStartIndex(false);
    }

    /**
     * Uses a Sunday=1 to Saturday=7 scale. Without includeToday it returns the start day itself
     * (monday 2, sunday 1, saturday 7); with it, the day before. Unknown values count as monday.
     */
    public int getWeekStartIndex(boolean includeToday) {
        String weekStartDay = valueOrDefault(account.getWeekStartDay(), "monday").toLowerCase();

        if (weekStartDay.equals("sunday")) {
            return includeToday ? 7 : 1;
        } else if (weekStartDay.equals("saturday")) {
            return includeToday ? 6 : 7;
        }

        return includeToday ? 1 : 2;
    }

    /**
     * On the same scale, without includeToday it returns the day before the week start, and with
     * it the day before that; e.g. monday gives 1 or 7.
     */
    public int getWeekEndIndex(boolean includeToday) {
        String weekStartDay = valueOrDefault(account.getWeekStartDay(), "monday").toLowerCase();

        if (weekStartDay.equals("sunday")) {
            return includeToday ? 6 : 7;
        } else if (weekStartDay.equals("saturday")) {
            return includeToday ? 5 : 6;
        }

        return includeToday ? 7 : 1;
    }

    public Double parseNumber(String input) {
        try {
            // On API 24+ with a comma decimal symbol, a dot-only entry such as "1.5" is rewritten
            // to "1,5" so the account format reads it as a decimal. A ParseException retries with
            // US symbols and may return null.
            if (Build.VERSION.SDK_INT >= 24 && ",".equals(account.getDecimalSymbol()) && !input.contains(",")) {
                input = input.replace(".", ",");
            }
            return decimalFormat.parse(input.toString()).doubleValue();
        } catch (ParseException e) {
            return parseLenient(input);
        }
    }

    public String formatDecimal(double amount) {
        return decimalFormat.format(amount);
    }

    public String formatValue(float value) {
        return valueFormatter.formatValue(value);
    }

    public float parseValue(String input) {
        return valueFormatter.parseValue(input);
    }

    public float roundValue(float value) {
        return valueFormatter.roundValue(value);
    }

    public String formatDateTime(String datetime, String defaultValue) {
        try {
            Date date = DateUtils.parseDate(datetime);
            // Adds the device-minus-account shift; any failure, including an unparseable date,
            // returns defaultValue.
            date.setTime(date.getTime() + timezoneOffsetMillis);
            return DateFormats.formatDate(date, clock24h);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public String formatRounded(double value) {
        return roundedFormat.format(value);
    }

    public String convertToUtc(String timestamp) {
        try {
            Date date = DateUtils.parseDate(timestamp);
            // Subtracts the same shift that formatDateTime adds; on failure the input is returned
            // unchanged.
            date.setTime(date.getTime() - timezoneOffsetMillis);
            return DateFormats.formatDate(date, clock24h);
        } catch (Exception e) {
            return timestamp;
        }
    }
}
