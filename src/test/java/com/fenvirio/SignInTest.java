/*
 * Drives sign-in end to end through the real activities under Robolectric, and checks what each
 * path leaves in the current account, the local database and Android's AccountManager. The paths
 * are a password sign-in, a rejected password, a login that offers two accounts, a forced sign-out
 * by local broadcast, and a Google sign-in that hands over an id token. The helper count reads a
 * table's row count with a raw SQL statement.
 */
package com.fenvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvirio.app.AccountListActivity;
import com.fenvirio.app.Harvest;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.SignInActivity;
import com.fenvirio.app.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


/** Sign-in, account choice, sign-out and Google sign-in, through the real screens. */
public class SignInTest extends AppTestCase {
    @Test
    public void signInWithPasswordOpensTheMainScreenWithTheAccountStored() throws Exception {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        assertFalse(main.isFinishing());
        assertEquals("jane@acme.test", HarvestApplication.getCurrentAccount().getEmail());
        assertEquals(1, HarvestApplication.getDatabaseHelper().getAccountDao().countOf());
        // Only one stored account is expected by now, so index 0 is the account whose type is
        // checked.
        assertEquals("com.fenvirio", AccountManager.get(app).getAccounts()[0].type);
        // The expensecategory table fills after the main screen is returned, so it is polled until
        // it holds three rows instead of being checked at once.
        waitFor(() -> count("expensecategory") == 3);
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndStaysSignedOut() {
        submitWelcome("jane@acme.test", "wrong");
        // The error dialog appears asynchronously, so the test waits for it before reading its
        // message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("The e-mail address or password is not correct."));
        // A rejected password must leave neither a current account nor a system account behind.
        assertNull(HarvestApplication.getCurrentAccount());
        assertEquals(0, AccountManager.get(app).getAccounts().length);
    }

    @Test
    public void aLoginWithTwoAccountsSignsInTheOneChosenFromTheList() {
        SignInActivity signIn = submitWelcome("sam@acme.test", "timesheet2");
        AccountListActivity list = waitForStart(AccountListActivity.class);
        ListView rows = list.findViewById(android.R.id.list);
        // Idling the main looper lets posted adapter work finish before the rows are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(3, rows.getAdapter().getCount()); // Acme, Beta Works and the sign-in footer
        // The rows are not in a fixed order, so row 0 is picked if its item id is 1002 and row 1
        // otherwise. Example: ids 1001 and 1002 give position 1.
        int beta = rows.getAdapter().getItemId(0) == 1002 ? 0 : 1;
        rows.performItemClick(rows.getChildAt(beta), beta, rows.getAdapter().getItemId(beta));
        // The result intent that the list set is delivered to the sign-in screen by hand through
        // its shadow, in the form onActivityResult receives it.
        Shadows.shadowOf(signIn).receiveResult(new Intent(signIn, AccountListActivity.class),
                Activity.RESULT_OK, Shadows.shadowOf(list).getResultIntent());
        waitForStart(Harvest.class);
        assertEquals(1002, (long) HarvestApplication.getCurrentAccount().getAccountId());
    }

    @Test
    public void forcedSignOutClearsLocalDataAndReturnsToWelcome() throws Exception {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        // The FORCE_TO_LOGIN local broadcast alone triggers the sign-out. The asserts after it
        // require the current account, the account table and the system accounts to be emptied.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("FORCE_TO_LOGIN"));
        waitForStart(WelcomeActivity.class);
        assertNull(HarvestApplication.getCurrentAccount());
        assertEquals(0, count("account"));
        assertEquals(0, AccountManager.get(app).getAccounts().length);
    }

    @Test
    public void googleSignInExchangesTheIdTokenForTheSameSession() {
        WelcomeActivity welcome = launch(new Intent(app, WelcomeActivity.class));
        click(welcome, R.id.sign_in_google_button);
        // The Google sign-in activity may be started for result after the click returns, so the
        // test polls until it is recorded.
        waitFor(() -> Shadows.shadowOf(welcome).peekNextStartedActivityForResult() != null);
        Intent google = Shadows.shadowOf(welcome).getNextStartedActivityForResult().intent;
        // The faked Google result carries only an email and an id token as extras.
        Shadows.shadowOf(welcome).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra("email", "jane@acme.test").putExtra("idToken", "google-token"));
        answerAddAccount();
        waitForStart(Harvest.class);
        assertEquals("jane@acme.test", HarvestApplication.getCurrentAccount().getEmail());
    }

    /**
     * The table name is concatenated into the SQL, so only fixed literal names are passed. Any
     * runtime exception, such as one for a table that does not exist, is rethrown as an
     * AssertionError so that it fails the test as an assertion.
     */
    private static long count(String table) {
        try {
            return HarvestApplication.getDatabaseHelper().getReadableDatabase()
                    .compileStatement("select count(*) from " + table).simpleQueryForLong();
        } catch (RuntimeException e) {
            throw new AssertionError(e);
        }
    }
}
