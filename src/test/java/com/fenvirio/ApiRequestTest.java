package com.fenvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.accounts.AccountManager;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.WelcomeActivity;
import com.fenvirio.app.reports.DateRange;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Shadows;


import api.request.ReportRequest;
import api.request.TeamRequest;
import api.request.WeeklyUpdateCheck;
import app.error.ErrorCodeException;
import app.error.ServerException;

/** The transport of the app's SyncTask requests: how the server's refusals reach the app. */
public class ApiRequestTest extends AppTestCase {
    private final DateRange week = DateRange.ofPreset("week");

    @Test
    public void aRevokedSessionIsAnsweredWith401AndSignsTheUserOut() throws Exception {
        signIn("jane@acme.test", "timesheet1");
        // The platform then answers an invalidated token with the sign-in screen and no token, as the
        // app's authenticator does once the server refuses the refresh token.
        Shadows.shadowOf(AccountManager.get(app)).addAuthenticator("com.fenvirio");
        Shadows.shadowOf(app).clearNextStartedActivities(); // the Welcome start left by signing in
        synchronized (server) {
            server.state().add("tokens", new JsonArray()); // neither the access nor the refresh token is valid now
        }
        assertNull(call(new WeeklyUpdateCheck(HarvestApplication.getCurrentAccount(), app, false, 1)::fetch));
        waitForStart(WelcomeActivity.class);
        assertNull(HarvestApplication.getCurrentAccount());
        assertEquals(0, AccountManager.get(app).getAccounts().length);
    }

    @Test
    public void aBusyServerRaisesErrorCodeWithTheRetryAfterSeconds() throws Exception {
        signIn("jane@acme.test", "timesheet1");
        server.failNext("/reports/time", 503, "Retry-After", "120");
        ErrorCodeException busy = assertThrows(ErrorCodeException.class, () -> call(
                new ReportRequest(HarvestApplication.getCurrentAccount(), app, 1, "week", week, null)::fetch));
        assertEquals(120, (int) busy.getCode());
    }

    @Test
    public void anXmlErrorRaisesServerExceptionWithItsKindAndMessage() throws Exception {
        signIn("jane@acme.test", "timesheet1");
        synchronized (server) {
            server.state().getAsJsonArray("memberships").get(0).getAsJsonObject().addProperty("is_admin", false);
        }
        ServerException error = assertThrows(ServerException.ClientError.class, () -> call(
                new TeamRequest(HarvestApplication.getCurrentAccount(), app, week)::fetch));
        assertEquals("Forbidden", error.getErrorCode());
        assertEquals("Only administrators can see the team report.", error.getMessage());
    }

}
