/*
 * Base tab view that inflates the shared tab layout into itself and centers it; subclasses fill in
 * its icon or text, and callers toggle the badge.
 */
package app.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.app81358135.R;

public class TabItem extends LinearLayout {

	View contentView;

	public TabItem(Context context) {
		super(context);
		
		// Since this view is passed as root, inflate attaches the layout and returns this
		// container, so contentView is the tab itself.
		contentView = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
		setGravity(Gravity.CENTER);
	}
	
	public void hideBadge() {
		findViewById(R.id.badge).setVisibility(GONE);
	}
	
	public void showBadge() {
		findViewById(R.id.badge).setVisibility(VISIBLE);
	}
	
	public void setContentDescription(String contentDescription) {
		contentView.setContentDescription(contentDescription);
	}
}
