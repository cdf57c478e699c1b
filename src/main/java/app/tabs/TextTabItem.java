/*
 * Tab item that shows a text label, optionally with a badge.
 */
package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app81358135.R;

public class TextTabItem extends TabItem {

	public TextTabItem(Context context, String text) {
		// Defaults to no badge, with the label as the description.
		this(context, text, false, text);
	}
	
	public ImageView getImageView(){
		return findViewById(R.id.icon);
	}
	public TextView getTextView(){
		return findViewById(R.id.textView);
	}
	
	public TextTabItem(Context context, String text, boolean badge, String contentDescription) {
		super(context);
		
		findViewById(R.id.textView).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.textView)).setText(text);
		
		// Without a badge, the label text becomes the description and the contentDescription
		// argument is ignored.
		if(!badge) {
			setContentDescription(text);
		} else {
			setContentDescription(contentDescription);
		}
		
		// The badge's visibility is always set explicitly to match the flag.
		if(badge) showBadge(); else hideBadge();
	}

}
