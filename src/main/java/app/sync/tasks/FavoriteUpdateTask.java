package app.sync.tasks;

import android.util.Log;

import com.fenvirio.app.favorites.FavoriteStore;
import com.fenvirio.models.v2.Favorite;

import app.sync.ApiClient;

import d.b.a.a.o_2;
import d.b.a.a.q;

public class FavoriteUpdateTask extends BaseSyncTask {

    private static final String TAG = "FAV_SYNC";
    private Favorite favorite;

    public FavoriteUpdateTask(Favorite favorite) {
        super(createConfig(favorite));
        this.favorite = favorite;
    }

    /**
     * The string given to g includes the server id, e.g. "favorites/42" for serverId 42.
     */
    private static o_2 createConfig(Favorite favorite){
        o_2 config = new o_2(1000);
        config.g("favorites/" + favorite.serverId);
        config.j();
        config.i();
        return config;
    }

    @Override
    public void n() throws Throwable {
        // Returns without error when the session isn't ready, so nothing is sent or saved.
        if (!isSessionReady()){
            return;
        }
        Favorite result = ApiClient.execute(createRequest().updateFavorite(favorite.serverId, favorite.toRequest()));
        // Carry the local _id over so the saved server result stays bound to the same local row.
        result._id = favorite._id;
        FavoriteStore.save(result);
        Log.d(TAG, "Updated fav " + result.serverId);
    }

    @Override
    protected void m(int retryCount, Throwable e) {
        // NOOP
    }

    @Override
    protected q s(Throwable e, int retryCount, int maxRetries) {
        return q.f;
    }

    @Override
    public void l() {

    }
}
