/*
 * Immutable start/end date pair for report periods, built from a preset name: "week", "semimonth",
 * "month", "quarter" or "year". ofPreset gives the period that contains today. next starts one day
 * after the current end, and previous ends one day before the current start, each then fitting the
 * new period to the preset. An unknown preset gives a one-day range in ofPreset and leaves the
 * range unchanged in next and previous; a null preset throws NullPointerException from the string
 * switch. The key getters format dates as yyyyMMdd.
 */
package com.fenvirio.app.reports;

import app.helper.WeekDates;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Value object for handling pairs of from/to dates.
 */
public class DateRange implements Serializable {

  private final LocalDate startDate;
  private final LocalDate endDate;

  public DateRange(LocalDate startDate, LocalDate endDate) {
    this.startDate = startDate;
    this.endDate = endDate;
  }

  public static DateRange ofPreset(String preset) {

    // Starts from today's local date; each case then moves the start to the first day of its
    // period.
    LocalDate rangeStartDate = new LocalDate();
    LocalDate rangeEndDate;

    switch (preset) {
      case "week":
        rangeStartDate = WeekDates.getWeekStartOf(rangeStartDate);
        rangeEndDate = rangeStartDate.plusDays(6);
        break;
      case "semimonth":
        // Days 1 to 15 map to the 1st through the 15th; any later day maps to the 16th through
        // month end, so 20 February in a leap year gives 16 to 29 February.
        if (rangeStartDate.getDayOfMonth() <= 15) {
          rangeEndDate = rangeStartDate.withDayOfMonth(15);
          rangeStartDate = rangeStartDate.withDayOfMonth(1);
        } else {
          rangeEndDate = rangeStartDate.withDayOfMonth(1).plusMonths(1).minusDays(1);
          rangeStartDate = rangeStartDate.withDayOfMonth(16);
        }
        break;
      case "month":
        rangeStartDate = rangeStartDate.withDayOfMonth(1);
        rangeEndDate = rangeStartDate.plusMonths(1).minusDays(1);
        break;
      case "quarter":
        // Maps the month to its quarter's first month: for August, (8 − 1) / 3 × 3 + 1 = 7, so the
        // range runs from 1 July to 30 September.
        rangeStartDate = rangeStartDate.withDayOfMonth(1).withMonthOfYear((rangeStartDate.getMonthOfYear() - 1) / 3 * 3 + 1);
        rangeEndDate = rangeStartDate.plusMonths(3).minusDays(1);
        break;
      case "year":
        rangeStartDate = rangeStartDate.withDayOfYear(1);
        rangeEndDate = rangeStartDate.plusYears(1).minusDays(1);
        break;
      default:
        rangeEndDate = rangeStartDate;
        break;
    }
    return new DateRange(rangeStartDate, rangeEndDate);
  }

  public static DateRange next(String preset, DateRange currentRange) {

    // The new period starts the day after currentRange ends, so the current range is expected to
    // end on a period boundary.
    LocalDate newRangeStartDate = currentRange.endDate.plusDays(1);
    LocalDate newRangeEndDate;

    switch (preset) {
      case "week":
        newRangeEndDate = newRangeStartDate.plusDays(6);
        break;
      case "semimonth":

        // A start on the 1st gives the first half of the month; any other start, normally the
        // 16th, runs to month end, so a 16 April start gives 16 to 30 April.
        if (newRangeStartDate.getDayOfMonth() == 1) {
          newRangeEndDate = newRangeStartDate.withDayOfMonth(15);
        } else {
          newRangeEndDate = newRangeStartDate.withDayOfMonth(1).plusMonths(1).minusDays(1);
        }
        break;
      case "month":
        // Adding a month and subtracting a day keeps month lengths right: a 1 February start ends
        // on 28 or 29 February.
        newRangeEndDate = newRangeStartDate.plusMonths(1).minusDays(1);
        break;
      case "quarter":
        newRangeEndDate = newRangeStartDate.plusMonths(3).minusDays(1);
        break;
      case "year":
        newRangeEndDate = newRangeStartDate.plusYears(1).minusDays(1);
        break;
      default:
        newRangeEndDate = currentRange.endDate;
        newRangeStartDate = currentRange.startDate;
        break;
    }
    return new DateRange(newRangeStartDate, newRangeEndDate);
  }

  public static DateRange previous(String preset, DateRange currentRange) {

    // The new period ends the day before currentRange starts.
    LocalDate newRangeEndDate = currentRange.startDate.minusDays(1);
    LocalDate newRangeStartDate;

    switch (preset) {
      case "week":
        newRangeStartDate = newRangeEndDate.minusDays(6);
        break;
      case "semimonth":
        if (newRangeEndDate.getDayOfMonth() <= 15) {
          newRangeStartDate = newRangeEndDate.withDayOfMonth(1);
        } else {
          newRangeStartDate = newRangeEndDate.withDayOfMonth(16);
        }
        break;
      case "month":
        newRangeStartDate = newRangeEndDate.withDayOfMonth(1);
        break;
      case "quarter":
        // From an end such as 30 June, going back two months gives 30 April and then 1 April, a
        // three-month quarter.
        newRangeStartDate = newRangeEndDate.minusMonths(2).withDayOfMonth(1);
        break;
      case "year":
        newRangeStartDate = newRangeEndDate.withDayOfYear(1);
        break;
      default:
        newRangeEndDate = currentRange.endDate;
        newRangeStartDate = currentRange.startDate;
        break;
    }
    return new DateRange(newRangeStartDate, newRangeEndDate);
  }

  public LocalDate getStartDate() {
    return startDate;
  }

  public String getStartDateKey() {
    // yyyyMMdd keys compare in date order as plain strings.
    return this.startDate.toString("yyyyMMdd");
  }

  public LocalDate getEndDate() {
    return endDate;
  }

  public String getEndDateKey() {
    return this.endDate.toString("yyyyMMdd");
  }
}
