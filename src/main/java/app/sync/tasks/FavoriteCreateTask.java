package app.sync.tasks;

import android.util.Log;

import com.fenvirio.app.favorites.FavoriteStore;
import com.fenvirio.models.v2.Favorite;

import app.sync.ApiClient;
import d.b.a.a.q;

/**
 * Synchronizes a new favorite to the server
 */
public class FavoriteCreateTask extends BaseSyncTask {
    /**
     * Runs only with an active session; otherwise finishes without any API call.
     */
    private Favorite favorite;

    public FavoriteCreateTask(Favorite fav) {
        super(createParams());
        favorite = fav;
    }

    /**
     * Same j() and i() setup as FavoriteDeleteTask, without g().
     */
    private static d.b.a.a.o_2 createParams() {
        d.b.a.a.o_2 params = new d.b.a.a.o_2(1000);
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
        Favorite created = ApiClient.execute(api.createFavorite(favorite.toRequest()));
        // Copies the local _id onto the server copy before saving.
        created._id = favorite._id;
        FavoriteStore.save(created);
        Log.d("FAV_SYNC", "Created fav " + created.serverId);
    }

    /**
     * Every failure returns q.f and posts no event.
     */
    @Override
    protected q s(Throwable error, int runCount, int maxRetries) {
        return q.f;
    }

    @Override
    public void l() {}

    @Override
    protected void m(int runCount, Throwable error) {}
}
