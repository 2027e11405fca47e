package com.fenvirio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvirio.app.EditTimesheetActivity;
import com.fenvirio.app.Harvest;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.HarvestCommandService;
import com.fenvirio.app.SignInActivity;
import com.fenvirio.app.WelcomeActivity;
import com.fenvirio.auth.AuthenticatorService;
import com.fenvirio.models.MetadataEntity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import app.helper.AppPreferences;
import server.TrackerServer;

/**
 * Base of the tests that run the app against the web service replacement: starts the server,
 * points the app at it through its developer-server setting, and waits for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected TrackerServer server;
    protected Application app;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TrackerServer().start();
        AppPreferences.setDevPrefShow(app, true);
        AppPreferences.setDevServer(app, "http", "tracker.test:" + server.port());
    }

    /**
     * Closes the test's screens, so that they leave the shared bus, and lets the command thread
     * end before the server stops: a leftover one would run into the next test.
     */
    @After
    public void stopServer() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        waitFor(AppTestCase::commandsDone);
        server.stop();
    }

    /** Whether no command thread of the app's command service runs. */
    protected static boolean commandsDone() {
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("HarvestCommandService$CommandThread"));
    }

    /** Runs the main looper until the condition holds (HTTP calls and jobs run on other threads). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** As waitFor, also running the services the app starts, as the platform would. */
    @SuppressWarnings("unchecked")
    protected void runUntil(BooleanSupplier condition) {
        waitFor(() -> {
            for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), i).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                services.get(name).withIntent(i).startCommand(0, 1);
            }
            return condition.getAsBoolean();
        });
    }

    /** Runs the call off the main thread, as the app does, and gives its result or failure. */
    protected Object call(Callable<Object> work) throws Exception {
        FutureTask<Object> call = new FutureTask<>(work);
        new Thread(call).start();
        waitFor(call::isDone);
        try {
            return call.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Starts, resumes and shows the activity an intent names; it is closed after the test. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) {
        try {
            ActivityController<T> screen = Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
            screens.add(screen);
            return screen.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app starts an activity of the given type, and launches it. */
    protected <T extends Activity> T waitForStart(Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        return launch(started[0]);
    }

    /**
     * Plays the platform's account service, which Robolectric lacks: hands the options the app gave
     * AccountManager.addAccount to the app's authenticator and starts the screen it answers with.
     */
    protected <T extends Activity> T answerAddAccount() {
        Bundle options = Shadows.shadowOf(AccountManager.get(app)).getNextAddAccountOptions();
        assertNotNull("no addAccount call", options);
        Bundle answer = new AuthenticatorService.Authenticator(app)
                .addAccount(null, "com.fenvirio", "Full access", null, options);
        return launch((Intent) answer.getParcelable(AccountManager.KEY_INTENT));
    }

    /** Submits e-mail and password on the Welcome screen and returns the sign-in screen it leads to. */
    protected SignInActivity submitWelcome(String email, String password) {
        WelcomeActivity welcome = launch(new Intent(app, WelcomeActivity.class));
        type(welcome, R.id.email, email);
        type(welcome, R.id.password, password);
        click(welcome, R.id.tour_sign_in); // shows the form
        click(welcome, R.id.tour_sign_in); // submits it
        return answerAddAccount();
    }

    /** An entry of Jane's on Website / Development (Acme) on the server, created in id order. */
    protected void serverEntry(int id, String spentAt, double hours, String notes) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("account_id", 1001);
        entry.addProperty("user_id", 1);
        entry.addProperty("project_id", 21);
        entry.addProperty("task_id", 32);
        entry.addProperty("spent_at", spentAt);
        entry.addProperty("hours", hours);
        entry.addProperty("notes", notes);
        entry.addProperty("created_at", "2024-01-08T09:0" + (id % 10) + ":00Z");
        entry.addProperty("updated_at", "2024-01-08T10:30:00Z");
        synchronized (server) {
            server.state().getAsJsonArray("entries").add(entry);
        }
    }

    /** Signs in from the Welcome screen with e-mail and password and returns the main screen. */
    protected Harvest signIn(String email, String password) {
        submitWelcome(email, password);
        return waitForStart(Harvest.class);
    }

    /** Opens the time editor from the timesheet's button while there are no favorites, picking Mobile App / Development. */
    protected EditTimesheetActivity newEntry(Harvest main) {
        runUntil(() -> HarvestApplication.getDatabaseHelper().countProjects() > 0);
        click(main, R.id.fab);
        EditTimesheetActivity editor = waitForStart(EditTimesheetActivity.class);
        Intent pickerIntent = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity picker = launch(pickerIntent);
        pick(picker, "Mobile App");
        pick(picker, "Development");
        Shadows.shadowOf(editor).receiveResult(pickerIntent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        return editor;
    }

    /** Taps the row of the picker's current list that shows the name. */
    protected static void pick(Activity picker, String name) {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(R.id.list)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MetadataEntity) list.getAdapter().getItem(i)).getEntityName())) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }
}
