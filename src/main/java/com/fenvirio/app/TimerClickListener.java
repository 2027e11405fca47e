/*
 * Handles clicks on the start and restart buttons: the activity's timer action runs at once when
 * the entry's date is today, otherwise a warning dialog is shown and confirming it runs the same
 * action with the same restart flag.
 */
package com.fenvirio.app;

import android.view.View;

class TimerClickListener implements View.OnClickListener {
    final EditTimesheetActivity activity;
    final boolean restart;

    TimerClickListener(EditTimesheetActivity activity, boolean restart) {
        this.activity = activity;
        this.restart = restart;
    }

    @Override
    public void onClick(final View v) {
        if (activity.isSpentToday()) {
            activity.onTimerAction(restart);
        } else {

            // if not today provide warning
            TimesheetEntries.showStartNotTodayDialog(activity, new TimerConfirmListener(this));
        }
    }
}
