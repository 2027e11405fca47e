package app.sync.tasks;

import android.accounts.AccountManager;
import android.content.Context;

import com.fenvirio.models.Account;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.helper.AccountSession;
import app.helper.WorkScheduler;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class UserRefreshTask extends BaseSyncTask {
    private final ApiClient.RestApi api;
    private final String pushToken;
    private final String authorization;

    /**
     * The host, the account, the push token and the access token are read when the task is built,
     * on the sign-out path: by the time it runs, sign-out has cleared them.
     */
    public UserRefreshTask(Context context, Account account){
        super(new Params(1000).addTags(WorkScheduler.JOB_TAG));
        api = ApiClient.getInstance().createApi(context, account.getAccountId());
        pushToken = WorkScheduler.getToken();
        authorization = "Bearer " + AccountManager.get(context).peekAuthToken(AccountSession.getFirstAccount(context), "Full access");
    }

    @Override
    public void onRun() throws Throwable {
        ApiClient.execute(api.deleteDevice(pushToken, authorization));
    }

    @Override
    protected void onCancel(int retryCount, Throwable e) {
        // NOOP
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable e, int retryCount, int maxRetries) {
        // BaseApiException maps to CANCEL, every other error to RETRY.
        if (e instanceof BaseApiException){
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {

    }
}
