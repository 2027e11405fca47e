/*
 * Static networking helpers. Connectivity checks go through ConnectivityManager. A lazily built
 * shared OkHttpClient uses 10 s connect and 60 s read timeouts, and a plain TCP probe tests the
 * API host. buildPicasso creates a Picasso whose OkHttp client carries bearer-token headers and a
 * disk cache. The user agent is process-wide state: each AuthInterceptor reads it per request, so
 * setUserAgent must be called first, because OkHttp rejects a null header value.
 */
package api.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.HarvestLog;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

public class NetworkHelper {
    /**
     * This client is built on the first getClient call and reused after that.
     */
    private static OkHttpClient client;
    private static String userAgent;

    // A fiftieth of the volume, kept between 5 MB and 50 MB
    private static long getCacheSize(File dir) {
        // The 5 MiB default stays when StatFs rejects the path with IllegalArgumentException.
        long size = 5242880L;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Block count times block size is the volume's total size, not its free space. For
            // example, 1 GiB / 50 gives about 20 MiB; 100 MiB gives 2 MiB, clamped up to 5 MiB; 8
            // GiB gives about 160 MiB, clamped down to 50 MiB.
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

        // With directDomainEnabled false, only connectivity is checked. With it true, the check
        // also blocks for up to 2 s on a socket probe, which Android forbids on the main thread.
        return info != null && info.isConnected() && (!directDomainEnabled || canReachApi());
    }


    private static File getCacheDir(Context context) {
        // The directory lives under the app's cache dir; the result of mkdirs is not checked.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "picasso-cache");

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    public static OkHttpClient getClient() {
        if (client == null) {
            client = buildClient();
        }

        return client;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which is why every caller
        // checks for null.
        return cm.getActiveNetworkInfo();
    }

    private static OkHttpClient buildClient() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.connectTimeout(10000L, TimeUnit.MILLISECONDS);
        client.readTimeout(60000L, TimeUnit.MILLISECONDS);

        return client.build();
    }

    public static Picasso getPicasso(Context context) {
        return Picasso.with(context);
    }

    public static Picasso buildPicasso(Context context, String accessToken, Long accountId) {
        // A fresh client is built here, so the shared client from getClient never gets the auth
        // interceptor or the cache.
        OkHttpClient client = buildClient();

        File cacheDir = getCacheDir(context);

        OkHttpClient.Builder builder = client.newBuilder();
        builder.addInterceptor(new AuthInterceptor(accessToken, accountId));
        // The cache size is recomputed from the directory's volume each time a Picasso is built.
        builder.cache(new okhttp3.Cache(cacheDir, getCacheSize(cacheDir)));
        client = builder.build();

        Picasso.Builder picassoBuilder = new Picasso.Builder(context);
        picassoBuilder.downloader(new com.jakewharton.picasso.OkHttp3Downloader(client));

        return picassoBuilder.build();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean canReachApi() {
        boolean result = false;

        try {
            // Plain connect to port 80 (or the port the domain names, "host:port") with a 2 s
            // timeout. Any exception means false.
            String[] hostAndPort = ("api." + HarvestApplication.domain).split(":");
            // For example, a domain of "example.test:8080" gives host api.example.test on port
            // 8080, and a domain without a colon gives port 80. A non-numeric port throws
            // NumberFormatException, which the outer catch turns into false.
            InetSocketAddress socketAddress = new InetSocketAddress(hostAndPort[0], hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 80);
            Socket socket = new Socket();

            try {
                socket.connect(socketAddress, 2000);
                result = true;
            } finally {
                // The socket is closed whether connect succeeds or throws.
                socket.close();
            }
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

    private static class AuthInterceptor implements Interceptor {
        private String token;
        private Long accountId;

        public AuthInterceptor(String token, Long accountId) {
            this.token = token;
            this.accountId = accountId;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder request = chain.request().newBuilder();
            // header replaces any existing value of the same name, so these override headers
            // already on the request.
            request.header("Authorization", "Bearer " + this.token);
            request.header("Accept", "application/xml");
            request.header("Content-Type", "application/xml");
            request.header("User-Agent", getUserAgent());

            // The account header is added only when an account id was supplied.
            if (this.accountId != null) {
                request.header("Harvest-Account-ID", String.valueOf(this.accountId));
            }

            return chain.proceed(request.build());
        }
    }
}
