package app.net.okhttp;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import d.h.b.j_2;
import d.h.b.q;

import java.io.File;
import java.io.IOException;

import k.a0;
import k.c0;
import k.d_2;
import k.e0;
import k.e_2;
import k.f0;
import k.f_2;

public final class OkHttpDownloader implements j_2 {
    private final f_2.a client;

    public OkHttpDownloader(Context context) {
        this(createCacheDir(context));
    }

    /**
     * Takes 2% of the total size of the volume holding dir, clamped to 5–50 MiB. A 16 GiB volume
     * gives about 328 MiB, capped to 50. A 1 GiB volume gives about 20 MiB. If StatFs rejects the
     * path, size stays 5 MiB.
     */
    private static long calculateCacheSize(File dir) {
        long size = 5242880L;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Both factors are cast to long so the product cannot overflow int on large volumes.
            long available = (long) statFs.getBlockCount() * (long) statFs.getBlockSize();
            size = available / 50L;
        } catch (IllegalArgumentException ignored) {
        }

        return Math.max(Math.min(size, 52428800L), 5242880L);
    }

    private static a0 createClient(File cacheDir, long maxSize) {
        a0.a builder = new a0.a();
        builder.c(new d_2(cacheDir, maxSize));
        return builder.b();
    }

    private static File createCacheDir(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), "picasso-cache");
        if(!cache.exists()) {
            cache.mkdirs();
        }

        return cache;
    }

    @Override
    public j_2.a a(Uri uri, int networkPolicy) throws IOException {

        e_2 cacheControl;

        // A policy of 0 sends the request with no cache control set.
        if(networkPolicy != 0) {
            if(q.f(networkPolicy)) {
                cacheControl = e_2.n;
            } else {

                e_2.a requestBuilder = new e_2.a();
                if(!q.g(networkPolicy)) {
                    requestBuilder.d();
                }

                if(!q.h(networkPolicy)) {
                    requestBuilder.e();
                }

                cacheControl = requestBuilder.a();
            }
        } else {
            cacheControl = null;
        }

        c0.a requestBuilder1 = new c0.a();
        requestBuilder1.j(uri.toString());
        if(cacheControl != null) {
            requestBuilder1.c(cacheControl);
        }

        e0 response = this.client.b(requestBuilder1.b()).i();
        int responseCode = response.j();
        // Any status of 300 or above fails, including redirects. The body is closed before
        // throwing.
        if(responseCode >= 300) {
            response.a().close();
            throw new j_2.b(responseCode + " " + response.H(), networkPolicy, responseCode);
        } else {
            boolean fromCache = response.i() != null;
            f0 responseBody = response.a();
            return new j_2.a(responseBody.a(), fromCache, responseBody.j());
        }
    }

    public OkHttpDownloader(File cacheDir) {
        this(cacheDir, calculateCacheSize(cacheDir));
    }

    public OkHttpDownloader(File cacheDir, long maxSize) {
        this(createClient(cacheDir, maxSize));
    }

    public OkHttpDownloader(a0 client) {
        this.client = client;
        client.g();
    }

}
