package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app81358135.R;

public class TextTabItem extends TabItem {

	public TextTabItem(Context c, String text) {
		this(c, text, false, text);
	}
	
	public ImageView getImageView(){
		return (ImageView)findViewById(R.id.icon);
	}
	public TextView getTextView(){
		return (TextView)findViewById(R.id.textView);
	}
	
	public TextTabItem(Context c, String text, boolean badge, String contentDescription) {
		super(c);
		
		findViewById(R.id.textView).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.textView)).setText(text);
		
		// Without a badge the contentDescription argument is ignored and the label text is
		// announced instead.
		if(!badge) {
			setContentDescription(text);
		} else {
			setContentDescription(contentDescription);
		}
		
		// Set in both branches so badge visibility never depends on the layout's default.
		if(badge) showBadge(); else hideBadge();
	}

}
