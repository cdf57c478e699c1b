/*
 * Tab item variant that shows one drawable icon from the shared tab layout.
 */
package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app81358135.R;

public class IconTabItem extends TabItem {

	public IconTabItem(Context context, int drawable) {
		// The superclass has already inflated the tab layout, so the icon view can be looked up.
		super(context);
		
		findViewById(R.id.icon).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.icon)).setImageResource(drawable);
	}

}
