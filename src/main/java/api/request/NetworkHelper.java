package api.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.HarvestLog;

import d.h.b.t;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import k.a0;
import k.c0;
import k.e0;
import k.x;

public class NetworkHelper {
    private static a0 client;
    private static String userAgent;

    // A fiftieth of the volume, kept between 5 MB and 50 MB
    private static long getCacheSize(File dir) {
        // 5 MB is the fallback when StatFs rejects the path.
        long size = 5242880L;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // This is total volume size, not free space. For example, 64 GB / 50 is capped to 50
            // MB, and 100 MB / 50 = 2 MB is raised to 5 MB.
            long available = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }

        return Math.max(Math.min(size, 52428800L), 5242880L);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);

        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailableFor(Context context, boolean directDomainEnabled) {
        NetworkInfo info = getActiveNetworkInfo(context);

        // With directDomainEnabled, this adds a blocking socket check of up to 2 s, so keep it off
        // the main thread.
        return info != null && info.isConnected() && (!directDomainEnabled || canReachApi());
    }


    private static File getCacheDir(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "picasso-cache");

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    /**
     * Built lazily and shared by every caller after the first.
     */
    public static a0 getClient() {
        if (client == null) {
            client = buildClient();
        }

        return client;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    private static a0 buildClient() {
        a0.a client = new a0.a();
        // Timeouts are given in milliseconds: 10 s and 60 s.
        client.d(10000L, TimeUnit.MILLISECONDS);
        client.H(60000L, TimeUnit.MILLISECONDS);

        return client.b();
    }

    public static t getPicasso(Context context) {
        return t.o(context);
    }

    public static t buildPicasso(Context context, String userAgent, Long accountId) {
        // A fresh client, separate from the shared one, that also carries auth headers and a disk
        // cache.
        a0 client = buildClient();

        File cacheDir = getCacheDir(context);

        a0.a builder = client.E();
        builder.a(new AuthInterceptor(userAgent, accountId));
        builder.c(new k.d_2(cacheDir, getCacheSize(cacheDir)));
        client = builder.b();

        t.b picassoBuilder = new t.b(context);
        picassoBuilder.b(new d.f.a.a(client));

        return picassoBuilder.a();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean canReachApi() {
        boolean result = false;

        try {
            // Plain connect to port 80 with a 2 s timeout. Any exception means false.
            InetSocketAddress socketAddress = new InetSocketAddress("api." + HarvestApplication.domain, 80);
            Socket socket = new Socket();

            socket.connect(socketAddress, 2000);
            result = true;
        } catch (Exception e) {
            HarvestLog.loge(e.getMessage());
        }

        return result;
    }

    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Adds auth and format headers to every request of the client it is installed on.
     */
    private static class AuthInterceptor implements x {
        private String token;
        private Long accountId;

        public AuthInterceptor(String token, Long accountId) {
            this.token = token;
            this.accountId = accountId;
        }

        @Override
        public e0 a(x.a chain) throws IOException {
            c0.a request = chain.j().i();
            request.d("Authorization", "Bearer " + this.token);
            request.d("Accept", "application/xml");
            request.d("Content-Type", "application/xml");
            // Read at request time, so setUserAgent() also affects requests on clients that
            // already exist.
            request.d("User-Agent", getUserAgent());

            // The account header is sent only when an account id was given.
            if (this.accountId != null) {
                request.d("Harvest-Account-ID", String.valueOf(this.accountId));
            }

            return chain.a(request.b());
        }
    }
}
