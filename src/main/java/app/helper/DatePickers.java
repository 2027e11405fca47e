/*
 * Shows a date-picker dialog fragment and routes the picked date to a caller callback.
 * showDatePickerDialog wraps the callback in a platform listener and shows a new
 * DatePickerFragment under the given tag through the activity's support fragment manager.
 * setDateListener attaches a fresh wrapper to an existing fragment, because the listener lives
 * only in a field.
 */
package app.helper;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.fenvirio.R;

public class DatePickers {

  private static OnDateSetListener createListener(final DateSetCallback callback) {
    return new OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int month, int day) {
        callback.onDateSet(view, year, month, day);
      }
    };
  }

  /**
   * The fragment must be a DatePickerFragment, or the cast throws ClassCastException.
   */
  public static void setDateListener(Fragment fragment, DateSetCallback callback) {
    DatePickerFragment frag = (DatePickerFragment) fragment;
    frag.setDateListener(createListener(callback));
  }

  private static void showDialog(Context context, OnDateSetListener listener, int year, int month,
      int day, String tag) {
    // The context must be an AppCompatActivity; any other context fails this cast.
    androidx.appcompat.app.AppCompatActivity contextCompat = (androidx.appcompat.app.AppCompatActivity) context;
    DatePickerFragment picker = DatePickerFragment.newInstance(listener, year, month, day);
    picker.show(contextCompat.getSupportFragmentManager(), tag);
  }

  public static void showDatePickerDialog(Context context, DateSetCallback callback, int year, int month,
      int day, String tag) {
    showDialog(context, createListener(callback), year, month, day, tag);
  }


  public static interface DateSetCallback {

    void onDateSet(View view, int year, int month, int day);

  }

  public static class DatePickerFragment extends androidx.fragment.app.DialogFragment {

    private int year;
    int month;
    int day;
    private OnDateSetListener dateListener;

    /**
     * Values are held only in fields, not in fragment arguments. The system recreates a fragment
     * through its empty constructor, so setDateListener is the way to give such a fragment a
     * listener again.
     */
    public static DatePickerFragment newInstance(OnDateSetListener listener, int year, int month, int day) {
      DatePickerFragment fragment = new DatePickerFragment();
      fragment.dateListener = listener;
      fragment.year = year;
      fragment.month = month;
      fragment.day = day;
      return fragment;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The month follows the platform dialog's zero-based convention and is passed through
      // unchanged in both directions.
      return new DatePickerDialog(getActivity(), R.style.Theme_Harvest_Dialog_DateTime, dateListener, year,
          month, day);
    }

    public void setDateListener(OnDateSetListener dateListener) {
      this.dateListener = dateListener;
    }

  }

}
