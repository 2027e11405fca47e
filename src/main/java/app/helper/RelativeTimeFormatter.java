package app.helper;

import android.content.Context;

import com.fenvirio.R;

public class RelativeTimeFormatter implements m.b.a.d_2 {

	private static m.b.a.c_2 formatter;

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
	
	/**
	 * Built once, with the strings of the first context passed in. Later calls ignore their
	 * context. Only strings are copied, so the static cache keeps no Context.
	 */
	public static m.b.a.c_2 getFormatter(Context context) {
		if (formatter == null) {
			formatter = new m.b.a.c_2();
			formatter.l(m.b.a.h.m_2.class);
			formatter.l(m.b.a.h.i_2.class);
			formatter.l(m.b.a.h.l_2.class);
			formatter.l(m.b.a.h.b.class);
			formatter.l(m.b.a.h.d_2.class);
			formatter.l(m.b.a.h.h_2.class);
			formatter.l(m.b.a.h.j_2.class);
			formatter.l(m.b.a.h.g_2.class);
			formatter.l(m.b.a.h.e_2.class);
			formatter.k(new m.b.a.h.b(), new RelativeTimeFormatter(context));
		}
		return formatter;
	}

	// A remainder on top of a positive day count is counted as one more day
	private long getAdjustedDays(m.b.a.a period) {
		// A value of -1 with no remainder counts as zero, which shows as today.
		if (period.a() == -1 && period.f() == 0) {
			return 0;
		} else if (period.a() > 0 && period.f() > 0) {
			return period.a() + 1;
		}
		return period.a();
	}

	@Override
	public String b(m.b.a.a rp, String pv) {
		// Zero puts the due prefix before the value. Otherwise d() decides between a trailing late
		// suffix and a due-in prefix.
		if (getAdjustedDays(rp) == 0) {
			return dueText + " " + pv;
		} else if (rp.d()){
			return pv + " " + lateText;
		} else {
			return dueInText + " " + pv;
		}
	}

	@Override
	public String c(m.b.a.a rp) {
		// The sign is dropped, so -3 and 3 both give "3 days", and only 1 uses the singular.
		long daysUntil = getAdjustedDays(rp);
		if (daysUntil == 0) {
			return todayText;
		} else if (Math.abs(daysUntil) > 1) {
			return Math.abs(daysUntil) + " " + pluralDaysText;
		}
		return Math.abs(daysUntil) + " " + singularDayText;
	}

}
