/*
 * Dialog click handler that runs the activity's timer action with the originating
 * TimerClickListener's restart flag, whichever dialog button it receives.
 */
package com.fenvirio.app;

import android.content.DialogInterface;

class TimerConfirmListener implements DialogInterface.OnClickListener {

    final TimerClickListener clickListener;

    TimerConfirmListener(TimerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.activity.onTimerAction(clickListener.restart);
    }
}
