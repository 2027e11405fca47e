package app.sync.tasks;

import com.fenvirio.models.v2.DeviceToken;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.helper.PushManager;
import d.b.a.a.q;

/**
 * Registers device push notification token
 */
public class DeviceTokenTask extends BaseSyncTask {

    public DeviceTokenTask() {
        super(new d.b.a.a.o_2(1000));
    }

    @Override
    public void n() throws Throwable {
        // Without a session the task finishes and registers nothing.
        if (!isSessionReady()) {
            return;
        }
        String token = PushManager.getToken();
        // No token yet: the task completes without an API call.
        if (token != null) {
            DeviceToken deviceToken = new DeviceToken(token);
            ApiClient.HarvestApi api = createRequest();
            ApiClient.execute(api.registerDevice(deviceToken));
        }
    }

    @Override
    protected q s(Throwable error, int runCount, int maxRetries) {
        // No result object exists, so failures are never posted.
        if (error instanceof BaseApiException) {
            return q.f;
        }
        return q.e;
    }

    @Override
    public void l() {}

    @Override
    protected void m(int runCount, Throwable error) {}
}
