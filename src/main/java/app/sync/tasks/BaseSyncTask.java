package app.sync.tasks;

import android.os.Handler;
import android.os.Looper;

import com.fenvirio.app.BusHolder;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.Account;

import api.request.NetworkHelper;
import app.sync.ApiClient;
import app.helper.AccountSession;
import app.model.BaseResult;

/**
 * Base class for background synchronization tasks
 */
public abstract class BaseSyncTask extends com.birbit.android.jobqueue.Job {
    /**
     * Created once; posts always run on the main looper, whatever thread the task uses.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected BaseSyncTask(com.birbit.android.jobqueue.Params params) {
        super(params);
    }

    /**
     * Creates a new API client instance
     *
     * @return HarvestApi instance for making API calls
     */
    protected ApiClient.RestApi createRequest() {
        // Throws NullPointerException without a current account; guarded tasks call isSessionReady
        // first.
        Account account = HarvestApplication.getCurrentAccount();
        return ApiClient.getInstance().createApi(getApplicationContext(), account.getAccountId());
    }

    /**
     * Checks if session state is valid for making requests
     *
     * @return true if session is ready
     */
    protected boolean isSessionReady() {
        return HarvestApplication.getCurrentAccount() != null &&
                AccountSession.getFirstAccount(getApplicationContext()) != null;
    }

    /**
     * Without a ready session, posts the result as failed and returns true, so the task stops
     * instead of being retried.
     */
    protected boolean failWithoutSession(BaseResult result) {
        if (isSessionReady()) {
            return false;
        }
        markFailed(result, new IllegalStateException("No account is signed in"));
        return true;
    }

    /**
     * Posts event to main thread
     *
     * @param event Event to post
     */
    protected void postToMain(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BusHolder.bus().post(event);
            }
        });
    }

    /**
     * Sets success false and attaches the error before posting.
     */
    protected void markFailed(BaseResult result, Throwable error) {
        result.success = false;
        result.error = error;
        // aborted is only ever set to true here, never reset.
        if (!NetworkHelper.isNetworkAvailable(getApplicationContext())) {
            result.aborted = true;
        }
        postToMain(result);
    }
}
