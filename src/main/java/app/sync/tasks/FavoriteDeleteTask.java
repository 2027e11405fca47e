package app.sync.tasks;

import android.util.Log;

import app.sync.ApiClient;
import d.b.a.a.q;

/**
 * Synchronizes favorite deletion to the server
 */
public class FavoriteDeleteTask extends BaseSyncTask {
    /**
     * Finishes silently without a session; no event is ever posted.
     */
    private long favoriteId;

    public FavoriteDeleteTask(long id) {
        super(createParams(id));
        favoriteId = id;
    }

    private static d.b.a.a.o_2 createParams(long favId) {
        d.b.a.a.o_2 params = new d.b.a.a.o_2(1000);
        // Passes the id-specific string, e.g. "favorites/42" for id 42.
        params.g("favorites/" + favId);
        params.j();
        params.i();
        return params;
    }

    @Override
    public void n() throws Throwable {
        if (!isSessionReady()) {
            return;
        }
        ApiClient.HarvestApi api = createRequest();
        ApiClient.execute(api.deleteFavorite(favoriteId));
        Log.d("FAV_SYNC", "Deleted fav " + favoriteId);
    }

    @Override
    protected q s(Throwable error, int runCount, int maxRetries) {
        // Every failure returns q.f, posted nowhere.
        return q.f;
    }

    @Override
    public void l() {}

    @Override
    protected void m(int runCount, Throwable error) {}
}
