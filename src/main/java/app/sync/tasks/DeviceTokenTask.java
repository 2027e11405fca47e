/*
 * Sends the stored push token to the API when a session exists and a token is present, posting no
 * result either way. Each job carries WorkScheduler.JOB_TAG so the queue can find it by tag. API
 * exceptions cancel the job and other throwables retry it.
 */
package app.sync.tasks;

import com.fenvirio.models.v2.DeviceToken;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.helper.WorkScheduler;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Registers device push notification token
 */
public class DeviceTokenTask extends BaseSyncTask {

    public DeviceTokenTask() {
        super(new com.birbit.android.jobqueue.Params(1000).addTags(WorkScheduler.JOB_TAG));
    }

    @Override
    public void onRun() throws Throwable {
        // Without a session the job ends as finished, with nothing registered.
        if (!isSessionReady()) {
            return;
        }
        // A null token also ends the job with no request.
        String token = WorkScheduler.getToken();
        if (token != null) {
            DeviceToken deviceToken = new DeviceToken(token);
            ApiClient.RestApi api = createRequest();
            ApiClient.execute(api.registerDevice(deviceToken));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        if (error instanceof BaseApiException) {
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
