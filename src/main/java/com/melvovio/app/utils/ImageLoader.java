/*
 * Loads pictures from URLs without blocking the main thread and hands them back on it, either to a
 * callback or straight into an ImageView. loadScaled reads the bytes with URL.openStream on its
 * own new thread and decodes them with a power-of-two sample size. The ImageView overloads fetch
 * through HttpClient on its pool. REQUESTED is shared by the view-setting overloads: each records
 * the last URL asked for a view and sets a result only if it still matches. This keeps a slow,
 * older picture out of a view that has since been given another URL.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/** Loads images from their URLs off the main thread and hands them over on the main thread. */
public final class ImageLoader {

    public interface BitmapCallback {
        /** The image, or null when it could not be loaded. */
        void onBitmapLoaded(Bitmap bitmap);
    }

    private ImageLoader() {
    }

    /** The image at {@code url}, scaled down by a power of two until it fits in maxWidth by maxHeight. */
    public static void loadScaled(final String url, final int maxWidth, final int maxHeight,
                                  final BitmapCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        // Each call starts a new thread; this path uses URL.openStream, so HttpClient's timeouts
        // and 2xx check do not apply here.
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                byte[] bytes;
                try (InputStream in = new URL(url).openStream()) {
                    bytes = in.readAllBytes();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // the sample size is known before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // The sample doubles until both sides fit; for example, 4000x3000 into 1000x1000
                // tries 1 (4000), 2 (2000), then 4 (1000x750), which fits. If the bounds decode
                // fails, outWidth is -1 and sample stays 1.
                int sample = 1;
                while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) sample *= 2;
                // Fresh options clear inJustDecodeBounds, so this second decode returns real
                // pixels at 1/sample of each side.
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (IOException | RuntimeException e) {
                bitmap = null;
            }
            final Bitmap result = bitmap;
            main.post(() -> callback.onBitmapLoaded(result));
        }).start();
    }

    /** The image at {@code url} at its own size. */
    public static void load(String url, BitmapCallback callback) {
        // With Integer.MAX_VALUE as both limits, the fit loop never runs and the sample size stays
        // 1.
        loadScaled(url, Integer.MAX_VALUE, Integer.MAX_VALUE, callback);
    }

    /** The URL each view last asked for, so a late picture does not land in a view that was reused meanwhile. */
    private static final Map<ImageView, String> REQUESTED = new WeakHashMap<>();

    /** Loads the picture at the http {@code url} into {@code view}: fetched off the main thread, set on it. */
    public static void load(ImageView view, String url) {
        // The URL is recorded before the fetch starts, so a later call for the same view replaces
        // it before this result can land.
        REQUESTED.put(view, url);
        HttpClient.background(() -> {
            byte[] bytes = HttpClient.fetch(url, "GET", null);
            return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }, (Bitmap bitmap) -> {
            // A failed load leaves the view as it was, for example showing a placeholder, and a
            // stale URL is ignored.
            if (bitmap != null && url.equals(REQUESTED.get(view))) view.setImageBitmap(bitmap);
        });
    }

    public interface ImageLoadCallback {
        void onSuccess();

        void onError();
    }

    /** Loads the picture at {@code url} into {@code view}, then tells {@code callback} whether it could. */
    public static void load(String url, ImageView view, ImageLoadCallback callback) {
        HttpClient.background(() -> {
            // A null URL skips the fetch and goes straight to onError; there is no stale check
            // here, so the last result to arrive wins.
            byte[] bytes = url == null ? null : HttpClient.fetch(url, "GET", null);
            return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }, (Bitmap bitmap) -> {
            if (bitmap == null) {
                callback.onError();
            } else {
                view.setImageBitmap(bitmap);
                callback.onSuccess();
            }
        });
    }

    /** Shows {@code placeholder} until the picture at {@code url} is there. */
    public static void load(ImageView view, String url, int placeholder) {
        // The placeholder is set first and stays if the load fails, because the other overload
        // sets only non-null bitmaps.
        view.setImageResource(placeholder);
        load(view, url);
    }

    /** Loads the picture scaled down to fit in width by height. */
    public static void loadImageResized(ImageView view, String url, int width, int height) {
        // This shares REQUESTED with load(ImageView, String), so whichever of the two was called
        // last for a view decides what it shows.
        REQUESTED.put(view, url);
        loadScaled(url, width, height, bitmap -> {
            if (bitmap != null && url.equals(REQUESTED.get(view))) view.setImageBitmap(bitmap);
        });
    }
}
