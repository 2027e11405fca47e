/*
 * Maps calendar dates to day and week positions within a fixed range of whole weeks for paged day
 * and week views, and formats the dates those views show. A static initializer computes the range
 * start, end and totals once from the configured first weekday. dayAt, getDayIndex, getWeekIndex
 * and getWeekStart convert between positions and dates relative to that start. getDateOnWeekday
 * and getWeekStartOf find a weekday within the same app week, which ISO weeks do not always match.
 * The nested name classes supply analytics event names per screen, and the fetch methods turn a
 * date into a service command for the database helper.
 */
package app.helper;

import android.content.Context;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.ServiceCommand;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.format.DateFormats;

public class WeekDates {

	/**
	 * The bounds fall on the configured first and last weekday, so the range holds only whole
	 * weeks.
	 */
	private static LocalDate rangeStart;
	private static LocalDate rangeEnd;
	/**
	 * Public and mutable; set by initRange, with totalWeeks being totalDays divided by 7.
	 */
	public static int totalDays;
	public static int totalWeeks;

	private static final DateTimeFormatter longDateFormat = DateTimeFormat.forPattern("d MMM yyyy");
	private static final DateTimeFormatter dayMonthFormat = DateTimeFormat.forPattern("d MMM");
	private static final DateTimeFormatter dayFormat = DateTimeFormat.forPattern("d");
	private static final DateTimeFormatter isoDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");

	/**
	 * There is no upper bound check; an index past totalDays still returns a date beyond rangeEnd.
	 */
	public static LocalDate dayAt(int index) throws IllegalArgumentException {
		if (index < 0) {
			throw new IllegalArgumentException("position cannot be negative");
		}
		return rangeStart.plusDays(index);
	}

	public static String formatIsoDate(LocalDate date) {
		return isoDateFormat.print(date);
	}

