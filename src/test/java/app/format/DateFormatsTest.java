/*
 * Robolectric tests of DateFormats. They check that date keys are yyyymmdd ints that map back to
 * ISO dates in day order, and that each day maps to its week-start key under three week-start
 * settings. They also check that zero-based picker months turn into one-based stored dates, and
 * that times format in 12- and 24-hour form and parse back. The week test installs a current
 * account, so the @After step removes it again.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import app.helper.WeekDates;
import app.xml.parse.DateUtils;

/** Day keys of the sync commands, the weeks they name, picker dates and times of day. */
@RunWith(RobolectricTestRunner.class)
public class DateFormatsTest {
    @After
    public void resetWeekStart() {
        // Clears the account and rebuilds the range, so the next test does not inherit a week
        // start set by assertWeek.
        HarvestApplication.setCurrentAccount(null);
        WeekDates.initRange();
    }

    @Test
    public void everyDayOfAYearRoundTripsThroughItsIntKeyInOrder() {
        int last = 0;
        // Runs from 2015-12-31 to 2016-12-31, crossing a year change and the leap day, e.g.
        // 2016-02-29 gives 20160229.
        for (LocalDate day = new LocalDate(2015, 12, 31); day.getYear() < 2017; day = day.plusDays(1)) {
            int key = DateFormats.toDateKey(day.toString());
            assertEquals(day.getYear() * 10000 + day.getMonthOfYear() * 100 + day.getDayOfMonth(), key);
            assertEquals(day.toString(), DateFormats.dateForWeek(key));
            // Keys strictly increase day by day, so comparing keys orders the days.
            assertTrue(key > last);
            last = key;
        }
    }

    @Test
    public void everyDayOfAWeekGivesTheKeyOfItsWeekStart() {
        // The week around Sunday 1 March 2015 starts on another day for each setting.
        assertWeek("monday", new LocalDate(2015, 2, 23));
        assertWeek("sunday", new LocalDate(2015, 3, 1));
        assertWeek("saturday", new LocalDate(2015, 2, 28));
    }

    @Test
    public void aPickedDateIsStoredWithItsZeroBasedMonthMadeOneBased() throws ParseException {
        DayEntry entry = new DayEntry();
        // The month is zero-based as from a date picker: 2 means March, so the stored day is
        // "2015-03-05".
        entry.setSpentAt(2015, 2, 5);
        assertEquals("2015-03-05", entry.getSpentAt());
        assertEquals("Thu, 05 Mar 2015", DateFormats.formatDisplayDate(entry.getSpentAt()));
        assertEquals("2015-12-01", DateFormats.formatSpentAt(2015, 11, 1));
        // Zero-based months at both ends of the year: 11 is December and 0 is January.
        assertEquals("2016-01-31", DateFormats.formatSpentAt(2016, 0, 31));
        try {
            // Text that is not an ISO date is rejected: toDisplayDate throws the checked
            // ParseException, and formatDate throws an unchecked exception.
            DateFormats.toDisplayDate("March 5");
            fail();
        } catch (ParseException expected) {
        }
        try {
            DateFormats.formatDate("March 5");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void timesOfDayReadBackIn12And24Hours() {
        // Covers the boundaries: midnight reads "12:05am", noon is pm, and the 24-hour form has no
        // leading zero on the hour.
        int[][] times = {{0, 5}, {9, 0}, {12, 30}, {14, 5}, {23, 59}};
        String[] twelve = {"12:05am", "9:00am", "12:30pm", "2:05pm", "11:59pm"};
        String[] twentyFour = {"0:05", "9:00", "12:30", "14:05", "23:59"};
        for (int i = 0; i < times.length; i++) {
            Calendar time = Calendar.getInstance();
            // Calendar months are zero-based too, and seconds keep the current time's value, so
            // only hour and minute are compared.
            time.set(2015, 2, 5, times[i][0], times[i][1]);
            assertEquals(twelve[i], DateFormats.formatTime(time.getTime(), false));
            assertEquals(twentyFour[i], DateFormats.formatTime(time.getTime(), true));
            for (String text : new String[] {twelve[i], twentyFour[i]}) {
                Calendar back = Calendar.getInstance();
                // parseDate accepts both the 12-hour and the 24-hour form.
                back.setTime(DateUtils.parseDate(text));
                assertEquals(text, times[i][0], back.get(Calendar.HOUR_OF_DAY));
                assertEquals(text, times[i][1], back.get(Calendar.MINUTE));
            }
        }
    }

    private static void assertWeek(String weekStartDay, LocalDate weekStart) {
        Account account = new Account();
        account.setWeekStartDay(weekStartDay);
        account.setTimezoneIdentifier("America/New_York");
        HarvestApplication.setCurrentAccount(account);
        WeekDates.initRange();
        int weekKey = DateFormats.toDateKey(weekStart.toString());
        // Eight days, so the loop reaches into the following week.
        for (int i = 0; i < 8; i++) {
            LocalDate day = weekStart.plusDays(i);
            // Checks that WeekDates' week start for the day, written as an ISO date, gives the
            // same week key as DateFormats.
            int key = DateFormats.weekForDate(WeekDates.formatIsoDate(WeekDates.getWeekStartOf(day)));
            // The eighth day opens the next week.
            assertEquals(weekStartDay + " " + day, i < 7 ? weekKey : DateFormats.toDateKey(day.toString()), key);
        }
    }
}
