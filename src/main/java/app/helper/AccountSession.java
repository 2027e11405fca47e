/*
 * Keeps sign-in state consistent across the in-memory current account, the stored account row, the
 * active user id in preferences and the platform account list. The ensureSignedIn variants count a
 * user as signed in only when both a current account and a platform account exist, and otherwise
 * send them to the welcome screen. createAccount wipes local data before it stores a new account
 * and its active id. signOutAndWelcome and startGoogleSignIn share resetSession, which wipes local
 * data and then drops the current and platform accounts. getAuthToken returns an impersonation
 * token when one applies and otherwise asks the platform account manager.
 */
package app.helper;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fenvirio.app.GoogleSignInRequiredActivity;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.WelcomeActivity;
import com.fenvirio.app.notification.TimerNotificationService;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.Preferences;

import app.format.DateFormats;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Ties together the current account in memory, the account row in the database, the active user id
 * in preferences and the platform accounts of type "com.fenvirio".
 */
public class AccountSession {
    /**
     * Needs both a current account in memory and at least one platform account. When either is
     * missing it opens the welcome screen and finishes the given activity, so a caller that gets
     * false should stop setting itself up.
     */
    public static boolean ensureSignedIn(Activity activity) {
        boolean signedIn = HarvestApplication.getCurrentAccount() != null
                && getFirstAccount(activity) != null;

        if (!signedIn) {
            WelcomeActivity.start(activity);
            activity.finish();
        }

        return signedIn;
    }

    /**
     * True while an account is current in memory; the context is not read, so it may be null.
     */
    public static boolean isSignedIn(Context context) {
        return HarvestApplication.getCurrentAccount() != null;
    }

    /**
     * The variant for a Service, which has no screen to finish: without the platform account the
     * welcome screen starts in a new task.
     */
    public static boolean ensureSignedIn(Context context) {
        boolean signedIn = isSignedIn(context) && getFirstAccount(context) != null;
        if (!signedIn) {
            WelcomeActivity.startClearingTask(context, true);
        }
        return signedIn;
    }

    /**
     * Scheduled work is cancelled before the tables are emptied, and the tables are emptied inside
     * one transaction so they are cleared together or not at all. A SQLException is only printed,
     * and the preferences and timer notifications are still cleared after it.
     */
    public static void clearLocalData(final Context context) {
        WorkScheduler.cancelAll();

        final HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
        try {
            helper.createTransactionManager()
                    .callInTransaction(new Callable<Object>() {
                        public Object call() throws Exception {
                            helper.clearAllTables();
                            return null;
                        }
                    });
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Preferences.clearPreferences(context);

        // stop timer notifications
        TimerNotificationService.stop(context);
    }

    private static void resetSession(Context context) {
        // Local data goes first. The device's removal is queued next (after clearLocalData cancels
        // the queued push tasks), while the account and its sign-in are still known. Then the
        // current account and platform accounts are dropped, and the domain is reconfigured with
        // false.
        clearLocalData(context);
        WorkScheduler.resetPush(context);

        HarvestApplication.setCurrentAccount(null);
        removeAllAccounts(context);
        HarvestApplication.configureDomain(context, false);
    }

    /**
     * Looks the row up by the active user id saved in preferences. Returns null when no id is
     * saved, and wraps a SQLException in a RuntimeException.
     */
    public static Account getAccount(final Context context) {
        Integer id = getAccountId(context);
        if (id == null) {
            return null;
        }

        try {
            return HarvestApplication.getDatabaseHelper().getAccountDao().queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static Integer getAccountId(final Context context) {
        return AppPreferences.getActiveUserId(context);
    }

    public static String getAuthToken(Context context, AccountManager accountManager, android.accounts.Account account) throws AuthenticatorException, OperationCanceledException, IOException {
        // While impersonating, the impersonation token is returned and the account manager is
        // never consulted.
        if (ImpersonationHelper.isImpersonating(context)) {
            return ImpersonationHelper.getImpersonationToken(context);
        } else {
            if (accountManager == null) {
                accountManager = AccountManager.get(context.getApplicationContext());
            }

            if (account == null) {
                account = getFirstAccount(context);
            }

            Bundle bundle;
            try {
                // getResult blocks until the authenticator answers, so this call must run off the
                // main thread, as AuthTokenTask does. The false argument means no failure
                // notification is posted.
                bundle = accountManager.getAuthToken(account, "Full access", null, false, null, null).getResult();
            } catch (SecurityException e) {
                e.printStackTrace();
                // When the caller lacks permission, the token already cached for the account is
                // returned instead, and that token may be null.
                return accountManager.peekAuthToken(account, "Full access");
            }

            return bundle.getString("authtoken");
        }
    }

    public static android.accounts.Account getFirstAccount(Context context) {
        AccountManager manager = AccountManager.get(context.getApplicationContext());
        android.accounts.Account[] accounts = manager.getAccountsByType("com.fenvirio");
        // Only the first account of this type is used; null when there are none.
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Replaces the subdomain host prefix with api, so a URL containing //acme. becomes one
     * containing //api.; with no account, or when the subdomain does not appear, the URL comes
     * back unchanged.
     */
    public static String rewriteApiUrl(Account account, String url) {
        if (account != null) {
            String domain = account.getSubdomain();
            return url.replace("//" + domain + ".", "//api.");
        } else {
            return url;
        }
    }

    public static void removeAllAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        android.accounts.Account[] accounts = accountManager.getAccountsByType("com.fenvirio");

        for (android.accounts.Account account : accounts) {
            // Removal is requested with no callback and is not waited for.
            accountManager.removeAccount(account, null, null);
        }
    }

    /**
     * Wipes the session first, then opens the screen that asks for Google sign-in for the given
     * account id and domain.
     */
    public static void startGoogleSignIn(Context context, long accountId, String domain) {
        resetSession(context);
        GoogleSignInRequiredActivity.start(context, accountId, domain);
    }

    /**
     * Wipes the session and restarts at the welcome screen in a cleared task.
     */
    public static void signOutAndWelcome(Context context) {
        resetSession(context);
        WelcomeActivity.startClearingTask(context, true);
    }

    public static void createAccount(final Context context, final Account account, long accountId) {
        // Earlier local data is wiped before the new account is stored, so rows of the previous
        // account are not kept alongside it.
        clearLocalData(context);

        account.setAccountId(accountId);
        // Both version fields are stored as null, so the new row starts with no recorded versions.
        account.setCompanyVersion(null);
        account.setTimesheetVersion(null);
        // The account becomes current before the database write, so it stays current even if that
        // write throws.
        HarvestApplication.setCurrentAccount(account);

        try {
            // create account in db
            HarvestApplication.getDatabaseHelper().getAccountDao().create(account);
            // The active user id is the id the row holds after create, and it is what getAccount
            // later reads. A SQLException from create, this step or the fetch is only printed.
            AppPreferences.setActiveUserId(account.getId(), context);

            WeekDates.fetchDayEntries(context, DateFormats.getDefaultFormat(), true, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static class AuthTokenTask extends AsyncTask<Void, Void, String> {
        private Context context;

        public AuthTokenTask(Context context) {
            this.context = context;
        }

        /**
         * Fetches the token with the default manager and the first account. Each of the three
         * checked failures is logged and gives null.
         */
        protected String doInBackground(Void... params) {
            try {
                return AccountSession.getAuthToken(context, null, null);
            } catch (IOException e) {
                HarvestLog.loge(e);
            } catch (AuthenticatorException e) {
                HarvestLog.loge(e);
            } catch (OperationCanceledException e) {
                HarvestLog.loge(e);
            }
            return null;
        }
    }
}