	public static List<String> getWeekDateStrings(LocalDate date) {
		LocalDate startDate = getWeekStartOf(date);
		List<String> stringChildren = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			stringChildren.add(formatIsoDate(startDate.plusDays(i)));
		}
		return stringChildren;
	}

	public static LocalDate parseIsoDate(String isoString) {
		return isoDateFormat.parseLocalDate(isoString);
	}

	/**
	 * A null date gives 0, the same index as rangeStart; dates before rangeStart give negative
	 * indexes.
	 */
	public static int getDayIndex(LocalDate date) {
		if(date != null){
			return Days.daysBetween(rangeStart, date).getDays();
		}
		return 0;
	}

	/**
	 * Joda's withDayOfWeek stays inside the Monday-to-Sunday ISO week. A lookup that lands after
	 * the date is therefore moved back seven days, into the week that contains the date.
	 */
	public static LocalDate getWeekStart(int weekIndex) throws IllegalArgumentException {
		if (weekIndex < 0) {
			throw new IllegalArgumentException("position cannot be negative");
		}
		InputFormatter f = new InputFormatter();
		LocalDate date = rangeStart.plusDays(weekIndex * 7);
		LocalDate weekStart = date.withDayOfWeek(f.getWeekStartIndex(true));
		if (date.isBefore(weekStart)) { //rolling beyond current week
			return weekStart.minusDays(7);
		}
		return weekStart;
	}

	public static String toLocalizedIsoDate(LocalDate date){
		String isoDateString = formatIsoDate(date);
		try {
			return DateFormats.toLocalizedDate(isoDateString);
		} catch (ParseException e) {
			// The ParseException is rethrown unchecked, so callers need no try block.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The end date always prints in full, and the start drops the parts it shares with the end.
	 * Example: a week within one month prints only the start day before the full end date. A week
	 * crossing months within one year prints "28 Mar - 3 Apr" followed by the end year. A week
	 * crossing years prints the start in full.
	 */
	public static String getWeekRangeLabel(int weekIndex) {
		LocalDate startDate = getWeekStart(weekIndex);
		LocalDate endDate = startDate.plusDays(6);
		DateTimeFormatter formatter;
		if(startDate.getMonthOfYear() == endDate.getMonthOfYear()){
			formatter = dayFormat;
		} else if(startDate.getYear() == endDate.getYear()){
			formatter = dayMonthFormat;
		} else {
			formatter = longDateFormat;
		}
		return formatter.print(startDate) + " - " + longDateFormat.print(endDate);
	}


	/**
	 * withDayOfWeek picks the weekday inside the ISO week, which can lie in a neighbouring app
	 * week when the first weekday is not Monday. Comparing app week indexes corrects this.
	 * Example: with weeks starting Sunday, a Sunday base date and a Saturday target, ISO gives the
	 * Saturday before, which is in the previous app week, so seven days are added.
	 */
	public static LocalDate getDateOnWeekday(LocalDate baseDate, int dayOfWeek){
		LocalDate closestWeekStart = baseDate.withDayOfWeek(dayOfWeek);
		int baseDateWeekIndex = getWeekIndex(baseDate);
		int resultWeekIndex = getWeekIndex(closestWeekStart);
		if(baseDateWeekIndex == resultWeekIndex){
			return closestWeekStart;
		} else if(baseDateWeekIndex < resultWeekIndex){
			return closestWeekStart.minusDays(7);
		} else {
			return closestWeekStart.plusDays(7);
		}
	}

	public static int getWeekIndex(LocalDate date) {
		if(date != null){
			// Integer division of the day index, so days 0 to 6 are week 0 and day 7 starts week
			// 1.
			return getDayIndex(date) / 7;
		}
		return 0;
	}

	public static LocalDate getWeekStartOf(LocalDate date) {
		InputFormatter f = new InputFormatter();
		return getDateOnWeekday(date, f.getWeekStartIndex(true));
	}

	/**
	 * Each bound is moved within its ISO week to the configured first or last weekday, and
	 * totalDays counts both ends. It runs from the static block on class load and recomputes from
	 * the current setting on each call.
	 */
	public static void initRange() {
		InputFormatter f = new InputFormatter();
		rangeStart = new LocalDate(1900, 1, 1).withDayOfWeek(f.getWeekStartIndex(true));
		rangeEnd = new LocalDate(2100, 12, 31).withDayOfWeek(f.getWeekEndIndex(true));
		totalDays = Days.daysBetween(rangeStart, rangeEnd).getDays() + 1;
		totalWeeks = totalDays / 7;
	}

	static {
		initRange();
	}

	/**
	 * Analytics event and screen names for the paged views. The base class returns the timesheet
	 * names, DefaultNames keeps them, and ExpenseNames overrides each one with the expense names.
	 */
	public abstract static class TimesheetNames {

		public String getJumpToDateEvent() {
			return "timesheet_jumped_to_date";
		}

		public String getNextPeriodEvent() {
			return "timesheet_navigated_to_next_day";
		}

		public String getPrevPeriodEvent() {
			return "timesheet_navigated_to_prev_day";
		}

		public String getJumpToTodayEvent() {
			return "timesheet_jumped_to_today";
		}

		public String getScreenName() {
			return "Timesheets";
		}

	}

	public static class ExpenseNames extends TimesheetNames {

		@Override
		public String getJumpToDateEvent() {
			return "expenses_jumped_to_date";
		}

		@Override
		public String getNextPeriodEvent() {
			return "expenses_navigated_to_next_week";
		}

		@Override
		public String getPrevPeriodEvent() {
			return "expenses_navigated_to_prev_week";
		}

		@Override
		public String getJumpToTodayEvent() {
			return "expenses_jumped_to_this_week";
		}

		@Override
		public String getScreenName() {
			return "Expenses";
		}

	}


	public static class DefaultNames extends TimesheetNames {

	}

	public static void fetchDayEntries(Context context, String date, boolean forceSync, boolean fetchWeek) {
		sendServiceCommand(context, ServiceCommand.Type.FetchDayEntries, date, forceSync, fetchWeek);
	}

	public static void fetchExpenses(Context context, String startOfPeriod, boolean forceSync) {
		sendServiceCommand(context, ServiceCommand.Type.FetchExpenses, startOfPeriod, forceSync, false);
	}

	/**
	 * Without fetchMultipleWeeks, the given date is converted as is; with it, the date is first
	 * moved to the start of its app week. fetchExpenses always passes false, so its
	 * start-of-period string is used unchanged.
	 */
	private static void sendServiceCommand(Context context, ServiceCommand.Type commandType, String dateWithinWeek,
										   boolean forceSync, boolean fetchMultipleWeeks) {

		ServiceCommand.Data data = new ServiceCommand.Data(forceSync, fetchMultipleWeeks);
		int queryParam;
		if(!fetchMultipleWeeks){
			queryParam = DateFormats.toDateInt(dateWithinWeek);
		} else {
			String weekStart = formatIsoDate(getWeekStartOf(parseIsoDate(dateWithinWeek)));
			queryParam = DateFormats.toDateInt(weekStart);
		}
		ServiceCommand command = ServiceCommand.create(commandType, queryParam, data.toJson());

		// forceSync goes both into the command data and to startCommand.
		HarvestApplication.getDatabaseHelper().startCommand(command, context, forceSync);
	}


}
