/*
 * Reads and writes the app's stored settings as typed values across three stores: the general and
 * user preferences supplied by Preferences, and a separate private file for developer server
 * settings. Getters turn a missing value into a default or into null, so callers can tell an unset
 * value from a real one where that matters. The active user id uses -1 as its unset marker and the
 * last-update times use 0. Setters write with apply, which updates the in-memory values at once
 * and saves to disk in the background. The developer setters also push their change into the
 * application's domain setup.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Preferences;
import com.fenvirio.models.v2.InvoicesStub;

import app.sync.ApiClient;

/**
 * Helper class to assist with saving and retrieving application preferences.
 */
public class AppPreferences
{
    /**
     * Saves a boolean value indicating that push updates are enabled or disabled.
     *
     * @param pushUpdatesEnabled <code>True</code> if push updates are enabled, otherwise <code>false</code>.
     * @param context Context
     */
    public static void setPushUpdatesEnabled(final Context context, final boolean pushUpdatesEnabled)
    {
        SharedPreferences prefs = Preferences.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PUSH_UPDATES_ENABLED", pushUpdatesEnabled);
        editor.apply();
    }

    public static void setSelectedFragmentIndex(final Context context, int index)
    {
        SharedPreferences preferences = Preferences.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SELECTED_FRAGMENT_INDEX", index);
        editor.apply();
    }

    public static boolean isTimerNotificationsEnabled(final Context context){
        // Read from the user preferences and on unless turned off; the payment and submit-reminder
        // toggles follow the same rule.
        return Preferences.getUserPreferences(context).getBoolean("timer_notifications_enabled", true);
    }

    public static boolean hasInvoices(final Context context)
    {
        // False until setHasInvoices stores a value.
        return Preferences.getPreferences(context).getBoolean("ACCOUNT_HAS_INVOICES", false);
    }

    public static Long getAccountLastUpdate(final Context context)
    {
        return getLastUpdate(context, "ACCOUNT");
    }

    public static Integer getActiveUserId(final Context context)
    {
       // -1 marks an unset id, so null is returned when nothing is saved, and a stored id of -1
       // would also read as null.
       int userId = Preferences.getPreferences(context).getInt("ACTIVE_USER", -1);
       return userId == -1 ? null : userId;
    }

    public static Long getExpenseCategoriesLastUpdate(final Context context)
    {
        return getLastUpdate(context, "EXPENSE_CATEGORIES");
    }

    /**
     * Unlike the favorites sync time, this flag lives in the user preferences.
     */
    public static boolean isFavsSeen(final Context context){
        return Preferences.getUserPreferences(context).getBoolean("FAVS_SEEN", false);
    }

    public static long getFavsLastSync(final Context context){
        // 0 when no sync time was saved.
        return Preferences.getPreferences(context).getLong("FAVS_LAST_SYNC", 0);
    }

    public static boolean isDevPrefShow(final Context context) {
        // This is the same file the dev setters write to.
        return context.getSharedPreferences("DEV_PREF_FILE", Context.MODE_PRIVATE).getBoolean("DEV_PREF_SHOW", false);
    }

    public static Pair<String, String> getDevServerAddress(final Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("DEV_PREF_FILE",
                Context.MODE_PRIVATE);
        // Without saved values the protocol defaults to https and the host to a built-in default.
        String protocol = sharedPref.getString("DEV_PREF_PROTOCOL", "https");
        String host = sharedPref.getString("DEV_PREF_HOST", "service-host.example");

        return new Pair<>(protocol, host);
    }

    public static int getSelectedFragmentIndex(Context context) {
        return Preferences.getPreferences(context).getInt("SELECTED_FRAGMENT_INDEX", 0);
    }

    /**
     * Three-valued: null when the key was never written, so the caller can tell an unset choice
     * from an explicit false.
     */
    public static Boolean getPushUpdatesEnabled(final Context context)
    {
        SharedPreferences prefs = Preferences.getPreferences(context);
        if (!prefs.contains("PUSH_UPDATES_ENABLED"))
        {
            return null;
        }
        return prefs.getBoolean("PUSH_UPDATES_ENABLED", false);
    }

