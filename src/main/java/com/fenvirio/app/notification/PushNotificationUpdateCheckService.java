/*
 * Handles three kinds of background work queued under one job id: an update check run on demand, a
 * push-triggered update check that waits for the network, and stopping a timer with a server round
 * trip. Work arrives through onHandleWork, which dispatches on the intent action. A push check
 * that finds no network is re-sent through an AlarmManager alarm that loops back into the same
 * action. The static attemptCount is shared across service instances and caps those retries;
 * enqueueWork and each check that runs reset it to 0. onCreate must obtain the AlarmManager before
 * any retry is scheduled.
 */
package com.fenvirio.app.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.TimesheetEntries;
import api.request.DayEntryFetch;
import api.request.DayEntrySync2;
import api.request.NetworkHelper;
import api.request.WeeklyUpdateCheck;
import app.error.BaseApiException;
import app.format.DateFormats;
import app.helper.AccountSession;
import app.helper.WeekDates;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.HarvestLog;

import java.util.Date;

public class PushNotificationUpdateCheckService extends JobIntentService {

  private static final String ACTION_CHECK_FOR_UPDATES = "ACTION_CHECK_FOR_UPDATES";
  private static final String ACTION_PUSH_UPDATE_RECEIVED = "ACTION_PUSH_UPDATE_RECEIVED";
  private static final String ACTION_STOP_TIMER = "ACTION_STOP_TIMER";

  private static final String ARG_DAYENTRY = "ARG_DAYENTRY";
  private static final int JOB_ID = 1001;

  /**
   * Static so the count survives between the service instances that alarm-driven retries create.
   * Alarm retries do not pass through enqueueWork, so only a fresh push or a completed check sets
   * it back to 0.
   */
  private static int attemptCount;

  private AlarmManager alarmManager;

  public static Intent createCheckIntent(Context context) {
    Intent intent = new Intent(context, PushNotificationUpdateCheckService.class);
    intent.setAction(ACTION_CHECK_FOR_UPDATES);
    return intent;
  }

  private static Intent createPushReceivedIntent(Context context) {
    Intent intent = new Intent(context, PushNotificationUpdateCheckService.class);
    intent.setAction(ACTION_PUSH_UPDATE_RECEIVED);
    return intent;
  }

  /**
   * Runs the update check for the week that contains the given date.
   */
  private void checkForUpdates(Context context, String date) {
    // The date is parsed, moved to the start of its week and formatted back before the week number
    // is taken, so every day of the same week yields the same weekNbr.
    int weekNbr = DateFormats.getWeekNumber(WeekDates.formatIsoDate(WeekDates.getWeekStartOf(WeekDates.parseIsoDate(date))));
    Account account = AccountSession.getAccount(context);
    if (account != null) {
      try {
        new WeeklyUpdateCheck(account, context, true, weekNbr, false, true).fetch();
      } catch (BaseApiException ignore) {
        ignore.printStackTrace();
      }
    }
  }

  public static void enqueueWork(Context context) {
    attemptCount = 0;
    JobIntentService.enqueueWork(context, PushNotificationUpdateCheckService.class, JOB_ID, createPushReceivedIntent(context));
  }

  private void runUpdateCheck() {
    attemptCount = 0;

    String date = DateFormats.formatDate(new Date());
    checkForUpdates(this, date);
  }

  /**
   * Schedules another attempt for the update check, at most five times.
   */
  private void scheduleRetry() {
    // Counting from 0 after enqueueWork, counts 0 to 4 each set an alarm, so after five offline
    // checks further offline deliveries schedule nothing.
    if (attemptCount < 5) {
      Intent intent = createPushReceivedIntent(this);

      // Request code 0 with an equal push intent matches any earlier retry's PendingIntent, so the
      // cancel below leaves at most one retry alarm pending.
      PendingIntent p = PendingIntent.getService(this, 0, intent, 0);
      alarmManager.cancel(p);
      // The retry is delayed by fifteen minutes to give the network time to return.
      // ELAPSED_REALTIME does not wake a sleeping device.
      alarmManager.set(AlarmManager.ELAPSED_REALTIME,
          SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, p);

      attemptCount++;
    }
  }

  private void notifyTimerStopped(DayEntry dayEntry) {
    TimesheetEntries.toggleTimer(this, dayEntry);
  }

  public static void enqueueStopTimer(Context context, DayEntry dayEntry) {
    Intent intent = new Intent(context, PushNotificationUpdateCheckService.class);
    intent.setAction(ACTION_STOP_TIMER);
    intent.putExtra(ARG_DAYENTRY, dayEntry);
    JobIntentService.enqueueWork(context, PushNotificationUpdateCheckService.class, JOB_ID, intent);
  }

  private void stopTimerAndSync(DayEntry dayEntry) {
    Account account = HarvestApplication.getCurrentAccount();
    // Without an account or a server id the entry cannot be fetched, so the timer is only toggled
    // locally.
    if (account == null || dayEntry.getId() == null) {
      notifyTimerStopped(dayEntry);
      return;
    }
    DayEntry updated = null;
    try {
      // Fetches the server's current copy of the entry so the local copy can be reconciled with
      // it.
      updated = (DayEntry) new DayEntryFetch(account, this, dayEntry.getId()).fetch();
    } catch (SecurityException ignore) {
    } catch (BaseApiException e) {
      HarvestLog.loge(e);
    }
    // If the fetch failed, updated stays null and the local entry is toggled instead;
    // SecurityException is dropped silently and API errors are logged.
    if (updated != null) {
      DayEntrySync2.syncSavedEntry(this, updated, dayEntry);
      // The toggle runs only while the server copy still shows a running timer; if the timer is
      // already stopped there, syncing the saved entry is all that happens.
      if (updated.isTimerActive()) {
        notifyTimerStopped(updated);
      }
    } else {
      notifyTimerStopped(dayEntry);
    }
  }

  @Override
  protected void onHandleWork(Intent intent) {
    String action = intent.getAction();
    // This action comes from the polling alarm and runs at once, without a network check.
    if (ACTION_CHECK_FOR_UPDATES.equals(action)) {
      HarvestLog.logi(">>> Update check running <<<");
      runUpdateCheck();
    } else if (ACTION_PUSH_UPDATE_RECEIVED.equals(action)) {
      // Offline push checks go to scheduleRetry, which re-sends this same action later.
      if (NetworkHelper.isNetworkAvailableFor(this, true)) {
        HarvestLog.logi(">>> Update check running <<<");
        runUpdateCheck();
      } else {
        HarvestLog.logi(">>> Scheduling update check - attempt " + attemptCount + " <<<");
        scheduleRetry();
      }
    } else if (ACTION_STOP_TIMER.equals(action)) {
      HarvestLog.logi(">>> Stopping timer <<<");
      DayEntry dayEntry = (DayEntry) intent.getSerializableExtra(ARG_DAYENTRY);
      // Without network the timer is toggled locally and no server fetch is tried.
      if (NetworkHelper.isNetworkAvailable(this)) {
        stopTimerAndSync(dayEntry);
      } else {
        notifyTimerStopped(dayEntry);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // scheduleRetry uses this field, so it is set here, before any work is handled.
    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
  }
}
