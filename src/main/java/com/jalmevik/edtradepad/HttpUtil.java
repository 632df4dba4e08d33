package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous HTTP helper that reports results through HttpCallback on an OkHttp worker thread,
 * not the UI thread.
 */
public class HttpUtil {

    public interface HttpCallback {
        void onSuccess(String result);
        void onFailure();
    }

    private final String TAG;
    private final Activity activity;
    // The one Cache of the app's calls, kept for the cache directory it was made for: OkHttp
    // allows one Cache per directory.
    private static Cache cache;

    public HttpUtil(Activity activity, String TAG) {

        this.activity = activity;
        this.TAG = TAG;

    }

    /**
     * Every address of the data server goes through here. When the setting edtradepad.server (a
     * system property such as http://127.0.0.1:8080) is set, it replaces the scheme and host of
     * urlString; unset, urlString stays as written.
     */
    static String serverUrl(String urlString) {
        String server = System.getProperty("edtradepad.server");
        if (server == null || server.isEmpty()) {
            return urlString;
        }
        return server + urlString.substring(urlString.indexOf('/', urlString.indexOf("://") + 3));
    }

    /** The app's one HTTP Cache, 10 MiB in the cache directory, made again when that changes. */
    static synchronized Cache cache(Context context) {
        if (cache == null || !cache.directory().equals(context.getCacheDir())) {
            cache = new Cache(context.getCacheDir(), 10 * 1024 * 1024);
        }
        return cache;
    }

    public void get(String urlString, HttpCallback cb) {
        call("GET", urlString, cb);
    }

    public void post(String urlString, HttpCallback cb) {
        // Sends through call() as a POST with an empty body.
        call("POST", urlString, cb);
    }

    private void call(String method, String urlString, final HttpCallback cb) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        // The no-argument Utils is enough here since only the preference key is read.
        Utils utils = new Utils();

        CacheControl cacheControl;
        // Any tag equal to "Welcome", case-insensitive, always revalidates, so the welcome screen
        // does not show stale data.
        if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false) && !TAG.equalsIgnoreCase("Welcome")) {
            // If user has selected to use cache and not requesting from Welcome Fragment
            cacheControl = new CacheControl.Builder()
                    .maxStale(1, TimeUnit.DAYS)
                    .build();
        } else {
            // Otherwise always revalidate with the server
            cacheControl = new CacheControl.Builder()
                    .noCache()
                    .maxStale(1, TimeUnit.DAYS)
                    .build();
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .cache(cache(activity))
                .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(serverUrl(urlString))
                .cacheControl(cacheControl)
                .method(method, method.equals("POST") ? RequestBody.create(new byte[0]) : null)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                cb.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // A successful reply with no body calls neither callback, so the caller is
                    // never told.
                    if(response.body() != null) {
                        String result = Objects.requireNonNull(response.body()).string();
                        cb.onSuccess(result);
                    }
                } else {
                    cb.onFailure();
                }
            }
        });

    }

}
