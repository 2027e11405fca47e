package app.sync.tasks;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.helper.PushManager;

import d.b.a.a.o_2;
import d.b.a.a.q;

public class UserRefreshTask extends BaseSyncTask {

    public UserRefreshTask(){
        super(new o_2(1000));
    }

    @Override
    public void n() throws Throwable {
        String pushToken = PushManager.getToken();
        // The push token is read when the task runs, not when it is built.
        ApiClient.execute(createRequest().deleteDevice(pushToken));
    }

    @Override
    protected void m(int retryCount, Throwable e) {
        // NOOP
    }

    @Override
    protected q s(Throwable e, int retryCount, int maxRetries) {
        // BaseApiException maps to q.f, every other error to q.e.
        if (e instanceof BaseApiException){
            return q.f;
        }
        return q.e;
    }

    @Override
    public void l() {

    }
}
