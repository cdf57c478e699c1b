/*
 * Sends HTTP requests with HttpURLConnection to a base URL read from settings, and moves blocking
 * work onto a shared thread pool. get and request build the URL and form from a parameter map
 * through encode, then hand off to fetch, which opens the connection, writes any form body and
 * reads a 2xx response into bytes. Every failure becomes a logged null rather than an exception,
 * so callers check for null. background pairs with these blocking calls: it runs them on the pool
 * and posts the result, or null, back to the main thread.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app81358135.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client: real HttpURLConnection calls to the event platform's server. Its base URL is a setting:
 * the string resource server_base_url, overridden by the SharedPreferences value {@link #KEY_BASE_URL} in
 * {@link #PREFERENCES}. The blocking calls run off the main thread; {@link #background} delivers on the main thread.
 */
public final class HttpClient {

    public static final String PREFERENCES = "server_settings";
    public static final String KEY_BASE_URL = "base_url";

    private static final int TIMEOUT_MS = 15000;
    /**
     * A cached pool makes new threads as tasks arrive and reuses idle ones, so concurrent
     * background calls do not queue behind one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface Callback<T> {
        void onResult(T result);
    }

    private HttpClient() {
    }

    /**
     * A saved preference wins, and the string resource is only the fallback, so changing the
     * server at runtime needs no rebuild.
     */
    public static String getBaseUrl(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, context.getString(R.string.server_base_url));
    }

    /** GET base URL + path with the params as query string; the body, or null when the call fails. Blocking. */
    public static String get(Context context, String path, Map<String, String> params) {
        return request(context, "GET", path, params);
    }

    /**
     * Calls base URL + path; params go in the query string for GET and as a form body otherwise. The body as text,
     * or null when the call fails. Blocking.
     */
    public static String request(Context context, String method, String path, Map<String, String> params) {
        String form = encode(params);
        boolean inQuery = "GET".equals(method);
        // The path is appended as is, so the base URL and the path must agree on the slash between
        // them; for example, a path of "events" with {q: "a b"} gives base + "events?q=a+b".
        String url = getBaseUrl(context) + path + (inQuery && !form.isEmpty() ? "?" + form : "");
        // For every method but GET the form goes as the body even when it is "", so a POST without
        // params still writes an empty form body.
        byte[] body = fetch(url, method, inQuery ? null : form);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /** The bytes at {@code url}, or null when the call fails or does not answer 2xx. Blocking. */
    public static byte[] fetch(String url, String method, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Integer division keeps the class of the status: 204 / 100 is 2, so its body is read,
            // while 404 / 100 is 4 and gives null.
            if (connection.getResponseCode() / 100 != 2) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; each chunk goes
                // into the growing byte buffer.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return bytes.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            // The RuntimeException branch also covers a URL whose connection is not an
            // HttpURLConnection, where the cast fails.
            Logging.Logger.log("HttpClient", url + ": " + e);
            return null;
        } finally {
            // This runs on every path, including both early null returns, so no connection stays
            // open.
            if (connection != null) connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        // A null map counts as no params, so request sends no query string at all.
        if (params == null) return "";
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // An entry with a null value is dropped entirely, key included, rather than sent
                // as an empty value.
                if (param.getValue() == null) continue;
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException, but every Java platform must support
            // UTF-8, so this branch is rethrown as an unchecked error.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /** Runs {@code work} off the main thread and hands its result (null if it threw) to {@code callback} on it. */
    public static <T> void background(Callable<T> work, Callback<T> callback) {
        EXECUTOR.execute(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                Logging.Logger.log("HttpClient", String.valueOf(e));
                result = null;
            }
            final T delivered = result;
            // A Handler on the main looper delivers the result, so the callback may touch views; a
            // failed call reaches it as null.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(delivered));
        });
    }
}
