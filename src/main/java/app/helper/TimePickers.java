/*
 * Shows a time picker as a dialog fragment, adapting TimeSetCallback to the platform's time-set
 * listener. showTimePicker builds the listener and the fragment and shows it under the given tag.
 * attachTimeListener sets a listener on an existing fragment. The listener is kept only in a
 * field, not in the arguments, so a fragment the system recreates has none until one is attached.
 */
package app.helper;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenvirio.R;

public class TimePickers {
    public interface TimeSetCallback {
        void onTimeSet(View view, int hour, int minute);
    }

    private static TimePickerDialog.OnTimeSetListener toListener(final TimeSetCallback callback) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The picker widget is passed on as the plain View the callback expects.
                callback.onTimeSet(view, hourOfDay, minute);
            }
        };
    }

    /**
     * The fragment must be a TimePickerFragment, or the cast throws.
     */
    public static void attachTimeListener(Fragment f, TimeSetCallback callback) {
        ((TimePickerFragment) f).setListener(toListener(callback));
    }

    private static void showDialog(Context c, TimePickerDialog.OnTimeSetListener listener, int hour, int minute, boolean is24HourView, String fragmentTag) {
        DialogFragment fragment = TimePickerFragment.newInstance(listener, hour, minute, is24HourView);
        // The context must be an AppCompatActivity, since its support fragment manager hosts the
        // dialog.
        fragment.show(((androidx.appcompat.app.AppCompatActivity) c).getSupportFragmentManager(), fragmentTag);
    }

    public static void showTimePicker(Context c, TimeSetCallback callback, int hour, int minute, boolean is24HourView, String fragmentTag) {
        showDialog(c, toListener(callback), hour, minute, is24HourView, fragmentTag);
    }

    public static class TimePickerFragment extends DialogFragment {
        private TimePickerDialog.OnTimeSetListener listener;
        private int hour;
        private int minute;
        private boolean is24HourView;

        public static TimePickerFragment newInstance(TimePickerDialog.OnTimeSetListener listener,
                                                     int hour, int minute, boolean is24HourView) {
            TimePickerFragment tpf = new TimePickerFragment();
            // The listener is set directly, while hour, minute and clock mode are also copied into
            // the arguments, which survive recreation.
            tpf.listener = listener;
            tpf.hour = hour;
            tpf.minute = minute;
            tpf.is24HourView = is24HourView;
            Bundle args = new Bundle();
            args.putInt("hour", hour);
            args.putInt("minute", minute);
            args.putBoolean("is24HourView", is24HourView);
            tpf.setArguments(args);

            return tpf;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Built from the values set in newInstance, which are also kept in the fragment's
            // arguments so that a recreated fragment shows the same time.
            Bundle args = getArguments();
            if (args != null) {
                hour = args.getInt("hour", hour);
                minute = args.getInt("minute", minute);
                is24HourView = args.getBoolean("is24HourView", is24HourView);
            }
            // The dialog reports the hour of day from 0 to 23 whatever the display mode.
            TimePickerDialog dateDialog = new TimePickerDialog(getActivity(),
                    R.style.Theme_Harvest_Dialog_DateTime, listener,
                    hour,
                    minute,
                    is24HourView);

            return dateDialog;
        }

        public void setListener(TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }
    }
}
