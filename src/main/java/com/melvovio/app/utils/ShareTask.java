/*
 * Builds ACTION_SEND intents and opens the system chooser for them. share sends plain text.
 * PostLikeTask works in three steps. First it snapshots the post's view on the main thread. Then,
 * in the background, it optionally downloads the post's picture and saves whichever bitmap it has
 * to the media store. Finally, back on the main thread, it sends that saved image with the post's
 * address, or falls back to share when no image could be saved.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import localization.StringResources;

/** Shares through the system's share sheet: a text (and an image link, if any), or a feed post with its picture. */
public final class ShareTask {

    private ShareTask() {
    }

    /**
     * The image link is appended to the text on its own line rather than attached, so only text
     * goes out; for text "Hi" and link "u" the extra is "Hi\nu".
     */
    public static void share(Activity activity, String text, String imageUrl, String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, imageUrl == null ? text : text + "\n" + imageUrl);
        activity.startActivity(Intent.createChooser(send, title));
    }

    /**
     * Shares a feed post: its web address with its picture. The picture is the one at the URL passed to execute, or,
     * for a post without one, a snapshot of the post's view; it is saved to the gallery so other apps can read it.
     */
    @SuppressWarnings("deprecation")
    public static class PostLikeTask extends AsyncTask<String, Void, Uri> {

        /**
         * The fragment and view are held weakly so a task still running does not keep a closed
         * screen in memory; each is checked for null before use.
         */
        private final WeakReference<Fragment> host;
        private final String url;
        private final WeakReference<View> view;
        private final PostData post;
        /**
         * The application context outlives the fragment, so the background step can reach the
         * content resolver even after the screen is gone.
         */
        private final Context context;
        /**
         * Written in onPreExecute on the main thread and read in doInBackground; it stays null
         * when the view was gone or not yet measured.
         */
        private Bitmap snapshot;

        public PostLikeTask(Fragment host, String url, View imageView, PostData post) {
            this.host = new WeakReference<>(host);
            this.url = url;
            this.view = new WeakReference<>(imageView);
            this.post = post;
            // requireContext throws unless the fragment is attached, so the task must be created
            // while the screen is shown.
            this.context = host.requireContext().getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background step, so the view can be drawn here; a
            // zero width or height would make createBitmap fail, hence the size check.
            View shown = view.get();
            if (shown != null && shown.getWidth() > 0 && shown.getHeight() > 0) {
                snapshot = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
                shown.draw(new Canvas(snapshot));
            }
        }

        @Override
        protected Uri doInBackground(String... imageUrl) {
            // The snapshot is the fallback: a downloaded picture replaces it, while a blank URL or
            // a failed download (null bytes) keeps it.
            Bitmap picture = snapshot;
            if (imageUrl.length > 0 && !StringUtils.isEmpty(imageUrl[0])) {
                byte[] bytes = HttpClient.fetch(imageUrl[0], "GET", null);
                // decodeByteArray yields null for bytes that are not an image, which then counts
                // as no picture.
                if (bytes != null) picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // A null result makes onPostExecute share the address as text only.
            if (picture == null || isCancelled()) return null;
            try {
                // Saving to the gallery gives a content URI that another app can open; the title
                // is "post " followed by the post's PostId.
                String saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), picture,
                        "post " + post.get("PostId"), null);
                return saved == null ? null : Uri.parse(saved);
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri image) {
            Fragment fragment = host.get();
            // If the screen was closed or detached meanwhile, nothing is shown.
            if (fragment == null || fragment.getActivity() == null) return;
            AppPreferences.ShareTracker.markShareStarted(context, true);
            String title = StringResources.getString("general_action_share");
            if (image == null) {
                share(fragment.getActivity(), url, null, title);
                return;
            }
            // The read grant lets the chosen app open the saved image's content URI; the address
            // rides along as EXTRA_TEXT.
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_TEXT, url)
                    .putExtra(Intent.EXTRA_STREAM, image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fragment.startActivity(Intent.createChooser(send, title));
        }
    }
}
