/*
 * Drives the app's screens end to end against the test server that AppTestCase starts. The tests
 * cover sign-up, multi-account sign-in and switching, sign-out, settings switches, re-uploading an
 * entry the server refused, Google re-sign-in after a 401, and the hidden developer server panel.
 * Each test launches screens with launch or waitForStart, types and clicks, then waits on
 * conditions that read the app's state or the server's JSON state. Activity results are handed
 * back by hand with receiveResult. The private helpers find drawer items, preferences and account
 * rows by position, and read server state under the server's lock because requests are served on
 * other threads.
 */
package com.fenvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.fenvirio.app.AccountListActivity;
import com.fenvirio.app.DrawerAdapter;
import com.fenvirio.app.EditTimesheetActivity;
import com.fenvirio.app.GoogleSignInRequiredActivity;
import com.fenvirio.app.Harvest;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.SettingsActivity;
import com.fenvirio.app.SignInActivity;
import com.fenvirio.app.SignUpActivity;
import com.fenvirio.app.WelcomeActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.helper.AppPreferences;
import app.helper.WorkScheduler;

/** Sign-up, account switch, settings, unsynced entries, Google re-sign-in, developer server. */
public class AccountJobsTest extends AppTestCase {

    @Test
    public void signingUpANewCompanyLandsSignedInWithTheWelcomeOverlay() {
        WelcomeActivity welcome = launch(new Intent(app, WelcomeActivity.class));
        click(welcome, R.id.sign_up_button);
        SignUpActivity signUp = waitForStart(SignUpActivity.class);
        type(signUp, R.id.first_name, "Ada");
        type(signUp, R.id.last_name, "Byron");
        type(signUp, R.id.company_name, "Engine Works");
        type(signUp, R.id.email, "ada@engine.test");
        type(signUp, R.id.password, "difference");
        click(signUp, R.id.sign_up_submit);
        // Sign-up ends in an AccountManager.addAccount call, so the test waits for its options and
        // then has answerAddAccount play the platform's account service.
        waitFor(() -> Shadows.shadowOf(AccountManager.get(app)).peekNextAddAccountOptions() != null);
        answerAddAccount();
        Harvest main = waitForStart(Harvest.class);
        assertEquals("Engine Works", HarvestApplication.getCurrentAccount().getCompanyName());
        assertEquals("ada@engine.test", HarvestApplication.getCurrentAccount().getEmail());
        // The overlay for new users shows only here, after a company has just been created.
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_user_overlay).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.title)).getText().toString().contains("Ada"));
    }

    @Test
    public void signUpChecksTheFormFirstAndShowsWhyTheServerRefused() {
        SignUpActivity signUp = launch(new Intent(app, SignUpActivity.class));
        type(signUp, R.id.first_name, "Jane");
        type(signUp, R.id.last_name, "Roe");
        type(signUp, R.id.email, "jane@acme.test");
        type(signUp, R.id.password, "short");
        // The company is empty and the password is short, so this first submit must be stopped by
        // the form's own checks, with errors on both fields.
        click(signUp, R.id.sign_up_submit);
        assertNotNull(((EditText) signUp.findViewById(R.id.company_name)).getError());
        assertNotNull(((EditText) signUp.findViewById(R.id.password)).getError());

        type(signUp, R.id.company_name, "Acme Two");
        // This second submit passes the local checks and reaches the server. The server refuses it
        // because the e-mail already belongs to an existing user.
        type(signUp, R.id.password, "not-janes-password");
        click(signUp, R.id.sign_up_submit);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("already has an account"));
        assertEquals(0, ((ViewFlipper) signUp.findViewById(R.id.content_flipper)).getDisplayedChild()); // the form again
        // The refusal changed nothing: the server still has three accounts and no addAccount call
        // was made.
        assertEquals(3, server.state().getAsJsonArray("accounts").size());
        assertNull(Shadows.shadowOf(AccountManager.get(app)).peekNextAddAccountOptions());
    }

    @Test
    public void settingsSwitchesToTheOtherAccountOfTheSameLogin() {
        // Sam's login has several accounts, and signing in chooses account 1001.
        Harvest main = signInAs("sam@acme.test", "timesheet2", 1001);
        SettingsActivity settings = openSettings(main);
        clickPreference(settings, "switch_account");
        // The account list is started for a result but launched by the test itself, so its result
        // is fed back to Settings by hand below.
        IntentForResult request = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        AccountListActivity list = launch(request.intent);
        ListView rows = list.findViewById(android.R.id.list);
        // Three rows means the two accounts plus the sign-in footer.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3); // and the sign-in footer
        // The row order is not fixed, so the row whose id is 1002 is chosen.
        int beta = rows.getAdapter().getItemId(0) == 1002 ? 0 : 1;
        rows.performItemClick(rows.getChildAt(beta), beta, rows.getAdapter().getItemId(beta));
        Shadows.shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(list).getResultIntent());
        Harvest switched = waitForStart(Harvest.class);
        // runUntil also runs the services the app starts, which this wait relies on while the
        // switch completes.
        runUntil(() -> "Beta Works".equals(HarvestApplication.getCurrentAccount().getCompanyName()));
        assertEquals(1002, (long) HarvestApplication.getCurrentAccount().getAccountId());
        // Beta Works' weeks start on Sunday, so the first day of the week strip shows that the
        // switched account's settings are in use.
        runUntil(() -> weekStartShown(switched) == DateTimeConstants.SUNDAY); // Beta Works' weeks
    }

    @Test
    public void theAccountListsSignInFooterSignsOutAndTheDeviceLeavesTheServer() {
        Harvest main = signInAs("sam@acme.test", "timesheet2", 1001);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is looked up as a substring of the server's devices JSON.
        waitFor(() -> devices().contains(token)); // sign-in registers it
        SettingsActivity settings = openSettings(main);
        clickPreference(settings, "switch_account");
        AccountListActivity list = launch(Shadows.shadowOf(settings).getNextStartedActivityForResult().intent);
        ListView rows = list.findViewById(android.R.id.list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3); // Gamma Labs needs Google
        // getView builds a fresh view of the footer at position 2, whose sign-in button is clicked
        // directly.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.sign_in).performClick();
        waitForStart(WelcomeActivity.class);
        assertNull(HarvestApplication.getCurrentAccount());
        // Signing out must also remove the device's token from the server.
        waitFor(() -> !devices().contains(token));
    }

    @Test
    public void settingsSwitchesAreStoredAndPushUpdatesAreTurnedOffOnTheServer() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        // Push updates are on after sign-in, before Settings is opened.
        waitFor(() -> WorkScheduler.isPushEnabled(app));
        SettingsActivity settings = openSettings(main);
        assertEquals("1.0", String.valueOf(settings.findPreference("version").getSummary()));
        assertTrue(AppPreferences.isTimerNotificationsEnabled(app));
        // The timer switch is stored locally at once. The push switch needs a server round trip,
        // so the test waits until both the server and the local flag are off.
        clickPreference(settings, "timer_notifications_enabled");
        assertFalse(AppPreferences.isTimerNotificationsEnabled(app));
        assertTrue(((TwoStatePreference) settings.findPreference("push_updates_enabled")).isChecked());
        clickPreference(settings, "push_updates_enabled");
        waitFor(() -> pushEnabledOnServer() == Boolean.FALSE && !WorkScheduler.isPushEnabled(app));

        // A fresh Settings screen reads back the stored values, showing that the switches
        // persisted.
        SettingsActivity again = openSettings(main);
        assertFalse(((TwoStatePreference) again.findPreference("timer_notifications_enabled")).isChecked());
        assertFalse(((TwoStatePreference) again.findPreference("push_updates_enabled")).isChecked());
    }

    @Test
    public void anEntryTheServerRefusedIsListedAsUnsyncedUntilTheManualSyncUploadsIt() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        // Only the next call to this path fails with 500, so the first upload of the entry fails
        // and the later manual sync succeeds.
        server.failNext("/hc/day_entry", 500, null, null);
        addEntry(main, "2:15");
        runUntil(() -> ShadowToast.getLatestToast() != null); // the sync error
        assertEquals(0, server.state().getAsJsonArray("entries").size());

        ListView drawer = main.findViewById(R.id.navigation_list);
        int unsynced = drawerPosition(main, DrawerAdapter.DrawerItemType.UNSYNCED);
        // The drawer's unsynced item shows a badge counting the one refused entry.
        assertEquals("1", ((TextView) drawer.getAdapter().getView(unsynced, null, drawer).findViewById(R.id.badge_unsynced)).getText().toString());
        drawer.performItemClick(null, unsynced, unsynced);
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.commandableList);
        // The unsynced list has a header row at position 0, so the entry is at position 1.
        assertEquals(2, list.getAdapter().getCount()); // the header and the entry
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // The dialog's neutral button opens the entry in the editor, which still shows the entry's
        // project.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Edit
        EditTimesheetActivity editor = waitForStart(EditTimesheetActivity.class);
        assertEquals("Mobile App", ((Button) editor.findViewById(R.id.project_btn)).getText().toString());
        editor.finish();

        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.sync));
        // The manual sync uploads the entry, and the unsynced list becomes empty.
        runUntil(() -> server.state().getAsJsonArray("entries").size() == 1 && list.getAdapter().getCount() == 0);
        // The duration 2:15 was stored as 2.25 hours.
        assertEquals(2.25, server.state().getAsJsonArray("entries").get(0).getAsJsonObject().get("hours").getAsDouble(), 0);
    }

    @Test
    public void aSyncThatNeedsGoogleAgainLeadsThroughGoogleSignInBackToTheAccount() {
        signIn("jane@acme.test", "timesheet1");
        // The update check is refused with 401 and the header Google-Sign-In-Required set to true.
        server.failNext("/time/weekly/check_for_updates", 401, "Google-Sign-In-Required", "true");
        // runUntil runs the app's services while waiting, until the app starts the screen that
        // asks for Google sign-in.
        runUntil(() -> {
            Intent next = Shadows.shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(GoogleSignInRequiredActivity.class.getName());
        });
        GoogleSignInRequiredActivity required = waitForStart(GoogleSignInRequiredActivity.class);
        assertNull(HarvestApplication.getCurrentAccount()); // the session was reset
        click(required, R.id.sign_in_google_button);
        IntentForResult[] google = new IntentForResult[1];
        // A one-element array lets the lambda keep the started request. Request code 9002 picks
        // out the Google sign-in screen from any other started activity.
        waitFor(() -> (google[0] = Shadows.shadowOf(required).getNextStartedActivityForResult()) != null
                && google[0].requestCode == 9002); // the Google sign-in screen
        // The Google result is faked with the e-mail and ID token that the app reads from the
        // intent's extras.
        Shadows.shadowOf(required).receiveResult(google[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("email", "jane@acme.test").putExtra("idToken", "google-token"));
        answerAddAccount();
        waitForStart(Harvest.class);
        assertEquals("jane@acme.test", HarvestApplication.getCurrentAccount().getEmail());
        // Google sign-in leads back to the same account, 1001, that the session had before it was
        // reset.
        assertEquals(1001, (long) HarvestApplication.getCurrentAccount().getAccountId());
    }

    @Test
    public void tappingTheLogoOpensTheDeveloperPanelWhoseServerIsUsedToSignIn() {
        AppPreferences.setDevPrefShow(app, false);
        // The saved server points elsewhere, so signing in reaches the test server only if the
        // panel's settings are used.
        AppPreferences.setDevServer(app, "https", "elsewhere.test");
        WelcomeActivity welcome = launch(new Intent(app, WelcomeActivity.class));
        assertEquals(View.GONE, welcome.findViewById(R.id.dev_container).getVisibility());
        // 21 taps on the logo show the panel.
        for (int i = 0; i < 21; i++) {
            click(welcome, R.id.logo);
        }
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.dev_container).getVisibility());
        // The 22nd tap hides the panel, and the loop below taps 21 more times to show it again.
        click(welcome, R.id.logo); // one more tap switches it off, and 21 on again
        assertEquals(View.GONE, welcome.findViewById(R.id.dev_container).getVisibility());
        for (int i = 0; i < 21; i++) {
            click(welcome, R.id.logo);
        }
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.dev_container).getVisibility());
        ((Spinner) welcome.findViewById(R.id.protocol)).setSelection(0); // http
        type(welcome, R.id.domain, "tracker.test:" + server.port());
        type(welcome, R.id.email, "jane@acme.test");
        type(welcome, R.id.password, "timesheet1");
        // The first click shows the form and the second submits it, as in submitWelcome.
        click(welcome, R.id.tour_sign_in);
        click(welcome, R.id.tour_sign_in);
        answerAddAccount();
        waitForStart(Harvest.class);
        assertEquals("jane@acme.test", HarvestApplication.getCurrentAccount().getEmail());
    }

    /** Adds a time entry of Mobile App / Development through the timesheet's button and editor. */
    private void addEntry(Harvest main, String duration) {
        EditTimesheetActivity editor = newEntry(main);
        EditText hours = editor.findViewById(R.id.durationEdit);
        // The text is set while the field has focus, and focus then leaves it, as happens when a
        // user types.
        hours.requestFocus();
        hours.setText(duration);
        hours.clearFocus();
        click(editor, R.id.entrySaveButton);
    }

    /** The day of the week that the timesheet's week strip starts on. */
    private static int weekStartShown(Harvest main) {
        // The timesheet is found by its fragment tag, and the week pager's first page carries its
        // start date as a LocalDate tag.
        Fragment timesheet = main.getSupportFragmentManager().findFragmentByTag("current_fragment");
        ViewGroup weeks = timesheet.getView().findViewById(R.id.week_view_pager);
        // 0 means no pages yet. Joda's days are 1 to 7, so 0 never matches and runUntil keeps
        // waiting.
        return weeks.getChildCount() == 0 ? 0 : ((LocalDate) weeks.getChildAt(0).getTag()).getDayOfWeek();
    }

    /** Whether the server has push updates on for Jane in Acme; null when it was never told. */
    private Boolean pushEnabledOnServer() {
        // The lock keeps the server's threads from changing the state while it is read.
        synchronized (server) {
            for (JsonElement setting : server.state().getAsJsonArray("push_settings")) {
                JsonObject s = setting.getAsJsonObject();
                // User 1 in account 1001 is the one setting checked here.
                if (s.get("user_id").getAsInt() == 1 && s.get("account_id").getAsInt() == 1001) {
                    return s.get("enabled").getAsBoolean();
                }
            }
            // null means no setting was found. The check above compares with Boolean.FALSE by
            // identity, so null never passes it.
            return null;
        }
    }

    private String devices() {
        synchronized (server) {
            // The devices array is returned as JSON text, and callers search it for a token by
            // substring.
            return server.state().get("devices").toString();
        }
    }

    /** Signs in from the Welcome screen with a login of several accounts, choosing one. */
    private Harvest signInAs(String email, String password, long accountId) {
        SignInActivity signIn = submitWelcome(email, password);
        AccountListActivity list = waitForStart(AccountListActivity.class);
        ListView rows = list.findViewById(android.R.id.list);
        waitFor(() -> rows.getAdapter() != null);
        // The row order is not fixed: row 0 if its id matches, otherwise row 1, which relies on
        // the login having two account rows.
        int row = rows.getAdapter().getItemId(0) == accountId ? 0 : 1;
        rows.performItemClick(rows.getChildAt(row), row, accountId);
        // The chosen account is handed to the sign-in screen by hand, as Settings does in the
        // switch test.
        Shadows.shadowOf(signIn).receiveResult(new Intent(signIn, AccountListActivity.class),
                Activity.RESULT_OK, Shadows.shadowOf(list).getResultIntent());
        return waitForStart(Harvest.class);
    }

    /** Opens Settings from the main screen's drawer. */
    private SettingsActivity openSettings(Harvest main) {
        int settings = drawerPosition(main, DrawerAdapter.DrawerItemType.SETTINGS);
        ((ListView) main.findViewById(R.id.navigation_list)).performItemClick(null, settings, settings);
        return waitForStart(SettingsActivity.class);
    }

    /** The position of an item in the main screen's drawer. */
    private static int drawerPosition(Harvest main, DrawerAdapter.DrawerItemType type) {
        ListView drawer = main.findViewById(R.id.navigation_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            // Rows that are not DrawerItems, such as headers, are skipped.
            if (item instanceof DrawerAdapter.DrawerItem && ((DrawerAdapter.DrawerItem) item).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " in the drawer");
    }

    /** Taps a preference of the settings list. */
    private static void clickPreference(SettingsActivity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The preference is matched by identity with the adapter's item, and its position is
            // then clicked like a tap.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
