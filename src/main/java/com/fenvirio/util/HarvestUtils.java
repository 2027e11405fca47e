/*
 * Static helpers that move time entries and expenses between the server's XML, the local ORMLite
 * database and the screens. Incoming XML elements are parsed into DayEntry or Expense objects,
 * with one shared parser filling the common fields. Each parsed object is matched to a stored row
 * by server id and written unless that row holds a newer local change. The reverse path serializes
 * entries back into XML bodies. Date helpers convert between yyyy-MM-dd strings, server
 * timestamps, decimal hours and hh:mm text, and a static table maps account time zone names to
 * Java zone IDs. Other helpers build the project spinner list, sign in or refresh the stored
 * account inside a database transaction, and send issue reports.
 */
package com.fenvirio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import co.touchlab.ir.IssueParam;
import co.touchlab.ir.IssueReporter;

import com.fenvirio.ActivityUtils;
import com.fenvirio.R;
import app.error.ApiRuntimeException;
import com.fenvirio.api.SignInRequest;
import com.fenvirio.app.AbstractHarvestActivity;
import com.fenvirio.app.ProjectSpinnerAdapter;
import com.fenvirio.commonsutil.StringEscapeUtils;
import com.fenvirio.commonsutil.StringUtils;
import com.fenvirio.models.PersistedEntity;
import app.xml.parse.XmlUtils;
import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.Project;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.models.Task;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;

/**
 * Has only static members. The one piece of shared state is timeZoneMap, which the static block
 * fills once when the class loads and nothing changes afterwards.
 */
public class HarvestUtils
{
    /**
     * Used by parseBigDate for timestamps without a 'T'. The '+' is a literal, and the four digits
     * after it are read as milliseconds. The zone letter z matches the " GMT" that parseBigDate
     * appends to the input, so the result is read as GMT.
     */
    public static final String BIG_DATE_GENERAL_FORMAT = "EEE, dd MMM yyyy HH:mm:ss +SSSS z";

    /**
     * Used by parseBigDate for 'T'-style timestamps after the 'T' is turned into a space and the
     * last character is dropped. As with the general format, the z is filled by an appended "
     * GMT".
     */
    public static final String BIG_DATE_OLD_EXPENSE_FORMAT = "yyyy-MM-dd HH:mm:ss z";



    /**
     * Turns a Date into the yyyy-MM-dd form that spentAt values and buildExpensesRangeForDate use.
     * A null input gives null instead of throwing.
     */
    public static String formatTimesheetDate(Date d)
    {
        if(d == null)
            return null;
        // A new SimpleDateFormat is built on each call because that class keeps mutable state and
        // is not thread-safe. Locale.US keeps the digits and separators the same whatever the
        // device locale is.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return df.format(d);
    }
    /**
     * Inverse of formatTimesheetDate, and null-safe in the same way. DateFormat.parse reads from
     * the start of the string, so the text must begin with yyyy-MM-dd. Anything else throws
     * ParseException to the caller.
     */
    public static Date parseTimesheetDate(String d) throws ParseException
    {
        if(d == null)
            return null;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return df.parse(d);
    }

    /**
     * Turns a yyyymmdd integer into yyyy-mm-dd text by cutting the decimal string at positions 4
     * and 6. It needs exactly eight digits. A shorter number makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String intToSpentAt(int spentAtInt)
    {
        String rawSpentAt = Integer.toString(spentAtInt);
        return rawSpentAt.substring(0, 4) + "-" + rawSpentAt.substring(4, 6) + "-" + rawSpentAt.substring(6, 8);
    }

    /**
     * Inverse of intToSpentAt. It drops the dashes at index 4 and 7 and parses the eight digits
     * left. Because the digits run year, month, day, comparing two results as integers gives the
     * same order as comparing the dates.
     */
    public static int spentAtToInt(String spentAt)
    {
        return Integer.parseInt(spentAt.substring(0, 4) + spentAt.substring(5, 7) + spentAt.substring(8, 10));
    }

