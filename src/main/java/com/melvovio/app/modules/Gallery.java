/*
 * Builds a full-screen pager in code. The urls extra is split on commas and trimmed, and empty
 * entries are dropped. The remaining URLs go to ImagePagerAdapter together with a row of dots laid
 * over the pager's bottom centre, and the pager starts at the index extra.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.utils.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shows pictures full screen, one page each: extras {@code urls} (comma separated) and {@code index}. */
public class Gallery extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> urls = new ArrayList<>();
        String joined = getIntent().getStringExtra("urls");
        // E.g. "a.jpg, ,b.jpg" gives two pages, a.jpg and b.jpg; a missing extra gives an empty
        // list.
        for (String url : Arrays.asList(joined == null ? new String[0] : joined.split(","))) {
            if (!url.trim().isEmpty()) urls.add(url.trim());
        }
        FrameLayout root = new FrameLayout(this);
        ViewPager pager = new ViewPager(this);
        // A ViewPager needs an id to save and restore its page; generateViewId gives one not used
        // by another view.
        pager.setId(View.generateViewId());
        LinearLayout dots = new LinearLayout(this);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(dots, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        pager.setAdapter(new ImagePagerAdapter(this, urls, dots, ImageView.ScaleType.FIT_CENTER));
        // ViewPager clamps an index past either end to the first or last page.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }
}
