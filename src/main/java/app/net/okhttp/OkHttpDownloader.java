/*
 * Supplies Picasso with image bytes by running each request synchronously on an OkHttp client that
 * has a disk cache. The Context constructor creates a picasso-cache directory under the app cache
 * dir, sizes the cache from the disk and builds the client. load maps Picasso's network-policy
 * bits onto OkHttp cache-control, and shutdown closes the cache.
 */
package app.net.okhttp;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.ResponseBody;
import okhttp3.Call;

public final class OkHttpDownloader implements Downloader {
    private final Call.Factory client;
    private final Cache cache;

    public OkHttpDownloader(Context context) {
        this(createCacheDir(context));
    }

    /**
     * Takes 2% of the filesystem's total bytes (block count times block size) and clamps it to 5
     * MiB to 50 MiB: a 16 GiB volume gives about 327 MiB, cut to 50 MiB, while a 1 GiB volume
     * keeps about 20 MiB. If StatFs rejects the path, the 5 MiB default is kept.
     */
    private static long calculateCacheSize(File dir) {
        long size = 5242880L;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long available = (long) statFs.getBlockCount() * (long) statFs.getBlockSize();
            size = available / 50L;
        } catch (IllegalArgumentException ignored) {
        }

        return Math.max(Math.min(size, 52428800L), 5242880L);
    }

    private static OkHttpClient createClient(File cacheDir, long maxSize) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cache(new Cache(cacheDir, maxSize));
        return builder.build();
    }

    private static File createCacheDir(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), "picasso-cache");
        if(!cache.exists()) {
            cache.mkdirs();
        }

        return cache;
    }

    @Override
    public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {

        CacheControl cacheControl;

        // A policy of 0 adds no cache-control header, so OkHttp follows the server's caching
        // headers.
        if(networkPolicy != 0) {
            if(NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // With FORCE_CACHE, OkHttp answers 504 when nothing is cached, and the status
                // check below turns that into a ResponseException.
                cacheControl = CacheControl.FORCE_CACHE;
            } else {

                CacheControl.Builder requestBuilder = new CacheControl.Builder();
                if(!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    requestBuilder.noCache();
                }

                if(!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    requestBuilder.noStore();
                }

                cacheControl = requestBuilder.build();
            }
        } else {
            cacheControl = null;
        }

        Request.Builder requestBuilder1 = new Request.Builder();
        requestBuilder1.url(uri.toString());
        if(cacheControl != null) {
            requestBuilder1.cacheControl(cacheControl);
        }

        okhttp3.Response response = this.client.newCall(requestBuilder1.build()).execute();
        int responseCode = response.code();
        // Any code of 300 or higher closes the body to release the connection, then throws with
        // the policy and the code.
        if(responseCode >= 300) {
            response.body().close();
            throw new Downloader.ResponseException(responseCode + " " + response.message(), networkPolicy, responseCode);
        } else {
            // The stream is handed to Picasso still open, and contentLength is -1 when the server
            // gave no length.
            boolean fromCache = response.cacheResponse() != null;
            ResponseBody responseBody = response.body();
            return new Downloader.Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
        }
    }

    public OkHttpDownloader(File cacheDir) {
        this(cacheDir, calculateCacheSize(cacheDir));
    }

    public OkHttpDownloader(File cacheDir, long maxSize) {
        this(createClient(cacheDir, maxSize));
    }

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
        // Null when the client has no cache, which shutdown checks for.
        this.cache = client.cache();
    }

    @Override
    public void shutdown() {
        if(cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }

}
