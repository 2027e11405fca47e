/*
 * Formats due dates as whole-day phrases through PrettyTime. getFormatter removes each built-in
 * PrettyTime unit it lists and registers Day with this class as its format, so durations are
 * expressed in days. PrettyTime then calls format for the number-and-unit text and decorate to add
 * the due, due-in or late wording. The phrases come from string resources read once, when the
 * instance is built.
 */
package app.helper;

import android.content.Context;

import com.fenvirio.R;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.PrettyTime;
import org.ocpsoft.prettytime.TimeFormat;

public class RelativeTimeFormatter implements TimeFormat {

	/**
	 * Shared and built on the first call; its strings come from the context of that first call and
	 * are kept.
	 */
	private static PrettyTime formatter;

	private String pluralDaysText;
	private String singularDayText;
	private String todayText;
	private String dueText;
	private String dueInText;
	private String lateText;

	private RelativeTimeFormatter(Context context) {
		pluralDaysText = context.getString(R.string.time_format_days);
		singularDayText = context.getString(R.string.time_format_day);
		todayText = context.getString(R.string.time_format_today);
		dueText = context.getString(R.string.time_format_due);
		dueInText = context.getString(R.string.time_format_due_in);
		lateText = context.getString(R.string.time_format_late);
	}
	
	public static PrettyTime getFormatter(Context context) {
		if (formatter == null) {
			formatter = new PrettyTime();
			formatter.removeUnit(org.ocpsoft.prettytime.units.Year.class);
			formatter.removeUnit(org.ocpsoft.prettytime.units.Month.class);
			formatter.removeUnit(org.ocpsoft.prettytime.units.Week.class);
			formatter.removeUnit(org.ocpsoft.prettytime.units.Day.class);
			formatter.removeUnit(org.ocpsoft.prettytime.units.Hour.class);
			formatter.removeUnit(org.ocpsoft.prettytime.units.Minute.class);
			formatter.removeUnit(org.ocpsoft.prettytime.units.Second.class);
			formatter.removeUnit(org.ocpsoft.prettytime.units.Millisecond.class);
			formatter.removeUnit(org.ocpsoft.prettytime.units.JustNow.class);
			formatter.registerUnit(new org.ocpsoft.prettytime.units.Day(), new RelativeTimeFormatter(context));
		}
		return formatter;
	}

	// A remainder on top of a positive day count is counted as one more day
	private long getAdjustedDays(Duration period) {
		// A quantity of -1 with no remainder maps to 0, so it reads as today.
		if (period.getQuantity() == -1 && period.getDelta() == 0) {
			return 0;
		} else if (period.getQuantity() > 0 && period.getDelta() > 0) {
			// Example: a quantity of 2 with a positive delta becomes 3. Negative quantities pass
			// through unchanged.
			return period.getQuantity() + 1;
		}
		return period.getQuantity();
	}

	@Override
	public String decorate(Duration rp, String pv) {
		// Zero puts the due prefix before the value. Otherwise isInPast() decides between a
		// trailing late suffix and a due-in prefix.
		if (getAdjustedDays(rp) == 0) {
			return dueText + " " + pv;
		} else if (rp.isInPast()){
			return pv + " " + lateText;
		} else {
			return dueInText + " " + pv;
		}
	}

	@Override
	public String format(Duration rp) {
		// Example: an adjusted value of -3 gives "3" plus the plural text, and decorate then
		// appends the late text because the duration is in the past.
		long daysUntil = getAdjustedDays(rp);
		if (daysUntil == 0) {
			return todayText;
		} else if (Math.abs(daysUntil) > 1) {
			return Math.abs(daysUntil) + " " + pluralDaysText;
		}
		// Reached only when the absolute value is 1.
		return Math.abs(daysUntil) + " " + singularDayText;
	}

	@Override
	public String formatUnrounded(Duration rp) {
		// There is no separate unrounded form; both unrounded methods reuse the rounded ones.
		return format(rp);
	}

	@Override
	public String decorateUnrounded(Duration rp, String pv) {
		return decorate(rp, pv);
	}

}