    /**
     * Accepts two server timestamp shapes and always reads them as GMT. A parse failure is
     * rethrown as an unchecked RuntimeException, so callers need no ParseException handling.
     */
    public static Date parseBigDate(String date)
    {
        Date retD = null;
        // A 'T' past index 2 marks the yyyy-MM-ddTHH:mm:ss form followed by one trailing zone
        // character. Any other text goes to the general day-name format in the else branch.
        if(date.indexOf('T') > 2)
        {
            String s = date.replace("T", " ");
            // Dropping the final character removes the trailing zone designator. The " GMT" added
            // next stands in its place for the z in the pattern.
            String pdate = s.substring(0, s.length() - 1);
            TimeZone targetTZ = TimeZone.getTimeZone("GMT");
            if(pdate != null)
            {
                DateFormat df = new SimpleDateFormat(BIG_DATE_OLD_EXPENSE_FORMAT, Locale.US);
                try
                {
                    String useDate = StringUtils.trimToEmpty(pdate) + " GMT";
                    ActivityUtils.logi(HarvestUtils.class, "Will parse date: " + useDate);
                    retD = df.parse(useDate);
                }
                catch(ParseException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        else
        {
            TimeZone targetTZ = TimeZone.getTimeZone("GMT");
            if(date != null)
            {
                DateFormat df = new SimpleDateFormat(BIG_DATE_GENERAL_FORMAT, Locale.US);
                try
                {
                    // The input is trimmed before " GMT" is appended, so surrounding whitespace
                    // cannot break the match with the zone letter.
                    retD = df.parse(StringUtils.trimToEmpty(date) + " GMT");
                }
                catch(ParseException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }


        return retD;
    }

    /**
     * Reformats a stored yyyy-MM-dd string as a day-name date in US English, for example "Mon, 05
     * Feb" followed by the year.
     */
    public static String formatMediumTimesheetDateFromString(String s) throws ParseException
    {
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
        return df.format(parseTimesheetDate(s));
    }


    /**
     * Builds the updated_at text sent in the XML bodies. getDateInTimeZone shifts the instant so
     * that the device-zone formatter prints GMT wall-clock fields, and "+0000" is appended as a
     * literal.
     */
    public static String formatBigUpdatedAt(Date d) throws ParseException
    {
        Date dateInTimeZone = HarvestUtils.getDateInTimeZone(d, "GMT");

        DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss +0000", Locale.US);
        String retS = df.format(dateInTimeZone);
        ActivityUtils.logi(HarvestUtils.class, "Converted GMT: " + retS);
        return retS;
    }

    /**
     * Output is hh:mm plus am/pm in the account's zone. Calendar.HOUR runs 0-11 and 0 is shown as
     * 12, so the hour field is always two digits, from "01" to "12".
     */
    public static String formatHoursMinutesForStartedAt(Date date, String timezone) throws ParseException
    {
        // The account's zone name goes through convertTimeZone. An unknown name or a matching raw
        // offset leaves the calendar in the device zone.
        Calendar c = HarvestUtils.convertTimeZone(date, timezone);

        int hours = c.get(Calendar.HOUR);
        if(hours == 0)
            hours = 12;
        int minutes = c.get(Calendar.MINUTE);

        StringBuilder b = new StringBuilder();
        b.append(zeroPad(Integer.toString(hours)));
        b.append(":");
        b.append(zeroPad(Integer.toString(minutes)));
        // A value of 0 for Calendar.AM_PM is Calendar.AM, so hours before noon get "am" and the
        // rest get "pm".
        b.append(c.get(Calendar.AM_PM) == 0 ? "am" : "pm");

        String s = b.toString();

        ActivityUtils.logi(HarvestUtils.class, "Time: " + s);
        return s;

    }

    /**
     * Same as formatHours with no leading zero, so 7.25 hours gives "7:15".
     */
    public static String formatHours(float inHours)
    {
        return formatHours(inHours, false);
    }
    /**
     * Splits decimal hours with hoursParts and joins them as H:MM. The minutes are always padded
     * to two digits, and the hours only when leadingZero is set. For example, 7.25 with
     * leadingZero gives "07:15", while 12.5 gives "12:30" either way because zeroPad only pads
     * one-character strings.
     */
    public static String formatHours(float inHours, boolean leadingZero)
    {
        int[] parts = hoursParts(inHours);
        int hoursPart = parts[0];
        int minutesPart = parts[1];

        //HH:MM
        String hours = Integer.toString(hoursPart);

        StringBuilder retSb = new StringBuilder();

        String lastHour = hours;
        if(leadingZero)
            lastHour = zeroPad(lastHour);

        retSb.append(lastHour).append(":").append(zeroPad(Integer.toString(minutesPart)));
        String retS = retSb.toString();
        return retS;
    }

    /**
     * Adds two H:MM strings. Each must hold an hours and a minutes part split by ':'. For example,
     * "1:45" and "2:30" sum to 3 hours and 75 minutes, which the loop carries to "4:15".
     */
    public static String addDisplayHours(String h1, String h2)
    {
        String[] hp1 = StringUtils.split(h1, ':');
        String[] hp2 = StringUtils.split(h2, ':');

        int hours = Integer.parseInt(hp1[0]) + Integer.parseInt(hp2[0]);
        int minutes = Integer.parseInt(hp1[1]) + Integer.parseInt(hp2[1]);

        // The loop carries any overflow past 59, not just one hour's worth, so minute parts above
        // 59 in the inputs still come out normalized.
        while(minutes > 59)
        {
            minutes -= 60;
            hours++;
        }

        return Integer.toString(hours) + ":" + zeroPad(Integer.toString(minutes));

    }

    /**
     * Splits decimal hours into whole hours and whole minutes. For example, 1.5 gives floor 1 and
     * a remainder of 0.5, which is 30 minutes, so the result is [1, 30]. For a negative input,
     * -0.5 floors to -1 with a remainder of 0.5, giving [-1, 30].
     */
    public static int[] hoursParts(float inHours)
    {
        int hoursPart = (int)Math.floor(inHours);

        float remainder = inHours - hoursPart;
        // The fraction of an hour times 60 is the minute count still as a float. It is truncated
        // below, not rounded, so 1.999 hours gives 59 minutes.
        float min = 60 *  remainder;

        // Rounded to thousandths of a minute first, so float error (1.3 giving 17.99999) loses no minute.
        int minutesPart = (int)Math.floor(Math.round(min * 1000d) / 1000d);
        return new int[]{hoursPart, minutesPart};
    }

    /**
     * Inverse of hoursParts: whole hours plus minutes divided by 60. For example, (1, 30) gives
     * 1.5. The division is done in double, so (0, 20) gives 0.333… rather than 0.
     */
    public static double partsHours(int parts1, int parts2)
    {
        double t = (double)parts2/60;
        return parts1 + t;
    }

    /**
     * Prefixes "0" only when the string has exactly one character. "5" becomes "05", while "" and
     * "123" come back unchanged.
     */
    public static String zeroPad(String val)
    {
        if(val.length() == 1)
            return "0" + val;
        else return val;
    }

    /**
     * Finds the stored DayEntry whose server id column matches and returns the first row the query
     * gives, or null when none match. Rows beyond the first are deleted as a side effect, so after
     * this call at most one row holds that server id.
     */
    public static DayEntry getDayEntryForServerId(HarvestDatabaseHelper databaseHelper, Integer serverId) throws SQLException
    {
        Dao<DayEntry, Integer> dedao = databaseHelper.getDayEntryDao();
        QueryBuilder<DayEntry, Integer> bu = dedao.queryBuilder();
        bu.where().eq("id", serverId);

        // The database order of the query result decides which duplicate is kept. The ones after
        // index 0 are removed below.
        List<DayEntry> dayEntries = dedao.query(bu.prepare());
        DayEntry retD = null;
        if(dayEntries.size() > 0)
            retD = dayEntries.get(0);

        // Remove duplicate rows for the same server id
        if(dayEntries.size() > 1)
        {
            for(int i=1; i<dayEntries.size(); i++)
                dedao.delete(dayEntries.get(i));
        }

        return retD;
    }

    /**
     * Same lookup as getDayEntryForServerId for expenses, but duplicates are left in place and
     * only the first row is returned. The result is null when no row matches.
     */
    public static Expense getExpenseForServerId(HarvestDatabaseHelper databaseHelper, Integer serverId) throws SQLException
    {
        Dao<Expense, Integer> dedao = databaseHelper.getExpenseDao();
        QueryBuilder<Expense, Integer> bu = dedao.queryBuilder();
        bu.where().eq("id", serverId);

        List<Expense> expenses = dedao.query(bu.prepare());
        Expense retD = null;
        if(expenses.size() > 0)
            retD = expenses.get(0);

        return retD;
    }

    /**
     * Matches a task on both its project column and its server task id, and returns the first
     * match or null. saveDayEntry's parse step uses a null result to leave the entry without a
     * task.
     */
    public static Task getTaskForServerId(HarvestDatabaseHelper helper, Integer projectId, Integer taskServerId) throws SQLException
    {
        Dao<Task, Integer> tdao = helper.getTaskDao();
        QueryBuilder<Task,Integer> builder = tdao.queryBuilder();
        builder.where().eq("project_id", projectId).and().
                eq("taskId", taskServerId);
        List<Task> taskList = tdao.query(builder.prepare());

        Task retTask = null;
        if(taskList.size() != 0)
            retTask = taskList.get(0);

        return retTask;
    }

    /**
     * Builds an unsaved DayEntry from one XML element. The shared fields come from
     * parseDayBasedCommandableFromXml, which reads hyphenated element names. This method then
     * reads the underscore-named elements specific to time entries.
     */
    public static DayEntry parseDayEntryFromXml(Element dayEntryElem, HarvestDatabaseHelper helper) throws SQLException
    {
        DayEntry dayEntry = new DayEntry();
        parseDayBasedCommandableFromXml(dayEntry, dayEntryElem, helper);
        dayEntry.setClient(XmlUtils.getText(dayEntryElem, "client"));
        dayEntry.setHours(XmlUtils.getFloat(dayEntryElem, "hours"));

        // The task is resolved only when both ids are present. It comes from the local task table,
        // so a task not yet stored leaves the entry's task null.
        Integer projectId = XmlUtils.getInteger(dayEntryElem, "project_id");
        Integer taskId = XmlUtils.getInteger(dayEntryElem, "task_id");
        if(projectId != null && taskId != null)
        {
            Task task = getTaskForServerId(helper, projectId, taskId);
            dayEntry.setTask(task);
        }

        // trimToNull on started_at and ended_at turns blank text into null. The serializer only
        // sends these elements when they are non-empty.
        dayEntry.initTimerWithString(XmlUtils.getText(dayEntryElem, "timer_started_at"));
        dayEntry.setStartedAt(org.apache.commons.lang3.StringUtils.trimToNull(XmlUtils.getText(dayEntryElem, "started_at")));
        dayEntry.setEndedAt(org.apache.commons.lang3.StringUtils.trimToNull(XmlUtils.getText(dayEntryElem, "ended_at")));

        ActivityUtils.logv(HarvestUtils.class, "Parsed day entry: " + dayEntry.debugString());

        return dayEntry;
    }

    /**
     * Builds an unsaved Expense from one XML element, or returns null for an element marked
     * destroyed or deleted. Element names such as "total-cost" are assembled from the '-'
     * separator.
     */
    public static Expense parseExpenseFromXml(Element expenseElem, HarvestDatabaseHelper helper) throws SQLException
    {
        Expense expense = new Expense();
        final char sep = '-';
        parseDayBasedCommandableFromXml(expense, expenseElem, helper);

        // When the destroyed flag is set, the shared parser fills nothing, so the id stays null.
        // That case, and an entity already flagged deleted, both give null, and saveExpense then
        // skips storing it.
        if(expense.getId() == null || expense.isDeleted())
            expense = null;
        else
        {
            // The category is created holding only its id. serializeEpenseXmlForSaveUpdate later
            // loads the full category by that id to read its unit price.
            expense.setExpenseCategory(new ExpenseCategory(XmlUtils.getInteger(expenseElem, "expense" + sep + "category" + sep + "id")));
            expense.setBilled(XmlUtils.getBoolean(expenseElem, "is" + sep + "billed"));
            expense.setClosed(XmlUtils.getBoolean(expenseElem, "is" + sep + "closed"));
            expense.setTotalCost(XmlUtils.getDouble(expenseElem, "total" + sep + "cost"));
            expense.setUnits(XmlUtils.getDouble(expenseElem, "units"));
            expense.setHasReceipt(XmlUtils.getBoolean(expenseElem, "has" + sep + "receipt"));
            expense.setReceiptUrl(XmlUtils.getText(expenseElem, "receipt" + sep + "url"));

            ActivityUtils.logi(HarvestUtils.class, "Parsed expense: " + expense.debugString());
        }

        return expense;
    }

    /**
     * Fills the fields shared by day entries and expenses. This happens only when the "destroyed"
     * element is missing or false. For a destroyed element the entity keeps its defaults,
     * including a null id.
     */
    private static void parseDayBasedCommandableFromXml(PersistedEntity dayEntry, Element elem, HarvestDatabaseHelper helper) throws SQLException
    {
        final String sep = "-";
        Boolean destroyed = XmlUtils.getBooleanValue(elem, "destroyed");
        if(destroyed == null || !destroyed.booleanValue())
        {
            dayEntry.setId(XmlUtils.getInteger(elem, "id"));
            dayEntry.setUpdatedAtString(XmlUtils.getText(elem, "updated" + sep + "at"));
            dayEntry.setCreatedAtString(XmlUtils.getText(elem, "created" + sep + "at"));
            dayEntry.setNotes(XmlUtils.getText(elem, "notes"));

            Integer projectId = XmlUtils.getInteger(elem, "project" + sep + "id");
            if(projectId != null)
            {
                // The project is a bare object holding only the server id. Fields such as client
                // id are not read from this element.
                Project project = new Project(projectId);
                dayEntry.setProject(project);
            }

            dayEntry.setSpentAt(XmlUtils.getText(elem, "spent" + sep + "at"));

            dayEntry.setUserId(XmlUtils.getInteger(elem, "user" + sep + "id"));
        }
    }


    /**
     * Parse, look up, then merge. getDayEntryForServerId also removes duplicate rows for the id
     * before the merge decides whether the incoming copy is written.
     */
    public static DayEntry saveDayEntry(HarvestDatabaseHelper databaseHelper, Element dayEntryElem) throws SQLException
    {
        DayEntry dayEntry = parseDayEntryFromXml(dayEntryElem, databaseHelper);
        DayEntry dbDayEntry = HarvestUtils.getDayEntryForServerId(databaseHelper, dayEntry.getId());
        return (DayEntry)saveDateBasedCommandable(databaseHelper, dbDayEntry, dayEntry);
    }

    /**
     * Returns null without touching the database when parseExpenseFromXml drops a destroyed or
     * deleted expense. Otherwise it merges as saveDayEntry does.
     */
    public static Expense saveExpense(HarvestDatabaseHelper databaseHelper, Element expenseElem) throws SQLException
    {
        Expense expense = parseExpenseFromXml(expenseElem, databaseHelper);
        if(expense == null)
            return null;
        Expense dbExpense = getExpenseForServerId(databaseHelper, expense.getId());
        return (Expense)saveDateBasedCommandable(databaseHelper, dbExpense, expense);
    }

    /**
     * Returns whichever copy ends up stored. The stored copy is kept and returned unchanged only
     * when it carries a local update with a strictly later updatedAt. Equal timestamps let the
     * incoming copy replace it.
     */
    public static PersistedEntity saveDateBasedCommandable(HarvestDatabaseHelper databaseHelper, PersistedEntity dbCopy, PersistedEntity localCopy) throws SQLException
    {
        // A newer local change in the database wins over the incoming copy
        if(dbCopy != null && dbCopy.isLocalUpdate())
        {
            Date dbDate = dbCopy.getUpdatedAt();
            Date inputDate = localCopy.getUpdatedAt();
            // Both copies must have a non-null updatedAt here, since Date.after is called on one
            // and takes the other as its argument.
            boolean databaseNewer = dbDate.after(inputDate);
            if(databaseNewer)
                return dbCopy;
        }

        // Copying the local id makes saveEntity write over the existing row instead of adding a
        // second row with the same server id. A copy with no stored match keeps its own local id.
        if(dbCopy != null)
            localCopy.setLocalId(dbCopy.getLocalId());

        databaseHelper.saveEntity(localCopy);
        return localCopy;
    }

    /**
     * Builds the day_entry XML body for an add or update. ParseException and SQLException from the
     * steps inside are rethrown as RuntimeException, so the method declares no checked exceptions.
     */
    public static String serializeDayEntryForAddUpdateXml(DayEntry dayEntry, HarvestDatabaseHelper helper, Account account)
    {
        StringBuilder retSb = new StringBuilder();

        try
        {
            retSb.append("<day_entry>\n");
            // An entry the server has not seen yet has no server id, so its local id prefixed with
            // "local-" fills the id element instead.
            if (dayEntry.isServerNew())
                retSb.append("<id>").append("local-").append(dayEntry.getLocalId().toString()).append("</id>\n");
            else
                retSb.append("<id>").append(dayEntry.getId()).append("</id>\n");

            if(dayEntry.isDeleted())
                retSb.append("<destroyed>true</destroyed>\n");
            retSb.append("<client_id>").append(dayEntry.getProject().getClientId()).append("</client_id>\n");
            retSb.append("<project_id>").append(dayEntry.getProject().getId()).append("</project_id>\n");
            Task task = dayEntry.getTask();
            // The entry's task may hold only an id. The DAO refresh loads its columns so that
            // getTaskId returns the task's server id.
            helper.getTaskDao().refresh(task);
            retSb.append("<task_id>").append(task.getTaskId()).append("</task_id>\n");

            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

            // A running timer's start time takes priority and is written as hh:mmam/pm in the
            // account's zone. Only without one is the stored started_at text sent as it is.
            if(dayEntry.getTimerStartedAt() != null)
            {
                retSb.append("<started_at>").append(HarvestUtils.formatHoursMinutesForStartedAt(dayEntry.getTimerStartedAt(),
                        account.getTimezoneDesc())).append("</started_at>\n");
            }
            else if(org.apache.commons.lang3.StringUtils.isNotEmpty(dayEntry.getStartedAt()))
                retSb.append("<started_at>").append(dayEntry.getStartedAt()).append("</started_at>\n");

            if(org.apache.commons.lang3.StringUtils.isNotEmpty(dayEntry.getEndedAt()))
                retSb.append("<ended_at>").append(dayEntry.getEndedAt()).append("</ended_at>\n");

            // Accounts that use timestamp timers get no hours element. Every other account sends
            // the entry's display hours.
            if(!account.isTimestampTimers())
            {
                float displayHours = dayEntry.getDisplayHours();
                // Going through Float.toString keeps the short decimal form instead of the float's
                // binary expansion before flooring to two places. For example, 1.239f becomes
                // "1.239" and then 1.23, which is sent as "1.23". Flooring means the hours sent
                // never exceed the value shown.
                displayHours = new BigDecimal(Float.toString(displayHours)).setScale(2, RoundingMode.FLOOR).floatValue();
                retSb.append("<hours>").append(df.format(displayHours)).append("</hours>\n");
            }

            retSb.append("<spent_at>").append(dayEntry.getSpentAt()).append("</spent_at>\n");
            // Notes are trimmed, with null becoming empty, and then XML-escaped, so characters
            // such as '<' or '&' in user text cannot break the body.
            retSb.append("<notes>").append(StringEscapeUtils.escapeXml(StringUtils.trimToEmpty(dayEntry.getNotes()))).
                    append("</notes>\n");
            // The timer state is sent on every save, stopped as well as running.
            retSb.append("<timer_state>").append(dayEntry.isTimerActive() ? "running" : "stopped").append("</timer_state>\n");

            retSb.append("<updated_at>").append(HarvestUtils.formatBigUpdatedAt(dayEntry.getUpdatedAt())).
                    append("</updated_at>\n");

            retSb.append("</day_entry>");
        }
        catch(ParseException e)
        {
            throw new RuntimeException(e);
        }
        catch(SQLException e)
        {
            throw new RuntimeException(e);
        }

        return retSb.toString();
    }

    /**
     * When the category has a unit price, the expense's units are sent. Otherwise the total cost
     * is sent with two decimals. The category is read fresh from the database, so it must exist
     * there.
     */
    public static String serializeEpenseXmlForSaveUpdate(Expense expense, HarvestDatabaseHelper helper)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            sb.append("<expense>\n");
            // Same id rule as day entries: a server-new expense sends "local-" plus its local id,
            // and any other expense sends its server id.
            sb.append("<id>").append(expense.isServerNew() ? ("local-" + expense.getLocalId()) : expense.getId()).
                    append("</id>\n");

            if(expense.isDeleted())
                sb.append("<destroyed>true</destroyed>\n");

            sb.append("<notes>").append(StringEscapeUtils.escapeXml(StringUtils.trimToEmpty(expense.getNotes()))).
                    append("</notes>\n");

            ExpenseCategory cat = helper.getExpenseCategoryById(expense.getExpenseCategory().getId());
            if(cat.getUnitPrice() != null)
                sb.append("<units>").append(expense.getUnits()).append("</units>\n");
            else
            {
                DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
                sb.append("<total_cost>").append(df.format(expense.getTotalCost())).append("</total_cost>\n");
            }

            sb.append("<project_id>").append(expense.getProject().getId()).append("</project_id>\n");
            sb.append("<expense_category_id>").append(expense.getExpenseCategory().getId()).
                    append("</expense_category_id>\n");
            sb.append("<spent_at>").append(expense.getSpentAt()).append("</spent_at>\n");

            sb.append("<updated_at>").append(HarvestUtils.formatBigUpdatedAt(expense.getUpdatedAt())).
                    append("</updated_at>\n");

            sb.append("</expense>");

            ActivityUtils.logi(HarvestUtils.class, sb.toString());
        }
        catch(ParseException e)
        {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Matches spentAt by exact string equality, so the argument must be in the same text form as
     * the stored values.
     */
    public static List<DayEntry> getEntriesForDay(HarvestDatabaseHelper h, String spentAt) throws SQLException
    {
        Dao<DayEntry, Integer> entryDao = h.getDayEntryDao();
        QueryBuilder<DayEntry,Integer> builder = entryDao.queryBuilder();
        builder.where().eq("spentAt", spentAt);
        return entryDao.query(builder.prepare());
    }

    /**
     * Loads the expenses for the Monday-to-Sunday week that contains spentAt. The seven day
     * strings come from buildExpensesRangeForDate.
     */
    public static List<Expense> getExpensesForWeek(HarvestDatabaseHelper h, String spentAt) throws SQLException
    {
        List<String> dayList = buildExpensesRangeForDate(spentAt);
        Dao<Expense, Integer> expenseDao = h.getExpenseDao();
        QueryBuilder<Expense, Integer> builder = expenseDao.queryBuilder();
        Where<Expense, Integer> w = builder.where();
        boolean first = true;
        for(String s : dayList)
        {
            // Each day after the first is joined to the clauses before it with or(), so the query
            // matches any of the seven days.
            if(first)
                first = false;
            else
                w = w.or();
            w.eq("spentAt", s);
        }

        w.and(w.eq("deleted", false), w);

        return expenseDao.query(builder.prepare());
    }

    /**
     * Returns the seven yyyy-MM-dd strings from Monday to Sunday of the week containing spentAt.
     * The value 2 is Calendar.MONDAY. A Sunday is first moved back three days so that setting
     * Monday stays in the week that ends on that Sunday. Unparseable input throws ApiRuntimeException.
     */
    public static List<String> buildExpensesRangeForDate(String spentAt)
    {
        Date day = null;
        try
        {
            day = parseTimesheetDate(spentAt);
        }
        catch(ParseException e)
        {
            ActivityUtils.loge(HarvestUtils.class, e);
            throw new ApiRuntimeException(e);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(day);

        int targetDOW = Calendar.MONDAY;

        if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            cal.add(Calendar.DAY_OF_WEEK, -3);

        cal.set(Calendar.DAY_OF_WEEK, targetDOW);
        List<String> dayList = new ArrayList<String>(7);

        // Starting from Monday, one day is added per pass until the day of week comes back to
        // Monday. That gives exactly seven strings, which run over a month or year boundary when
        // the week does.
        do
        {
            String dateString = formatTimesheetDate(cal.getTime());
            ActivityUtils.logi(HarvestUtils.class, "Adding date: " + dateString);
            dayList.add(dateString);
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }
        while(cal.get(Calendar.DAY_OF_WEEK) != targetDOW);

        return dayList;

    }

    /**
     * Reports true when the system has an active network that is connected or still connecting.
     * With no active network it returns false.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * DOM's getAttribute returns an empty string for a missing attribute, so only an explicit
     * nil="true" counts as nil.
     */
    public static boolean isXmlNil(Element elem)
    {
        String nil = elem.getAttribute("nil");
        return (StringUtils.isNotBlank(nil) && nil.equals("true"));
    }

    /**
     * Returns every stored project whose canCreateStuff column is 1. A SQLException is rethrown
     * unchecked because the only caller shown builds a UI adapter.
     */
    public static List<Project> findActionableProjects(HarvestDatabaseHelper helper)
    {
        try
        {
            Dao<Project,Integer> pdao = helper.getProjectDao();
            QueryBuilder<Project,Integer> builder = pdao.queryBuilder();
            builder.where().eq("canCreateStuff", 1);
            List<Project> projects = pdao.query(builder.prepare());
            return projects;
        }
        catch(SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same filter as findActionableProjects, narrowed to the tasks of one project. Here the
     * SQLException is left to the caller.
     */
    public static List<Task> findActionableTasks(HarvestDatabaseHelper helper, Integer pid) throws SQLException
    {
        Dao<Task,Integer> tdao = helper.getTaskDao();
        QueryBuilder<Task,Integer> builder = tdao.queryBuilder();
        builder.where().eq("project_id", pid).and().
                eq("canCreateStuff", 1);
        List<Task> tasks = tdao.query(builder.prepare());
        return tasks;
    }

    /**
     * Builds the grouped project list for a spinner and hands it to ProjectSpinnerAdapter. The
     * method is synchronized on the class, so two callers cannot run it at the same time.
     */
    public synchronized static ProjectSpinnerAdapter createActionableProjectAdapter(Context context, int spinItemResId, HarvestDatabaseHelper helper)
    {
        List<Project> projects = findActionableProjects(helper);

        // Groups projects by client name. Each map value is created on the first project seen for
        // that client.
        Map<String, List<Project>> clients = new HashMap<String, List<Project>>();
        for(Project project : projects)
        {
            List<Project> clientProjectList = clients.get(project.getClient());
            if(clientProjectList == null)
            {
                clientProjectList = new ArrayList<Project>();
                clients.put(project.getClient(), clientProjectList);
            }
            clientProjectList.add(project);
        }

        // Client names are sorted in natural String order, which is case-sensitive, so uppercase
        // initials sort before lowercase.
        ArrayList<String> clientList = new ArrayList<String>(clients.keySet());
        Collections.sort(clientList);

        // add in dummy item to the beginning for prompt
        final List<Object> finalList = new ArrayList<Object>();
        finalList.add("Select Project...");

        // The list mixes types. After the prompt String, each client name appears as a String
        // followed by that client's Project objects.
        for(String client : clientList)
        {
            finalList.add(client);
            List<Project> projs = clients.get(client);
            // Projects sort by trimmed display name, ignoring one leading '['. For example,
            // "[Beta" is compared as "Beta", so it lands after "Alpha" instead of before all
            // unbracketed names.
            Collections.sort(projs, new Comparator<Project>(){
                @Override
                public int compare(Project project1, Project project2)
                {
                    String dname1 = org.apache.commons.lang3.StringUtils.trimToEmpty(project1.getDisplayName());
                    String dname2 = org.apache.commons.lang3.StringUtils.trimToEmpty(project2.getDisplayName());

                    if(dname1.startsWith("["))
                        dname1 = dname1.substring(1);
                    if(dname2.startsWith("["))
                        dname2 = dname2.substring(1);
                    return dname1.compareTo(dname2);
                }
            });


            for(Project proj : projs)
                finalList.add(proj);
        }

        return new ProjectSpinnerAdapter(context, spinItemResId, finalList);

    }

    /**
     * Collects the device product, OS release and codename, plus the package name and version
     * name, one per line. Any failure is logged, and whatever text was built up to that point is
     * returned.
     */
    private static String appendBuildInfo(Context context)
    {

        StringBuilder retSb = new StringBuilder();
        try
        {
            retSb.append("Build.PRODUCT: ").append(Build.PRODUCT).append("\n");
            retSb.append("Build.VERSION.RELEASE: ").append(Build.VERSION.RELEASE).append("\n");
            retSb.append("Build.VERSION.CODENAME: ").append(Build.VERSION.CODENAME).append("\n");

            String pkgName = context.getPackageName();

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            retSb.append("packageName: ").append(pkgName).append("\n");
            retSb.append("packageInfo.versionName: ").append(packageInfo.versionName).append("\n");
        }
        catch(Exception e)
        {
            ActivityUtils.loge(HarvestUtils.class, e);
        }

        return retSb.toString();
    }

    /**
     * Returns the throwable's full printed stack trace as text, or null when given null.
     */
    private static String stackTraceToString(Throwable e)
    {
        String retStr = null;
        if(e != null)
        {
            StringWriter w = new StringWriter();
            PrintWriter pw = new PrintWriter(w);
            e.printStackTrace(pw);
            pw.close();
            retStr = w.toString();
        }
        return retStr;
    }

    /**
     * Writes each part as a zip entry named after it, copying its stream into the entry. On
     * IOException the error is logged and no further parts are written.
     */
    private static void createZipFile(List<ZipPart> ins, File outFile)
    {

        try
        {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile));

            for(ZipPart zipPart : ins)
            {
                out.putNextEntry(new ZipEntry(zipPart.getName()));
                IOUtils.copy(zipPart.getIs(), out);
                out.closeEntry();
                // Each part's input stream is closed once it has been copied. A ZipPart's stream
                // can therefore only be used once.
                zipPart.getIs().close();
            }
            out.close();
        }
        catch(IOException e)
        {
            ActivityUtils.loge(HarvestUtils.class, e);
        }
    }

    /**
     * Returns a Date whose fields, read in the device zone, equal the wall-clock fields of
     * currentDate in the given zone. For example, on a device two hours ahead of GMT, 14:00 local
     * becomes a Date that prints as 12:00 locally. The result is meant for formatting, not as the
     * same instant.
     */
    public static Date getDateInTimeZone(Date currentDate, String timeZoneId) {
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        Calendar mbCal = new GregorianCalendar(TimeZone.getTimeZone(timeZoneId));
        mbCal.setTimeInMillis(currentDate.getTime());

        // Calendar.getInstance starts at the current time. Every field down to milliseconds is
        // then overwritten so that none of the current time is left in the result.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mbCal.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, mbCal.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, mbCal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, mbCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, mbCal.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, mbCal.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, mbCal.get(Calendar.MILLISECOND));

        return cal.getTime();
    }

    /**
     * Pairs an entry name with the stream whose bytes createZipFile writes under that name.
     */
    private static class ZipPart
    {
        private ZipPart(String name, InputStream is)
        {
            this.is = is;
            this.name = name;
        }

        InputStream is;
        String name;

        public InputStream getIs()
        {
            return is;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Maps the time zone descriptions held on the account, as passed in through convertTimeZone,
     * to Java TimeZone IDs. Keys must match the description exactly after spaces are collapsed,
     * and several keys share one ID.
     */
    private static Map<String, String> timeZoneMap = new HashMap<String, String>();

    static
    {
        timeZoneMap.put("Hawaii", "US/Hawaii");
        timeZoneMap.put("Alaska", "US/Alaska");
        timeZoneMap.put("Pacific Time (US & Canada)", "US/Pacific");
        timeZoneMap.put("Arizona", "US/Arizona");
        timeZoneMap.put("Mountain Time (US & Canada)", "US/Mountain");
        timeZoneMap.put("Central Time (US & Canada)", "US/Central");
        timeZoneMap.put("Eastern Time (US & Canada)", "US/Eastern");
        timeZoneMap.put("Indiana (East)", "US/East-Indiana");
        timeZoneMap.put("International Date Line West", "Etc/GMT+11");
        timeZoneMap.put("Midway Island", "Pacific/Midway");
        timeZoneMap.put("Samoa", "Pacific/Samoa");
        timeZoneMap.put("Tijuana", "America/Tijuana");
        timeZoneMap.put("Chihuahua", "America/Chihuahua");
        timeZoneMap.put("Mazatlan", "America/Mazatlan");
        timeZoneMap.put("Central America", "CST");
        timeZoneMap.put("Guadalajara", "Mexico/General");
        timeZoneMap.put("Mexico City", "America/Mexico_City");
        timeZoneMap.put("Monterrey", "America/Monterrey");
        timeZoneMap.put("Saskatchewan", "Canada/Saskatchewan");
        timeZoneMap.put("Bogota", "America/Bogota");
        timeZoneMap.put("Lima", "America/Lima");
        timeZoneMap.put("Quito", "EST");
        timeZoneMap.put("Caracas", "America/Caracas");
        timeZoneMap.put("Atlantic Time (Canada)", "Canada/Atlantic");
        timeZoneMap.put("Georgetown", "PRT");
        timeZoneMap.put("La Paz", "America/La_Paz");
        timeZoneMap.put("Santiago", "America/Santiago");
        timeZoneMap.put("Newfoundland", "Canada/Newfoundland");
        timeZoneMap.put("Brasilia", "Brazil/East");
        timeZoneMap.put("Buenos Aires", "America/Buenos_Aires");
        timeZoneMap.put("Greenland", "America/Godthab");
        timeZoneMap.put("Mid-Atlantic", "Etc/GMT+2");
        timeZoneMap.put("Azores", "Atlantic/Azores");
        timeZoneMap.put("Cape Verde Is.", "Atlantic/Cape_Verde");
        timeZoneMap.put("Casablanca", "Africa/Casablanca");
        timeZoneMap.put("Dublin", "Europe/Dublin");
        timeZoneMap.put("Edinburgh", "Etc/GMT");
        timeZoneMap.put("Lisbon", "Europe/Lisbon");
        timeZoneMap.put("London", "Europe/London");
        timeZoneMap.put("Monrovia", "Africa/Monrovia");
        timeZoneMap.put("UTC", "UTC");
        timeZoneMap.put("Amsterdam", "Europe/Amsterdam");
        timeZoneMap.put("Belgrade", "Europe/Belgrade");
        timeZoneMap.put("Berlin", "Europe/Berlin");
        timeZoneMap.put("Bern", "Europe/Berlin");
        timeZoneMap.put("Bratislava", "Europe/Bratislava");
        timeZoneMap.put("Brussels", "Europe/Brussels");
        timeZoneMap.put("Budapest", "Europe/Budapest");
        timeZoneMap.put("Copenhagen", "Europe/Copenhagen");
        timeZoneMap.put("Ljubljana", "Europe/Ljubljana");
        timeZoneMap.put("Madrid", "Europe/Madrid");
        timeZoneMap.put("Paris", "Europe/Paris");
        timeZoneMap.put("Prague", "Europe/Prague");
        timeZoneMap.put("Rome", "Europe/Rome");
        timeZoneMap.put("Sarajevo", "Europe/Sarajevo");
        timeZoneMap.put("Skopje", "Europe/Skopje");
        timeZoneMap.put("Stockholm", "Europe/Stockholm");
        timeZoneMap.put("Vienna", "Europe/Vienna");
        timeZoneMap.put("Warsaw", "Europe/Warsaw");
        timeZoneMap.put("West Central Africa", "CET");
        timeZoneMap.put("Zagreb", "Europe/Zagreb");
        timeZoneMap.put("Athens", "Europe/Athens");
        timeZoneMap.put("Bucharest", "Europe/Bucharest");
        timeZoneMap.put("Cairo", "Africa/Cairo");
        timeZoneMap.put("Harare", "Africa/Harare");
        timeZoneMap.put("Helsinki", "Europe/Helsinki");
        timeZoneMap.put("Istanbul", "Europe/Istanbul");
        timeZoneMap.put("Jerusalem", "Asia/Jerusalem");
        timeZoneMap.put("Kyiv", "Asia/Jerusalem");
        timeZoneMap.put("Minsk", "Europe/Minsk");
        timeZoneMap.put("Pretoria", "Africa/Johannesburg");
        timeZoneMap.put("Riga", "Europe/Riga");
        timeZoneMap.put("Sofia", "Europe/Sofia");
        timeZoneMap.put("Tallinn", "Europe/Tallinn");
        timeZoneMap.put("Vilnius", "Europe/Vilnius");
        timeZoneMap.put("Baghdad", "Asia/Baghdad");
        timeZoneMap.put("Kuwait", "Asia/Kuwait");
        timeZoneMap.put("Moscow", "Europe/Moscow");
        timeZoneMap.put("Nairobi", "Africa/Nairobi");
        timeZoneMap.put("Riyadh", "Asia/Riyadh");
        timeZoneMap.put("St. Petersburg", "Asia/Riyadh");
        timeZoneMap.put("Volgograd", "Europe/Volgograd");
        timeZoneMap.put("Tehran", "Asia/Tehran");
        timeZoneMap.put("Abu Dhabi", "Asia/Baku");
        timeZoneMap.put("Baku", "Asia/Baku");
        timeZoneMap.put("Muscat", "Asia/Muscat");
        timeZoneMap.put("Tbilisi", "Asia/Tbilisi");
        timeZoneMap.put("Yerevan", "Asia/Yerevan");
        timeZoneMap.put("Kabul", "Asia/Kabul");
        timeZoneMap.put("Ekaterinburg", "Asia/Yekaterinburg");
        timeZoneMap.put("Islamabad", "Asia/Yekaterinburg");
        timeZoneMap.put("Karachi", "Asia/Karachi");
        timeZoneMap.put("Tashkent", "Asia/Tashkent");
        timeZoneMap.put("Chennai", "Asia/Kolkata");
        timeZoneMap.put("Kolkata", "Asia/Kolkata");
        timeZoneMap.put("Mumbai", "Asia/Kolkata");
        timeZoneMap.put("New Delhi", "Asia/Kolkata");
        timeZoneMap.put("Sri Jayawardenepura", "Asia/Kolkata");
        timeZoneMap.put("Kathmandu", "Asia/Kathmandu");
        timeZoneMap.put("Almaty", "Asia/Almaty");
        timeZoneMap.put("Astana", "Asia/Almaty");
        timeZoneMap.put("Dhaka", "Asia/Dhaka");
        timeZoneMap.put("Novosibirsk", "Asia/Novosibirsk");
        timeZoneMap.put("Rangoon", "Asia/Rangoon");
        timeZoneMap.put("Bangkok", "Asia/Bangkok");
        timeZoneMap.put("Hanoi", "Asia/Bangkok");
        timeZoneMap.put("Jakarta", "Asia/Jakarta");
        timeZoneMap.put("Krasnoyarsk", "Asia/Krasnoyarsk");
        timeZoneMap.put("Beijing", "CTT");
        timeZoneMap.put("Chongqing", "Asia/Chongqing");
        timeZoneMap.put("Hong Kong", "Asia/Hong_Kong");
        timeZoneMap.put("Irkutsk", "Asia/Irkutsk");
        timeZoneMap.put("Kuala Lumpur", "Asia/Kuala_Lumpur");
        timeZoneMap.put("Singapore", "Asia/Singapore");
        timeZoneMap.put("Taipei", "Asia/Taipei");
        timeZoneMap.put("Perth", "Australia/Perth");
        timeZoneMap.put("Ulaan Bataar", "CTT");
        timeZoneMap.put("Urumqi", "Asia/Urumqi");
        timeZoneMap.put("Osaka", "JST");
        timeZoneMap.put("Sapporo", "JST");
        timeZoneMap.put("Seoul", "Asia/Seoul");
        timeZoneMap.put("Tokyo", "Asia/Tokyo");
        timeZoneMap.put("Yakutsk", "Asia/Yakutsk");
        timeZoneMap.put("Adelaide", "Australia/Adelaide");
        timeZoneMap.put("Darwin", "Australia/Darwin");
        timeZoneMap.put("Brisbane", "Australia/Brisbane");
        timeZoneMap.put("Canberra", "Australia/Canberra");
        timeZoneMap.put("Hobart", "Australia/Hobart");
        timeZoneMap.put("Melbourne", "Australia/Melbourne");
        timeZoneMap.put("Sydney", "Australia/Sydney");
        timeZoneMap.put("Guam", "Pacific/Guam");
        timeZoneMap.put("Port Moresby", "Pacific/Port_Moresby");
        timeZoneMap.put("Vladivostok", "Asia/Vladivostok");
        timeZoneMap.put("Kamchatka", "Asia/Kamchatka");
        timeZoneMap.put("Magadan", "Asia/Magadan");
        timeZoneMap.put("New Caledonia", "Asia/Magadan");
        timeZoneMap.put("Solomon Is.", "Asia/Magadan");
        timeZoneMap.put("Auckland", "Pacific/Auckland");
        timeZoneMap.put("Fiji", "Pacific/Fiji");
        timeZoneMap.put("Marshall Is.", "Pacific/Fiji");
        timeZoneMap.put("Wellington", "Pacific/Fiji");
        timeZoneMap.put("Nuku'alofa", "Pacific/Tongatapu");

    }

    /**
     * Returns a Calendar for d in the account zone named tz. A null name, or one missing from
     * timeZoneMap, falls back to a calendar in the device's default zone.
     */
    public static Calendar convertTimeZone(Date d, String tz)
    {
        Calendar retCal = null;
        if(tz == null)
            retCal = createCal(d);
        else
        {
            // Runs of spaces are collapsed before the lookup, so "Pacific Time  (US & Canada)"
            // with a double space still finds its key.
            String inTz = normalizeString(tz);
            String mappedTz = timeZoneMap.get(inTz);
            if(mappedTz == null)
                retCal = createCal(d);
            else
            {
                TimeZone timeZone = TimeZone.getTimeZone(mappedTz);
                // When the mapped zone's raw offset equals the device's, the default calendar is
                // used instead. Raw offsets leave out daylight saving, so a device already in the
                // account's zone gets its own calendar.
                if(timeZone != null && timeZone.getRawOffset() != TimeZone.getDefault().getRawOffset())
                {
                    GregorianCalendar gregorianCalendar = new GregorianCalendar(timeZone);
                    retCal = gregorianCalendar;
                    gregorianCalendar.setTimeInMillis(d.getTime());
                }
                else
                {
                    retCal = createCal(d);
                }
            }

        }

        return retCal;
    }

    /**
     * A Calendar in the device's default zone and locale, set to d.
     */
    private static Calendar createCal(Date d)
    {
        Calendar retCal = Calendar.getInstance();
        retCal.setTime(d);
        return retCal;
    }

    // Collapses runs of spaces into a single space
    private static String normalizeString(String s)
    {
        StringBuilder retSb = new StringBuilder();

        boolean wasSpace = false;

        for(int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);

            // A character is dropped only when it is a space that follows a space. For "a  b" the
            // second space is skipped, giving "a b". Leading spaces and tabs are left as they are.
            if(!wasSpace || c != ' ')
                retSb.append(c);

            if(c == ' ')
                wasSpace = true;
            else wasSpace = false;
        }

        return retSb.toString();

    }

    /**
     * Formats only the time, either as "H:mm" or as "h:mma" in lower case. For example, 14:05
     * gives "14:05" or "2:05pm". No locale is passed, so the am/pm markers come from the device
     * locale.
     */
    public static String formatStartedEndedAt(Date arg, boolean twentyFourHour)
    {
        SimpleDateFormat format = new SimpleDateFormat(twentyFourHour ? "H:mm" : "h:mma");
        return format.format(arg).toLowerCase();
    }

    /**
     * Picks the pattern from the text itself through isTwentyFourHourClock and parses only a time
     * of day. The date fields default to the epoch day. A parse failure is rethrown as
     * RuntimeException.
     */
    public static Date parseStartedEndedAt(String arg)
    {
        try
        {
            boolean twentyFourHour = isTwentyFourHourClock(arg);
            String pattern = twentyFourHour ? "H:mm" : "h:mma";
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            return format.parse(arg);
        }
        catch(ParseException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Any 'a' or 'p', in either case, marks a 12-hour value. "14:30" counts as 24-hour, while
     * "2:30pm" does not.
     */
    public static boolean isTwentyFourHourClock(String arg)
    {
        arg = arg.toLowerCase();
        return !arg.contains("a") && !arg.contains("p");
    }

    /**
     * Adds decimal hours to d as whole hours plus rounded minutes. For example, 1.75 adds 1 hour
     * and 45 minutes, and 0.3 adds 18 minutes. A negative input such as -0.5 floors to -1 and adds
     * back 30 minutes, a net of -30 minutes.
     */
    public static Date addHours(Date d, double time)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        double hoursTime = Math.floor(time);
        double remainderTime = time - hoursTime;
        double minutesTime = remainderTime * 60;

        c.add(Calendar.HOUR, (int)Math.round(hoursTime));
        c.add(Calendar.MINUTE, (int)Math.round(minutesTime));

        return c.getTime();
    }

    /**
     * Signs in, then replaces the stored account. The request runs first, so a failed sign-in
     * throws before any preferences or rows are touched.
     */
    public static Account signIn(String subdomain, String email, String password, final HarvestDatabaseHelper helper, final Context context)throws Exception
    {
        SignInRequest request = new SignInRequest(subdomain, email, password, helper, context);
        final Account account = (Account)request.execute();

        // Preferences are cleared outside the transaction, so they stay cleared even if the
        // database steps below fail.
        ActivityUtils.clearPrefs(context);

        helper.createTransactionManager().callInTransaction(new Callable<Object>()
        {
            @Override
            public Object call() throws Exception
            {
                helper.refreshUserData();

                Dao<Account, Integer> dao = helper.getAccountDao();
                // Deleting every account row before inserting leaves exactly one stored account,
                // the one just signed in. The active user id is then set to match it.
                PreparedDelete<Account> delete = dao.deleteBuilder().prepare();
                dao.delete(delete);
                dao.create(account);
                SharedPropertiesHelper.setActiveUserId(account.getId(), context);

                return null;
            }
        });

        return account;
    }

    /**
     * Shows a dialog with a message field and a screenshot checkbox. Only the Ok button sends a
     * report, and Cancel does nothing beyond closing the dialog.
     */
    public static void reportIssue(final Context context)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Report Issue");
        alert.setMessage("Report issue will send an error log and other info to our admins.");

        LayoutInflater inflater = LayoutInflater.from(context);
        View issueReportView = inflater.inflate(R.layout.report_issue_dialog, null);
        final EditText input = (EditText)issueReportView.findViewById(R.id.issueText);
        final CheckBox includeScreenshot = (CheckBox)issueReportView.findViewById(R.id.includeScreenshot);

        alert.setView(issueReportView);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String message = input.getText().toString();
                // The text and checkbox are read when Ok is pressed, not when the dialog is built,
                // so the values sent are whatever the user entered.
                uploadReportLog(message, includeScreenshot.isChecked(), context);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        alert.show();
    }

    /**
     * Sends the in-memory log with the user's message. Account parameters and the optional
     * screenshot are added only when the context is an AbstractHarvestActivity. Otherwise params
     * stays null and the screenshot flag is ignored.
     */
    public static void uploadReportLog(String message, boolean addScreenshot, final Context context)
    {
        List<IssueParam> params = null;

        if(context instanceof AbstractHarvestActivity)
        {
            AbstractHarvestActivity aha = (AbstractHarvestActivity)context;
            Account activeAccount = aha.getHelper().getActiveAccount(aha);
            params = buildIssueParams(activeAccount);

            if(addScreenshot)
                aha.addScreenshotToIssue();
        }

        IssueReporter.sendMemLoggerReport(context, message, null, params);
    }

    /**
     * Returns an empty list for a null account. Otherwise it returns three parameters: subdomain,
     * email and time zone description.
     */
    public static List<IssueParam> buildIssueParams(Account a)
    {
        List<IssueParam> params = new ArrayList<IssueParam>();
        if(a != null)
        {
            params.add(new IssueParam("subdomain", a.getSubdomain()));
            params.add(new IssueParam("email", a.getEmail()));
            params.add(new IssueParam("tzdesc", a.getTimezoneDesc()));
        }

        return params;
    }

    /**
     * Runs the same sign-in request as signIn, but keeps the stored account row and its
     * preferences. Only the admin flag, the timestamp-timer flag and the time zone description are
     * copied onto the stored row with the same id.
     */
    public static Account refreshAccountInfo(String subdomain, String email, String password, final HarvestDatabaseHelper helper, final Context context) throws Exception
    {
        SignInRequest request = new SignInRequest(subdomain, email, password, helper, context);
        final Account account = (Account)request.execute();

        helper.createTransactionManager().callInTransaction(new Callable<Object>()
        {
            @Override
            public Object call() throws Exception
            {
                Dao<Account, Integer> dao = helper.getAccountDao();

                // A SQLException here is logged and not rethrown, so the transaction call returns
                // normally and the fetched account is still returned to the caller.
                try
                {
                    Account localAccount = dao.queryForId(account.getId());
                    localAccount.setAdmin(account.isAdmin());
                    localAccount.setTimestampTimers(account.isTimestampTimers());
                    localAccount.setTimezoneDesc(account.getTimezoneDesc());
                    dao.update(localAccount);
                }
                catch(SQLException e)
                {
                    ActivityUtils.loge(HarvestUtils.class, e);
                }

                return null;
            }
        });

        return account;

    }
}
