package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.App;

/** Initials and sizes for the screens' views. */
public final class InitialsFormatter {

    private InitialsFormatter() {
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPixels(int dp) {
        return dpToPx(dp, App.getContext());
    }
}
