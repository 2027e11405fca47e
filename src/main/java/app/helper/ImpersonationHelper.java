/*
 * Moves the current account into and out of impersonation and keeps the impersonation token and
 * the account id to return to in shared preferences. Starting and stopping both clear local data,
 * update those keys, point the current Account at the target or original id, save it and refetch
 * today's entries. Each then posts a ToggleValue on the bus that tells listeners whether
 * impersonation is now on.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvirio.app.BusHolder;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Account;
import com.fenvirio.models.Preferences;

import java.sql.SQLException;

import app.format.DateFormats;
import app.model.ToggleValue;

public class ImpersonationHelper {
    static String getImpersonationToken(Context context) {
        SharedPreferences prefs = Preferences.getPreferences(context);
        return prefs.getString("IMPERSONATION_TOKEN", null);
    }

    private static Long getOriginalAccountId(Context context) {
        SharedPreferences prefs = Preferences.getPreferences(context);
        // Defaults to 0 when the key is absent.
        return prefs.getLong("ORIGINAL_ACCOUNT_ID", 0);
    }

    public static boolean isImpersonating(Context context) {
        // Requires both the custom-domain flag and a stored token; the token alone is not enough.
        return HarvestApplication.customDomainEnabled && getImpersonationToken(context) != null;
    }

    public static void startImpersonation(Context context, String impersonationToken, long targetAccountId) {
        Account account = HarvestApplication.getCurrentAccount();
        // The id is read before switchAccount overwrites it on the same Account object, so it can
        // be saved as the id to return to.
        long originalAccountId = account.getAccountId();

        AccountSession.clearLocalData(context);
        saveImpersonation(context, impersonationToken, originalAccountId);
        switchAccount(context, account, targetAccountId);

        BusHolder.bus().post(new ToggleValue(true));
    }

    public static void stopImpersonation(Context context) {
        Account account = HarvestApplication.getCurrentAccount();
        long originalAccountId = getOriginalAccountId(context);

        AccountSession.clearLocalData(context);
        clearImpersonation(context);
        switchAccount(context, account, originalAccountId);

        BusHolder.bus().post(new ToggleValue(false));
    }

    private static void saveImpersonation(Context context, String impersonationToken, long originalAccountId) {
        SharedPreferences prefs = Preferences.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("IMPERSONATION_TOKEN", impersonationToken);
        editor.putLong("ORIGINAL_ACCOUNT_ID", originalAccountId);
        editor.apply();
    }

    private static void clearImpersonation(Context context) {
        SharedPreferences prefs = Preferences.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("IMPERSONATION_TOKEN");
        editor.remove("ORIGINAL_ACCOUNT_ID");
        editor.apply();
    }

    private static void switchAccount(Context context, Account account, long accountId) {
        account.setAccountId(accountId);
        account.setCompanyVersion(null);
        account.setTimesheetVersion(null);

        HarvestApplication.setCurrentAccount(account);
        try {
            HarvestApplication.getDatabaseHelper().getAccountDao().create(account);
            AppPreferences.setActiveUserId(account.getId(), context);

            String today = DateFormats.today();
            // Today's entries are fetched only after the account row is created; a SQLException
            // from create skips the fetch and is only printed.
            WeekDates.fetchDayEntries(context, today, true, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
