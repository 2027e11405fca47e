/*
 * Checks how an InputFormatter built from an account's time format, clock and zone shows, parses
 * and reshapes durations and times of day. It also checks that DayEntry and DateUtils carry end
 * times and hour spans across midnight, and that the padding and note helpers behave as expected.
 * The account helper at the end builds the few settings each test needs. One test changes the
 * JVM's default zone, so the @After step puts the starting zone back and rebuilds the DateUtils
 * formats.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import app.core.helper.TimeStringPadder;
import app.support.helper.NoteSanitizer;
import app.xml.parse.DateUtils;
import core.app.helper.StringHelper;

/** How durations and times of day are typed, parsed and shown under the account's settings. */
@RunWith(RobolectricTestRunner.class)
public class FormattersTest {
    /**
     * JUnit makes a new instance for each test, so this holds the default zone as it was before
     * the test changed it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreDeviceZone() {
        TimeZone.setDefault(deviceZone);
        // Formats are rebuilt after the zone is restored, just as the zone test rebuilds them
        // after setting Kolkata, so later tests do not parse with formats made for another zone.
        DateUtils.initFormats();
    }

    @Test
    public void durationsShowAsHoursAndZeroPaddedMinutesOrAsDecimals() {
        InputFormatter hm = new InputFormatter(account("hours_minutes", "12h", "America/New_York"));
        // Minutes are rounded before the hour part is split off. For example, 1.9999 h is 119.994
        // min, which rounds to 120 and shows as 2:00 rather than 1:60.
        assertEquals("1:30", hm.formatValue(1.5f));
        assertEquals("0:05", hm.formatValue(5 / 60f));
        assertEquals("2:00", hm.formatValue(1.9999f));
        // The sign stays in front even when the hour part is zero, as -0.25 h becoming -0:15
        // shows.
        assertEquals("-1:30", hm.formatValue(-1.5f));
        assertEquals("-0:15", hm.formatValue(-0.25f));
        // 1.2345 h is 74.07 min, which rounds to 74 min and gives 1 h 14 min.
        assertEquals(1 + 14 / 60f, hm.roundValue(1.2345f), 1e-6);

        Account european = account("decimal", "12h", "America/New_York");
        // With a comma as the decimal symbol and a dot for thousands, 1234.5 shows with two
        // decimals as 1.234,50, and the text 1,5 parses back to 1.5.
        european.setDecimalSymbol(",");
        european.setThousandsSeparator(".");
        InputFormatter decimal = new InputFormatter(european);
        assertEquals("1.234,50", decimal.formatValue(1234.5f));
        assertEquals(1.5f, decimal.parseValue("1,5"), 0f);
    }

    @Test
    public void typedDurationsParseToHours() {
        InputFormatter hm = new InputFormatter(account("hours_minutes", "12h", "America/New_York"));
        assertEquals(1.5f, hm.parseValue("1:30"), 1e-6);
        // An empty hour or minute part counts as zero, a bare number is whole hours, and text that
        // cannot be read gives 0 instead of throwing.
        assertEquals(0.75f, hm.parseValue(":45"), 1e-6);
        assertEquals(2f, hm.parseValue("2"), 0f);
        assertEquals(1f, hm.parseValue("1:"), 0f);
        assertEquals(0f, hm.parseValue("one:ten"), 0f);
    }

    @Test
    public void theDurationFieldShapesDigitsAsTheyAreTyped() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        new InputFormatter(account("hours_minutes", "12h", "America/New_York")).applyInputType(field);
        // Each pair holds the typed text and the text expected to show. A colon goes before the
        // last two digits once there are three or more (130 becomes 1:30, and 1305 becomes 13:05).
        // A lone minute digit after a typed colon stays as typed. Letters are dropped (1h2m
        // becomes 12), and extra colons are dropped (1:2:3 becomes 1:23).
        String[][] typed = {{"1", "1"}, {"13", "13"}, {"130", "1:30"}, {"1:305", "13:05"}, {"0930", "09:30"},
                {"12:3", "12:3"}, {"1h2m", "12"}, {"1:2:3", "1:23"}};
        for (String[] t : typed) {
            field.setText(t[0]);
            // The typed text is used as the assertion message, so a failure names the input that
            // broke.
            assertEquals(t[0], t[1], field.getText().toString());
        }
    }

    @Test
    public void entryTimesShowInDeviceTimeAndAreStoredInAccountTime() {
        // The device is 3:30 behind the account. 1:00pm in account time shows as 9:30am on the
        // device, and convertToUtc maps 9:30am back to 1:00pm, which is account time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // +5:30, account +9:00
        DateUtils.initFormats();
        InputFormatter twelve = new InputFormatter(account("hours_minutes", "12h", "Asia/Tokyo"));
        assertEquals("9:30am", twelve.formatDateTime("1:00pm", ""));
        assertEquals("1:00pm", twelve.convertToUtc("9:30am"));
        InputFormatter twentyFour = new InputFormatter(account("hours_minutes", "24h", "Asia/Tokyo"));
        assertEquals("9:30", twentyFour.formatDateTime("1:00pm", ""));
        assertEquals("13:00", twentyFour.convertToUtc("9:30"));
        // A null time gives back the fallback argument, and text that cannot be parsed passes
        // through convertToUtc unchanged.
        assertEquals("Now", twelve.formatDateTime(null, "Now"));
        assertEquals("later", twelve.convertToUtc("later"));
    }

    @Test
    public void startEndAndHoursFollowEachOtherAcrossMidnight() {
        DayEntry entry = new DayEntry();
        entry.setStartedAt("11:15pm");
        entry.setHours(1.5f);
        // 11:15pm plus 1.5 h wraps past midnight to 12:45am. The 24-hour start 9:00 below keeps
        // its format, giving 9:15.
        entry.updateEndedAtFromHours();
        assertEquals("12:45am", entry.getEndedAt());
        entry.setStartedAt("9:00");
        entry.setHours(0.25f);
        entry.updateEndedAtFromHours();
        assertEquals("9:15", entry.getEndedAt());
        // An end earlier than the start counts as the next day, so 11:15pm to 12:45am is 1.5 h and
        // not -22.5 h.
        assertEquals(1.5f, DateUtils.hoursBetween(DateUtils.parseDate("11:15pm"), DateUtils.parseDate("12:45am")), 1e-6);
        assertEquals(0.75f, DateUtils.hoursBetween(DateUtils.parseDate("9:00"), DateUtils.parseDate("9:45")), 1e-6);
    }

    @Test
    public void datePartsAreZeroPaddedAndNotesTrimmedOrDropped() {
        assertEquals("05", TimeStringPadder.zeroPad("5"));
        assertEquals("12", TimeStringPadder.pad("12"));
        assertEquals("03", StringHelper.padTwoDigits("3"));
        assertEquals("call client", NoteSanitizer.sanitize("  call client \n"));
        // Notes that are only whitespace, or empty, become null rather than an empty string.
        assertNull(NoteSanitizer.sanitize(" \n "));
        assertNull(StringHelper.normalizeNotes(""));
    }

    /**
     * Only these three settings are set, and everything else keeps the Account defaults.
     */
    private static Account account(String timeFormat, String clock, String zone) {
        Account account = new Account();
        account.setTimeFormat(timeFormat);
        account.setClock(clock);
        account.setTimezoneIdentifier(zone);
        return account;
    }
}
