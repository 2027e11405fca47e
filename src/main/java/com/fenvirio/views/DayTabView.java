/*
 * Tab header for one day: inflates a layout with a week-day label and a total, names the day, uses
 * the "today" colors when the date is today, and shows a formatted zero total until
 * setTotalHoursText replaces it. Created without a date, it shows only the zero total.
 */
package com.fenvirio.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvirio.R;

import app.helper.InputFormatter;

import org.joda.time.LocalDate;

public class DayTabView extends RelativeLayout {

    /**
     * Static, so the names array is loaded from resources once and shared by every tab.
     */
    private static String[] weekDayNames;
    private LocalDate date;
    private TextView weekDayView;
    private TextView totalView;

    public DayTabView(Context context) {
        super(context);
        init(context);
    }

    public DayTabView(Context context, LocalDate date) {
        super(context);
        this.date = date;
        init(context);
    }

    private String getWeekDayName(int day) {
        if (weekDayNames == null) {
            weekDayNames = getResources().getStringArray(R.array.week_days);
        }
        // Joda numbers days Monday 1 to Sunday 7, so the array is read Monday-first with seven
        // entries: Wednesday (3) reads index 2.
        return weekDayNames[day - 1];
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_day_tab, this, true);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        weekDayView = (TextView) this.findViewById(R.id.week_day);
        totalView = (TextView) this.findViewById(R.id.total);
        if (date != null) {
            weekDayView.setText(getWeekDayName(date.getDayOfWeek()));
            if (date.isEqual(new LocalDate())) {
                weekDayView.setTextColor(getResources().getColorStateList(
                        R.color.tab_text_color_inverse_today));
                totalView.setTextColor(getResources().getColorStateList(
                        R.color.tab_text_color_inverse_today_light));
            }
            // The description joins Joda's locale day name with the total view's description from
            // the layout, read here before the total text is set.
            setContentDescription(
                    date.dayOfWeek().getAsText() + " " + totalView.getContentDescription());
        }
        totalView.setText(new InputFormatter().formatValue(0.0F));
    }

    public void setTotalHoursText(String hours) {
        totalView.setText(hours);
    }
}
