/*
 * Builds the app's payment, reminder and running-timer notifications and the PendingIntents they
 * open. Each builder first makes sure the timer and alert channels exist, then posts to one of
 * them. The timer notification is ongoing, counts up from the entry's logged hours, and has a stop
 * action handled by TimerNotificationService. showTimerIfActive starts that service only for
 * today's active entry when timer notifications are enabled.
 */
package app.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenvirio.R;
import com.fenvirio.app.Harvest;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.InvoiceActivity;
import com.fenvirio.app.notification.TimerNotificationService;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;

import app.format.DateFormats;

public class NotificationHelper {

    public static Notification buildPaymentNotification(Context context, String message, long invoiceId) {
        // Channels must exist before posting on Android O and later; creating a channel id again
        // does not duplicate it, so every builder calls this first.
        createChannels(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.fenvirio.channel.alert");
        builder.setSmallIcon(R.drawable.ic_stat_payment);
        builder.setColor(context.getResources().getColor(R.color.harvest_orange_new));
        builder.setCategory("msg");
        builder.setContentTitle(context.getString(R.string.payment_notification_title));
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setDefaults(1);
        builder.setLights(Color.rgb(255, 109, 0), 2000, 8000);
        // Tapping opens the invoice on top of its parent stack, and the parent is told which tab
        // to show.
        builder.setContentIntent(buildInvoiceIntent(context, invoiceId));
        return builder.build();
    }

    public static Notification buildReminderNotification(Context context, String date) {
        createChannels(context);
        String message = context.getString(R.string.reminder_notification_message, DateFormats.formatDate(date));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.fenvirio.channel.alert");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
        builder.setSmallIcon(R.drawable.ic_stat_reminder);
        builder.setColor(context.getResources().getColor(R.color.harvest_orange_new));
        builder.setCategory("msg");
        builder.setContentTitle(context.getString(R.string.reminder_notification_title));
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setDefaults(1);
        // Request code 1 keeps this PendingIntent separate from the timer's code 0, so
        // FLAG_CANCEL_CURRENT on one does not replace the other's extras.
        builder.setContentIntent(buildOpenAppIntent(context, date, 1));

        return builder.build();
    }

    public static Notification buildTimerNotification(Context context, DayEntry dayEntry) {
        createChannels(context);

        dayEntry.populateChildStubObjects();

        // Falls back from the project object to the stored project name, then to a fixed
        // placeholder.
        String projectName = dayEntry.getProject() != null ?
                dayEntry.getProject().getName() :
                dayEntry.getProjectName() != null ?
                        dayEntry.getProjectName() :
                        "[Unknown Project]";

        // The collapsed text joins the parts with " - ", and the expanded big text puts the task
        // on its own line; both are HTML-unescaped below.
        String buttonLabel = projectName + " (" + dayEntry.getClient() + ") - " + dayEntry.getTask();
        String notificationLabel = projectName + " (" + dayEntry.getClient() + ")\n" + dayEntry.getTask();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.fenvirio.channel.timer");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(notificationLabel));
        builder.setStyle(bigTextStyle);
        builder.setSmallIcon(R.drawable.ic_stat_timer);
        builder.setColor(context.getResources().getColor(R.color.harvest_orange_new));
        builder.setCategory("progress");
        builder.setOngoing(true);
        builder.setContentTitle(context.getString(R.string.timer_active));
        builder.setContentText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(buttonLabel));
        builder.setUsesChronometer(true);
        // With setUsesChronometer, setWhen is the chronometer's base. Subtracting the logged time
        // makes it show the entry's total; e.g. 1.5 hours starts the clock 5400000 ms in the past.
        builder.setWhen(elapsedStartTime(dayEntry.getDisplayHours()));
        builder.setContentIntent(buildOpenAppIntent(context, null, 0));

        // Built before the stop action is added, so the public version has the same text but no
        // stop button.
        Notification stubNotification = builder.build();
        builder.setPublicVersion(stubNotification);

        builder.addAction(R.drawable.ic_action_stop, context.getString(R.string.stop_timer), buildStopTimerIntent(context, dayEntry));
        return builder.build();
    }

    private static PendingIntent buildInvoiceIntent(Context context, long invoiceId) {
        Account acc = HarvestApplication.getCurrentAccount();
        // Fragment index handed to the parent activity: 2 when the expenses module is on,
        // otherwise 1, including when there is no account.
        int moduleIndex = 1;

        if (acc != null && acc.getModuleExpenses()) {
            moduleIndex = 2;
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(InvoiceActivity.class);

        // The last intent added by addParentStack is the direct parent; it gets the fragment index
        // before the invoice intent is pushed on top.
        Intent invoices = stackBuilder.editIntentAt(stackBuilder.getIntentCount() - 1);
        invoices.putExtra("fragment_index", moduleIndex);
        stackBuilder.addNextIntent(InvoiceActivity.createIntent(context, invoiceId));

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static long elapsedStartTime(float dayEntryHours) {
        return System.currentTimeMillis() - (long)(dayEntryHours * 3600000f);
    }

    private static PendingIntent buildStopTimerIntent(Context context, DayEntry dayEntry) {
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier stop intent, so the action
        // targets the entry passed in.
        return PendingIntent.getService(context, 0, TimerNotificationService.createStopIntent(context, dayEntry),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent buildOpenAppIntent(Context context, String initialDate, int requestCode) {
        Intent openAppIntent = new Intent(context, Harvest.class);
        // CLEAR_TOP returns to an existing instance of the main activity instead of stacking a new
        // one; the extras select the first fragment and mark the launch as coming from a
        // notification.
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openAppIntent.putExtra("fragment_index", 0);
        openAppIntent.putExtra("launched_via_notification", true);
        if (initialDate != null) {
            openAppIntent.putExtra("initial_date", initialDate);
        }
        return PendingIntent.getActivity(context, requestCode, openAppIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static void createChannels(Context context) {
        // Notification channels are only available in O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Low importance channel for the active timer.
            NotificationChannel timerNotificationChannel = new NotificationChannel("com.fenvirio.channel.timer",
                    context.getString(R.string.timer_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(timerNotificationChannel);

            NotificationChannel alertNotificationChannel = new NotificationChannel("com.fenvirio.channel.alert",
                    context.getString(R.string.alert_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(alertNotificationChannel);
        }
    }

    public static void showTimerIfActive(Context context, DayEntry dayEntry) {
        if (dayEntry != null && AppPreferences.isTimerNotificationsEnabled(context) && dayEntry.isTimerActive() &&
                dayEntry.getSpentAt().equals(DateFormats.today())) {
            TimerNotificationService.start(context, dayEntry);
        }
    }
}
