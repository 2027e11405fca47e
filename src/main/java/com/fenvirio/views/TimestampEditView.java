/*
 * Labelled time field that stores an hour and minute, shows them as 24-hour or am/pm text per the
 * formatter's clock setting, and opens a time picker on tap. Values come in through setValue as
 * formatted text or the word "Now" and go out through getValue as formatted text. Picker results
 * arrive in onTimeSet, update the display and go to the listener. Hours below zero mark the field
 * unset. State survives recreation through the saved Bundle, and reattachTimePicker reconnects a
 * picker dialog that outlived the view.
 */
package com.fenvirio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvirio.R;

import app.helper.InputFormatter;
import app.helper.TimePickers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampEditView extends LinearLayout implements TimePickers.TimeSetCallback {

    /**
     * Both formats are static and shared by every instance; GMT keeps formatting and parsing free
     * of offset shifts and matches the GMT calendars used to build and read times.
     */
    private static final DateFormat hourFormat = new SimpleDateFormat("H:mm", Locale.US);
    private static final DateFormat amPmFormat = new SimpleDateFormat("h:mma", Locale.US);

    static {
        hourFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        amPmFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private String label;
    private int hours;
    private int minutes;
    /**
     * True while the value is "Now"; the stored time is then re-read from the clock whenever
     * getValue runs.
     */
    private boolean isNow;
    private TextView labelView;
    private TextView valueView;
    private InputFormatter formatter;
    private OnTimeSetListener listener;

    public interface OnTimeSetListener {
        void onTimeSet(int hours, int minutes);
    }

    public TimestampEditView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TimestampEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        formatter = new InputFormatter();

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TimestampEditView, defStyle, 0);

        label = a.getString(0);
        a.recycle();

        LayoutInflater.from(context).inflate(R.layout.view_timestamp_edit, this, true);
        labelView = (TextView) this.findViewById(R.id.timestamp_label);
        valueView = (TextView) this.findViewById(R.id.timestamp_value);
        valueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unset field opens the picker at the current local time instead of the stored
                // -1.
                int hours = isUnset() ? new Date().getHours() : TimestampEditView.this.hours;
                int minutes = isUnset() ? new Date().getMinutes() : TimestampEditView.this.minutes;
                TimePickers.showTimePicker(getContext(), TimestampEditView.this,
                        hours, minutes, formatter.isClock24h(),
                        "time_picker" + getId());
            }
        });
        setLabel(label);
    }

    private Calendar getCalendar(boolean local) {
        Calendar calendar = Calendar.getInstance();
        // Non-local calendars use GMT, the same zone as the formats, so 14:05 set here formats
        // back as 14:05.
        if (!local) calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        return calendar;
    }

    public boolean isUnset() {
        // A new view starts at hours 0, so it counts as set until setValue stores -1.
        return hours < 0;
    }

    private String formatTime(Date time) {
        // isClock24h() true selects "H:mm" (e.g. 14:05); false selects "h:mma", e.g. "2:05pm"
        // after lowercasing.
        DateFormat format = formatter.isClock24h() ? hourFormat : amPmFormat;
        return format.format(time).toLowerCase();
    }

    private Date parseTime(String time) throws ParseException {
        DateFormat format = formatter.isClock24h() ? hourFormat : amPmFormat;
        return format.parse(time);
    }

    private void setToNow() {
        captureCurrentTime();
        // The display reads "Now" while hours and minutes hold the captured clock time.
        valueView.setText("Now");
    }

    private void setTime(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
        if (this.hours >= 0) {
            Calendar calendar = getCalendar(false);
            calendar.set(Calendar.HOUR_OF_DAY, this.hours);
            calendar.set(Calendar.MINUTE, this.minutes);
            valueView.setText(formatTime(calendar.getTime()));
        } else {
            valueView.setText("");
        }
    }

    private void captureCurrentTime() {
        // Capture time now
        Date now = new Date();
        // Local zone here, since the current wall-clock time is wanted, not GMT.
        Calendar calNow = getCalendar(true);
        calNow.setTime(now);
        this.hours = calNow.get(Calendar.HOUR_OF_DAY);
        this.minutes = calNow.get(Calendar.MINUTE);
    }

    @Override
    public void onTimeSet(View view, int hour, int minute) {
        isNow = false;
        setTime(hour, minute);
        if (listener != null) listener.onTimeSet(hour, minute);
    }

    public int getHours() {
        return hours;
    }

    public String getLabel() {
        return label;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getValue() {
        // For "Now", the time is re-read at each call, so the result is the time of the call,
        // never the word "Now".
        if (isNow) captureCurrentTime();
        String value = null;
        if (!isUnset()) {
            Calendar calendar = getCalendar(false);
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            value = formatTime(calendar.getTime());
        }
        return value;
    }

    public void reattachTimePicker(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The cast requires the view to live in an AppCompatActivity.
            AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();

            Fragment fragment = appCompatActivity.getSupportFragmentManager()
                    .findFragmentByTag("time_picker" + getId());
            if (fragment != null) {
                TimePickers.attachTimeListener(fragment, this);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            hours = bundle.getInt("hours");
            minutes = bundle.getInt("minutes");
            isNow = bundle.getBoolean("isNow");
            // A restored "Now" captures the current time again instead of keeping the saved one.
            if (isNow) {
                setToNow();
            } else {
                setTime(hours, minutes);
            }
            // onSaveInstanceState nested the parent's own state under "state", so it is unwrapped
            // before being passed up.
            state = bundle.getParcelable("state");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("state", super.onSaveInstanceState());
        bundle.putInt("hours", hours);
        bundle.putInt("minutes", minutes);
        bundle.putBoolean("isNow", isNow);
        return bundle;
    }

    public void setLabel(String label) {
        this.label = label;
        labelView.setText(label);
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setValue(String timestamp) {
        try {
            if ("Now".equals(timestamp)) {
                isNow = true;
                setToNow();
            } else {
                isNow = false;
                setValue(parseTime(timestamp));
            }
        } catch (Exception e) {
            setValue((Date) null);
        }
    }

    private void setValue(Date time) {
        if (time != null) {
            Calendar calendar = getCalendar(false);
            calendar.setTime(time);
            // Parsing "14:05" with the GMT format and reading it through a GMT calendar gives
            // hours 14 and minutes 5.
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
            valueView.setText(formatTime(time));
        } else {
            hours = -1;
            minutes = -1;
            valueView.setText("");
        }
    }
}
