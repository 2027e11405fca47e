/*
 * Handles Firebase Cloud Messaging for the app. Data messages are dispatched by their "type" value
 * to an update check, an invoice download with a payment notification, or a submit reminder, and
 * only when both a current account and a first account exist. A new registration token queues a
 * DeviceTokenTask on the shared request queue.
 */
package com.fenvirio.app;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvirio.app.notification.PushNotificationUpdateCheckService;
import com.fenvirio.models.Account;

import app.sync.tasks.DeviceTokenTask;
import app.sync.tasks.InvoiceDownloadTask;
import app.helper.AppPreferences;
import app.helper.AccountSession;
import app.helper.NotificationHelper;

import java.math.BigDecimal;
import java.util.Map;

public class HarvestFcmListenerService extends FirebaseMessagingService {
    private String getMapString(Map map, String key) {
        Object value = map.get(key);
        return (value != null) ? value.toString() : null;
    }

    /**
     * Enqueues an update check when the app's timesheet version is not above the pushed one or its
     * company version is below the pushed one. Equal timesheet versions still trigger: app "7"
     * against push "7" compares to 0. Reads the in-memory current account, which onMessageReceived
     * has already checked is non-null.
     */
    private void checkForUpdates(Context context, String pushTimesheetVersion, String pushCompanyVersion) {
        Account acc = HarvestApplication.getCurrentAccount();
        Log.d("Push to poll", "---------------------------------------------");
        Log.d("Push to poll", "app timesheet version = " + parseVersion(acc.getTimesheetVersion()));
        Log.d("Push to poll", "app company version = " + parseVersion(acc.getCompanyVersion()));
        Log.d("Push to poll", "push timesheet version = " + parseVersion(pushTimesheetVersion));
        Log.d("Push to poll", "push company version = " + parseVersion(pushCompanyVersion));
        if (parseVersion(acc.getTimesheetVersion()).compareTo(parseVersion(pushTimesheetVersion)) <= 0
                || parseVersion(acc.getCompanyVersion()).compareTo(parseVersion(pushCompanyVersion)) < 0) {
            Log.d("Push to poll", "* fetching updates *");
            PushNotificationUpdateCheckService.enqueueWork(context);
        }
    }

    /**
     * A null or non-numeric string becomes zero, so a missing pushed timesheet version triggers
     * only when the app's own version is zero or below.
     */
    private BigDecimal parseVersion(String version) {
        BigDecimal result;
        try {
            result = new BigDecimal(version);
        } catch (Exception e) {
            result = BigDecimal.ZERO;
        }
        return result;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context context = getApplicationContext();
        Map<String, String> data = message.getData();
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String messageType = getMapString(data, "type");
        String messageDate = getMapString(data, "date");
        String messageTitle = getMapString(data, "alert");
        String messageInvoiceId = getMapString(data, "invoice_id");

        String pushTimesheetVersion = getMapString(data, "timesheet_version");
        String pushCompanyVersion = getMapString(data, "company_cache_version");

        if ((HarvestApplication.getCurrentAccount() != null) && (AccountSession.getFirstAccount(context) != null)) {
            if ("data_update".equals(messageType)) {
                checkForUpdates(context, pushTimesheetVersion, pushCompanyVersion);
            } else if ("payment_received".equals(messageType)) {
                if (AppPreferences.isPaymentNotificationsEnabled(context)) {
                    // Without an invoice_id, both the download and the notification use invoice id
                    // 0.
                    long invoiceId = 0;
                    if (messageInvoiceId != null) {
                        invoiceId = Long.valueOf(messageInvoiceId);
                    }
                    InvoiceDownloadTask task = new InvoiceDownloadTask(invoiceId, 0);
                    RequestQueueHolder.getRequestQueue().addJobInBackground(task);
                    // Because the ids 100 and 101 are fixed, a new payment or reminder
                    // notification replaces the previous one of the same kind.
                    mgr.notify(100, NotificationHelper.buildPaymentNotification(context, messageTitle, invoiceId));
                }
            } else if ("submit_reminder".equals(messageType)) {
                if (AppPreferences.isSubmitReminderNotificationsEnabled(context)) {
                    mgr.notify(101, NotificationHelper.buildReminderNotification(context, messageDate));
                }
            } else if ("runaway_timer".equals(messageType)) {
                // not handled
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        RequestQueueHolder.getRequestQueue().addJobInBackground(new DeviceTokenTask());
    }

}
