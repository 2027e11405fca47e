/*
 * Keeps a foreground notification for the running timer entry and lets the user stop the timer
 * from it. start and createStopIntent deliver a DayEntry under ARG_DAYENTRY. onStartCommand shows
 * or refreshes the notification for the show action and treats every other action as a stop, which
 * hands the server work to PushNotificationUpdateCheckService and ends this service. While push is
 * disabled, a repeating alarm fires that service's check intent every ten minutes until onDestroy
 * cancels it. Local "ACTION_GET_DAILY_UPDATED" broadcasts, received between onCreate and
 * onDestroy, refresh the notification or stop the service, but only while the static active flag
 * is set.
 */
package com.fenvirio.app.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.format.DateFormats;
import app.helper.AnalyticsTracker;
import app.helper.NotificationHelper;
import app.helper.WorkScheduler;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.HarvestLog;

import java.util.Date;
import java.util.List;

/**
 * Service class that handles the timer notification and the push notification check.
 * The timer notification is shown by a foreground service.
 */
public class TimerNotificationService extends Service {

  /**
   * Set to true once a notification has been shown and to false in onDestroy; onDailyUpdated
   * ignores broadcasts while it is false.
   */
  private static boolean active;

  private AlarmManager alarmManager;
  /**
   * Holds the polling alarm's PendingIntent; it stays null until this instance schedules or
   * cancels polling.
   */
  private PendingIntent pendingIntent;

  private DayEntry activeEntry;

  /**
   * BroadcastReceiver listening for daily entry updates.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onDailyUpdated(intent);
    }
  };

  public static void stop(Context context) {
    Intent intent = new Intent(context, TimerNotificationService.class);
    context.stopService(intent);
  }

  public static void start(Context context, DayEntry active) {
    Intent intent = new Intent(context, TimerNotificationService.class);
    intent.setAction("ACTION_SHOW_NOTIFICATION");
    intent.putExtra("ARG_DAYENTRY", active);
    // From Android O, startForegroundService obliges the service to call startForeground soon
    // after starting; showNotification does that in onStartCommand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  private void unregisterReceiver() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
  }

  private void cancelPolling() {
    // An instance that never scheduled polling rebuilds the PendingIntent from an equal intent,
    // which AlarmManager matches to the alarm set earlier and cancels.
    if (pendingIntent == null) {
      pendingIntent = PendingIntent.getService(this, 0, PushNotificationUpdateCheckService.createCheckIntent(this), 0);
    }
    alarmManager.cancel(pendingIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Only started use is supported; binding throws.
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    registerReceiver();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    active = false;
    unregisterReceiver();
    // Polling is cancelled under the same condition under which onStartCommand scheduled it.
    if (!WorkScheduler.isPushEnabled(this)) {
      cancelPolling();
    }
    stopForegroundNotification();
  }

  public static Intent createStopIntent(Context context, DayEntry activeEntry) {
    Intent intent = new Intent(context, TimerNotificationService.class);
    intent.setAction("ACTION_STOP_TIMER");
    intent.putExtra("ARG_DAYENTRY", activeEntry);
    return intent;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system restarts this sticky service; nothing is shown then.
    if (intent != null) {
      String action = intent.getAction();
      DayEntry active = (DayEntry) intent.getSerializableExtra("ARG_DAYENTRY");
      if ("ACTION_SHOW_NOTIFICATION".equals(action)) {
        activeEntry = active;
        showNotification(active);
        if (!WorkScheduler.isPushEnabled(this)) {
          HarvestLog.logw(">>> push not enabled - scheduling notification polling alarm");
          schedulePolling();
        }
        TimerNotificationService.active = true;
      } else { // ACTION_STOP_TIMER
        // Any action other than the show action, including a missing one, is handled as a stop.
        stopTimer(active);
      }
    }
    return Service.START_STICKY;
  }

  private void stopForegroundNotification() {
    stopForeground(true);
  }

  private void stopTimer(DayEntry active) {
    AnalyticsTracker.trackEventWithDetails(this, "time_entry_stopped", "notification_action", active, true, false);
    // Calling showNotification puts the service in the foreground on the stop path too, so a start
    // through startForegroundService is satisfied before the service stops.
    showNotification(active);
    // The fetch, sync and toggle run in the job service; this service only removes its
    // notification and stops.
    PushNotificationUpdateCheckService.enqueueStopTimer(this, active);
    stopForegroundNotification();
    stopSelf();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    stopForegroundNotification();
    stopSelf();
  }

  private void schedulePolling() {
    pendingIntent = PendingIntent.getService(this, 0, PushNotificationUpdateCheckService.createCheckIntent(this), 0);
    // Cancelling first removes any alarm with an equal intent, so only one polling alarm exists.
    cancelPolling();
    // 1000 × 60 × 10 = 600,000 ms: the first check fires ten minutes from now and then every ten
    // minutes, by elapsed time, without waking the device.
    int TEN_MINUTES = 1000 * 60 * 10;
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TEN_MINUTES, TEN_MINUTES, pendingIntent);
  }

  private void registerReceiver() {
    // receive updates
    IntentFilter dayEntryFilter = new IntentFilter();
    dayEntryFilter.addAction("ACTION_GET_DAILY_UPDATED");
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, dayEntryFilter);
  }

  private void showNotification(DayEntry active) {
    Notification notification = NotificationHelper.buildTimerNotification(this, active);
    // Notification id 1 is reused, so each call replaces the single timer notification instead of
    // adding another.
    startForeground(1, notification);
  }

  /**
   * Updates notification when daily entries change.
   */
  private void onDailyUpdated(Intent intent) {
    if (!active) {
      return; // ignore when no running timers
    }
    List<String> forDates = intent.getStringArrayListExtra("FOR_DATE_LIST");
    String today = DateFormats.formatDate(new Date());
    boolean hasActive = intent.hasExtra("ACTIVE_TIMER");
    // The broadcast counts only if its FOR_DATE_LIST holds today's formatted date and it carries
    // an ACTIVE_TIMER extra; otherwise nothing changes.
    if (forDates != null && forDates.contains(today) && hasActive) {
      DayEntry active = (DayEntry) intent.getSerializableExtra("ACTIVE_TIMER");
      // A running entry dated today replaces activeEntry and refreshes the notification.
      if (active != null && today.equals(active.getSpentAt())) {
        activeEntry = active;
        showNotification(active);
      } else {
        // When the broadcast shows no running timer for today, the service stops only if the entry
        // it was showing has a server id.
        if (activeEntry.getId() != null) {
          stopSelf();
        }
      }
    }
  }
}
