package colors;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** The app's colour resources. */
public final class ColorResources {

    private ColorResources() {
    }

    public static int getColor(Context context, int res) {
        return ContextCompat.getColor(context, res);
    }
}
