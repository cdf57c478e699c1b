/*
 * Shows a list of picture URLs as ViewPager pages, each an ImageView filled by ImageLoader, with
 * an optional row of dots marking the current page. The constructor builds one dot per page, and
 * setPrimaryItem recolours them as the pager changes the current page. Tapping a page opens the
 * Gallery activity with the whole list and the tapped index, unless the host activity is itself
 * the Gallery.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.melvovio.app.modules.Gallery;

import java.util.List;

/** Pages of pictures with one dot per page; a tap opens the picture in the gallery. */
public class ImagePagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final List<String> urls;
    private final LinearLayout dots;
    private final ImageView.ScaleType scaleType;

    public ImagePagerAdapter(Activity activity, List<String> urls, LinearLayout dots, ImageView.ScaleType scaleType) {
        this.activity = activity;
        this.urls = urls;
        this.dots = dots;
        this.scaleType = scaleType;
        if (dots != null) {
            dots.removeAllViews();
            // Dots appear only when there is more than one URL; with one picture the dot row is
            // cleared and stays empty.
            for (int i = 0; urls.size() > 1 && i < urls.size(); i++) {
                View dot = new View(activity);
                // Each dot is 8 dp square with a margin of half its size on every side.
                int size = InitialsFormatter.dpToPixels(8);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(size / 2, size / 2, size / 2, size / 2);
                dots.addView(dot, params);
            }
            // The first page starts as current; with no dots, showDot changes nothing.
            showDot(0);
        }
    }

    private void showDot(int position) {
        for (int i = 0; dots != null && i < dots.getChildCount(); i++) {
            // Only the current position is dark gray and every other dot is light gray, so
            // repeated calls for the same page are harmless.
            dots.getChildAt(i).setBackground(ViewUtils2.createRoundedBackground(i == position ? Color.DKGRAY : Color.LTGRAY));
        }
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the ImageView itself, so identity is the
        // whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView image = new ImageView(activity);
        image.setScaleType(scaleType);
        // This overload checks that the URL is still the one asked for, so a reused view does not
        // show an older picture.
        ImageLoader.load(image, urls.get(position));
        image.setOnClickListener(v -> {
            // Inside the Gallery a tap does nothing, so the gallery never opens another copy of
            // itself.
            if (activity instanceof Gallery) return;
            Intent intent = new Intent(activity, Gallery.class);
            intent.putExtra("local", false);
            // The list is passed as one comma-joined string, along with the tapped index.
            intent.putExtra("urls", TextUtils.join(",", urls));
            intent.putExtra("index", position);
            activity.startActivity(intent);
        });
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The ViewPager calls this whenever the current page is set, so the dots follow swipes.
        showDot(position);
    }
}
