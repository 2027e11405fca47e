/*
 * Sends screen views and events to Firebase Analytics, deriving string parameters from the current
 * account and from an optional entity. Screen logging refreshes the user properties from the
 * current account before it names the screen. Every event helper funnels into
 * trackEventWithDetails, which gathers entity age, receipt presence, timer duration, network state
 * and favorites count into one parameter bundle. Parameters that do not apply to the entity are
 * sent as null.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.favorites.FavoritesSheet;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.PersistedEntity;

import api.request.NetworkHelper;
import app.xml.parse.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AnalyticsTracker {
    /**
     * With no current account nothing is set, leaving the user properties as they were.
     */
    private static void setUserProperties(FirebaseAnalytics firebaseAnalytics) {
        Account account = HarvestApplication.getCurrentAccount();
        if (account != null) {
            firebaseAnalytics.setUserProperty("user_type", getUserType(account));
            firebaseAnalytics.setUserProperty("plan_type", account.getPlanType());
            firebaseAnalytics.setUserProperty("timestamp_user", getTimeTrackingMode(account));
            firebaseAnalytics.setUserProperty("time_format", account.getTimeFormat());
            firebaseAnalytics.setUserProperty("authentication_method", "Regular");
        }
    }

    /**
     * Returns the whole days from the entity's spent date to now, or null when the date is missing
     * or cannot be parsed. A date 36 hours ago gives 1, and a future date gives a negative count.
     */
    private static String getSpentAgeDays(PersistedEntity entity) {
        if (entity.getSpentAt() != null) {
            try {
                Date createdFromDateinGalaxy = DateUtils.parseIsoDate(entity.getSpentAt());
                long daysDiff = daysBetween(createdFromDateinGalaxy, new Date() , TimeUnit.DAYS);
                return String.valueOf(daysDiff);

            } catch (ParseException e) {
            }
        }

        return null;
    }

    /**
     * TimeUnit.convert truncates toward zero, so 47 hours converts to 1 day and minus 30 hours to
     * minus 1 day.
     */
    private static long daysBetween(Date one, Date two, TimeUnit unit) {
        long difference =  two.getTime() - one.getTime();
        long timeDifference = unit.convert(difference, TimeUnit.MILLISECONDS);
        return timeDifference;
    }

    /**
     * Offline takes precedence over the connection type; with a network, anything other than Wi-Fi
     * is reported as cellular.
     */
    private static String getNetworkType(Context context) {
        if (NetworkHelper.isNetworkAvailable(context)) {
            if (NetworkHelper.isWifiConnected(context)) {
                return "WiFi";
            } else {
                return "Cellular Network";
            }
        } else {
            return "Offline";
        }
    }

    /**
     * Only expenses get a value; other entities give null.
     */
    private static String getReceiptPresence(PersistedEntity entity) {
        if (entity instanceof Expense) {
            if (((Expense) entity).hasReceipt()) {
                return "with-receipt";
            } else {
                return "sans-receipt";
            }
        } else {
            return null;
        }
    }

    /**
     * Only day entries with recorded hours give a value, formatted by TimeValueFormatter;
     * everything else gives null.
     */
    private static String getTimerDuration(PersistedEntity entity) {
        if (entity instanceof DayEntry) {
            Float hours = ((DayEntry) entity).getHours();
            if (hours != null) {
                return new TimeValueFormatter().formatValue(hours);
            }
        }

        return null;
    }

    private static String getTimeTrackingMode(Account account) {
        if (account.isTimestampTimers()) {
            return "timestamps";
        } else {
            return "duration";
        }
    }

    /**
     * Admin takes precedence over project manager, so a user who is both is reported as
     * Administrator.
     */
    private static String getUserType(Account account) {
        if (account.isAdmin()) {
            return "Administrator";
        } else if (account.getIsProjectManager()) {
            return "Project Manager";
        } else {
            return "Regular";
        }
    }

    public static void trackActivityScreen(String screenName, Activity activity) {
        logScreen(activity, screenName);
    }

    public static void trackFragmentScreen(String screenName, Fragment fragment) {
        // A fragment that is not attached has no activity, and then nothing is logged.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            logScreen(activity, screenName);
        }
    }

    public static void trackEvent(Context context,
            String eventName, String category) {
        trackEventWithDetails(context, eventName, category, null, false, false);
    }

    public static void trackEntityEvent(Context context,
            String eventName, String category, PersistedEntity entity) {
        trackEventWithDetails(context, eventName, category, entity, false, false);
    }

    public static void trackEventWithDetails(Context context,
            String eventName, String category, PersistedEntity entity,
            boolean viaTimer, boolean viaDirectTimeEntry) {
        // A null context drops the event without logging anything.
        if (context == null) {
            return;
        }

        String createdFromDate = null;
        String receiptPresence = null;
        String timerDuration = null;
        // Read from the static item count kept by the favorites sheet.
        String favoritesCount = String.valueOf(FavoritesSheet.itemCount);
        String networkState = null;

        // Entity values are computed before the network state inside one try, so an exception from
        // the entity helpers also leaves the network state null. The event is still sent with
        // whatever was gathered.
        try {
            if (entity != null) {
                createdFromDate = getSpentAgeDays(entity);
                receiptPresence = getReceiptPresence(entity);
                timerDuration = getTimerDuration(entity);
            }

            networkState = getNetworkType(context);

        } catch (Exception e) {
            HarvestLog.loge(e);
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("category", category);

        params.putString("no_of_days_created_from_today", createdFromDate);
        params.putString("receipt_presence", receiptPresence);
        params.putString("timer_duration", timerDuration);
        params.putString("network_state", networkState);
        params.putString("favorites_count", favoritesCount);

        // The via flags are added only when true, so false never appears as a parameter.
        if (viaTimer) {
            params.putBoolean("via_timer", true);
        }

        if (viaDirectTimeEntry) {
            params.putBoolean("via_direct_time_entry", true);
        }

        firebaseAnalytics.logEvent(eventName, params);
    }

    private static void logScreen(Activity activity, String screenName) {
        // User properties are set again on every screen view, so they follow the account that is
        // current at that moment.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        setUserProperties(firebaseAnalytics);

        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }
}
