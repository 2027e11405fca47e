package app.sync.tasks;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.helper.WorkScheduler;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

public class UserRefreshTask extends BaseSyncTask {

    public UserRefreshTask(){
        super(new Params(1000).addTags(WorkScheduler.JOB_TAG));
    }

    @Override
    public void onRun() throws Throwable {
        String pushToken = WorkScheduler.getToken();
        // The push token is read when the task runs, not when it is built.
        ApiClient.execute(createRequest().deleteDevice(pushToken));
    }

    @Override
    protected void onCancel(int retryCount, Throwable e) {
        // NOOP
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable e, int retryCount, int maxRetries) {
        // BaseApiException maps to q.f, every other error to q.e.
        if (e instanceof BaseApiException){
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {

    }
}
