/*
 * Keeps the device's push-update setting in step with the server. syncPush asks the cached
 * PushState to enable push, which calls the API asynchronously, and then queues a DeviceTokenTask
 * on the shared request queue. resetPush and cancelAll drop the cached state, so the next
 * getInstance rereads AppPreferences. PushState is a lazily built static singleton whose status
 * starts from the stored preference and is otherwise changed only when a setPushSettings call
 * succeeds, which also writes the preference.
 */
package app.helper;

import android.content.Context;

import com.birbit.android.jobqueue.TagConstraint;
import com.google.firebase.iid.FirebaseInstanceId;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.RequestQueueHolder;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.v2.PushSettings;

import api.request.NetworkHelper;
import app.sync.ApiClient;
import app.sync.tasks.DeviceTokenTask;
import app.sync.tasks.UserRefreshTask;

public class WorkScheduler {
    /**
     * Carried by every task queued here, so cancelAll can find them.
     */
    public static final String JOB_TAG = "push";

    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static boolean isPushEnabled(Context context) {
        return PushState.getInstance(context).isEnabled();
    }

    public static void syncPush(Context context, Account account) {
        // Apply push setting
        PushState.getInstance(context).applyPushSetting(context, account, true);

        // Ensure sync on disabled push
        if (isPushAllowed()) {
            postEnableEvent();
        } else {
            postDisableEvent(context, account);
        }
    }

    public static void refreshPush(Context context) {
        // Nothing happens while no account is current, so no task is queued before sign-in.
        Account account = HarvestApplication.getCurrentAccount();

        if (account != null) {
            syncPush(context, account);
        }
    }

    /**
     * Clears the cached state so the next getInstance rereads preferences, then queues
     * UserRefreshTask for the session that is signing out, if there is one.
     */
    public static void resetPush(Context context) {
        PushState.reset();
        Account account = HarvestApplication.getCurrentAccount();
        // Both a current account and a stored first account must exist; otherwise only the cached
        // state is cleared.
        if (account != null && AccountSession.getFirstAccount(context) != null) {
            postDisableEvent(context, account);
        }
    }

    /**
     * Cancels the push tasks still waiting on the request queue and drops the cached push state,
     * so nothing from the previous session runs or is trusted after local data is cleared.
     */
    public static void cancelAll() {
        // No completion callback is passed, and TagConstraint.ANY matches jobs that carry JOB_TAG
        // among their tags.
        RequestQueueHolder.getRequestQueue().cancelJobsInBackground(null, TagConstraint.ANY, JOB_TAG);
        PushState.reset();
    }

    private static void postEnableEvent() {
        RequestQueueHolder.getRequestQueue().addJobInBackground(new DeviceTokenTask());
    }

    private static void postDisableEvent(Context context, Account account) {
        RequestQueueHolder.getRequestQueue().addJobInBackground(new UserRefreshTask(context, account));
    }

    private static boolean isPushAllowed() {
        return true;
    }

    public static class PushState {
        private static PushState instance;
        private PushStatus status;

        private enum PushStatus {
            Enabled, Disabled, Unknown
        }

        private PushState() {
        }

        public static void reset() {
            instance = null;
        }

        /**
         * Builds the instance only on first use after start or reset. A null preference (never
         * set) maps to Unknown, which is neither Enabled nor Disabled, so both enablePush and
         * disablePush will send a request.
         */
        public static PushState getInstance(Context context) {
            if (instance == null) {
                instance = new PushState();

                Boolean pushEnabled = AppPreferences.getPushUpdatesEnabled(context);

                if (pushEnabled == null) {
                    instance.status = PushStatus.Unknown;
                } else if (pushEnabled) {
                    instance.status = PushStatus.Enabled;
                } else {
                    instance.status = PushStatus.Disabled;
                }
            }

            return instance;
        }

        // Send enable/disable push to API
        private void sendPushSetting(final Context context, Account account, final boolean enable) {
            // The API is built from the account's id, so account must be non-null; both public
            // callers check this first.
            ApiClient.RestApi api = ApiClient.getInstance().createApi(context, account.getAccountId());
            final String action = enable ? "enable" : "disable";

            PushSettings pushSettings = new PushSettings();
            // Enabling sends type "all", while disabling sends "data_update" under the disable
            // action.
            pushSettings.type = enable ? "all" : "data_update";
            pushSettings.platform = "android";

            // The call is asynchronous, so status and the preference are unchanged when this
            // method returns, and a repeat enable before the reply arrives sends a second request.
            api.setPushSettings(action, pushSettings).enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                    if (response.isSuccessful()) {
                        // Writing the preference as well as the status means an instance rebuilt
                        // after reset() starts from this result; the callback updates the instance
                        // it was started from even if reset() has since replaced it.
                        AppPreferences.setPushUpdatesEnabled(context, enable);
                        status = enable ? PushStatus.Enabled : PushStatus.Disabled;
                        HarvestLog.logi(">>> sampleapp push status : " + status);

                        AnalyticsTracker.trackEvent(context, enable ? "push_updates_enabled" :
                                "push_updates_disabled", "application_action");
                    } else {
                        // A reply outside 2xx leaves status and the stored preference unchanged.
                        HarvestLog.loge(">>> error enabling sampleapp push - " + response.code() + ": " + response.errorBody());
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<Void> call, Throwable throwable) {
                    HarvestLog.loge(">>> error enabling sampleapp push", throwable);
                }
            });
        }

        public void disablePush(Context context, Account account) {
            HarvestLog.logi(">>> sampleapp push status is " + status);
            if (account == null || !NetworkHelper.isNetworkAvailable(context)) {
                return;
            }
            if (!isDisabled()) {
                HarvestLog.logi(">>> disabling sampleapp push...");
                sendPushSetting(context, account, false);
            }
        }

        public void enablePush(Context context, Account account) {
            HarvestLog.logi(">>> sampleapp push status is " + status);
            if (account == null || !NetworkHelper.isNetworkAvailable(context)) {
                return;
            }
            if (!isEnabled()) {
                HarvestLog.logi(">>> enabling sampleapp push...");
                sendPushSetting(context, account, true);
            }
        }

        public boolean isDisabled() {
            return status == PushStatus.Disabled;
        }

        public boolean isEnabled() {
            return status == PushStatus.Enabled;
        }

        public void applyPushSetting(Context context, Account account, boolean setting) {
            if (setting) {
                enablePush(context, account);
            } else {
                disablePush(context, account);
            }
        }
    }
}