    public static InvoicesStub getOutstandingInvoicesSummary(final Context context)
    {
        // The summary is kept as JSON written by the API client's Gson and parsed back into an
        // InvoicesStub; null when nothing was saved.
        String summaryJson = Preferences.getPreferences(context).
                getString("OUTSTANDING_INVOICES_SUMMARY", null);

        if (summaryJson == null)
        {
            return null;
        }

        return ApiClient.getGson().fromJson(summaryJson, InvoicesStub.class);
    }

    public static Long getProjectsLastUpdate(final Context context)
    {
        return getLastUpdate(context, "PROJECTS");
    }

    public static boolean isPaymentNotificationsEnabled(final Context context)
    {
        return Preferences.getUserPreferences(context).getBoolean("payment_notifications_enabled", true);
    }

    public static boolean isSubmitReminderNotificationsEnabled(final Context context)
    {
        return Preferences.getUserPreferences(context).getBoolean("submit_reminder_notifications_enabled", true);
    }

    public static void setHasInvoices(final Context context, boolean hasInvoices)
    {
        SharedPreferences preferences = Preferences.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ACCOUNT_HAS_INVOICES", hasInvoices);
        editor.apply();
    }

    public static void setAccountLastUpdate(final Context context, Long date)
    {
        saveLastUpdate(context, "ACCOUNT", date);
    }

    public static void setActiveUserId(Integer userId, Context context)
    {
        SharedPreferences preferences = Preferences.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Takes the id before the context, unlike the other setters; createAccount writes it with
        // the id of the newly stored row.
        editor.putInt("ACTIVE_USER", userId);
        editor.apply();
    }

    public static void setExpenseCategoriesLastUpdate(final Context context, Long date)
    {
        saveLastUpdate(context, "EXPENSE_CATEGORIES", date);
    }

    public static void setDevPrefShow(final Context context, final boolean show)
    {
        context.getSharedPreferences("DEV_PREF_FILE",
                Context.MODE_PRIVATE)
                .edit()
                .putBoolean("DEV_PREF_SHOW", show)
                .apply();
        // The static flag is updated along with the file, so running code sees the change without
        // reading the file again.
        HarvestApplication.customDomainEnabled = show;
    }

    public static void setDevServer(final Context context,
                                    String protocol,
                                    String hostname) {

        context.getSharedPreferences("DEV_PREF_FILE",
                Context.MODE_PRIVATE)
                .edit()
                .putString("DEV_PREF_PROTOCOL", protocol)
                .putString("DEV_PREF_HOST", hostname)
                .apply();

        // The domain is reconfigured at once, passing the show flag saved by setDevPrefShow.
        HarvestApplication.configureDomain(context, isDevPrefShow(context));
    }

    public static void setFavsSeen(final Context context, boolean seen) {
        SharedPreferences preferences = Preferences.getUserPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FAVS_SEEN", seen);
        editor.apply();
    }

    public static void setFavsLastSync(final Context context, long timestamp){
        SharedPreferences preferences = Preferences.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("FAVS_LAST_SYNC", timestamp);
        editor.apply();
    }

    /**
     * Saves a date that specifies the last time the given content has been updated.
     *
     * @param context The activity context.
     */
    private static void saveLastUpdate(final Context context, String contentName, Long date)
    {
        SharedPreferences prefs = Preferences.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under LAST_UPDATE_ followed by the content name, which is the key getLastUpdate
        // reads.
        editor.putLong("LAST_UPDATE_" + contentName, date);
        editor.apply();
    }

    public static void setOutstandingInvoicesSummary(final Context context,
                                                     InvoicesStub summary)
    {
        SharedPreferences prefs = Preferences.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Serialised with the same Gson that getOutstandingInvoicesSummary parses with.
        String summaryJson = ApiClient.getGson().toJson(summary);
        editor.putString("OUTSTANDING_INVOICES_SUMMARY", summaryJson);
        editor.apply();
    }

    public static void setProjectsLastUpdate(final Context context, Long date)
    {
        saveLastUpdate(context, "PROJECTS", date);
    }

    /**
     * Gets the last update time for the specified content.
     *
     * @param context The activity context.
     * @return Gets the last update time.
     */
    private static Long getLastUpdate(final Context context, String contentName)
    {
        SharedPreferences prefs = Preferences.getPreferences(context);
        long value = prefs.getLong("LAST_UPDATE_" + contentName, 0);

        // 0 is the unset marker, so both a missing key and a stored 0 give null.
        return value == 0 ? null : value;
    }
}
