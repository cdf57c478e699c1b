package app.agenda;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app81358135.R;

import java.lang.ref.WeakReference;

import api.SessionApi;
import listeners.PollListener;
import resources.StringResources;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollListener {

	/**
	 * Holds the fragment only weakly so a pending load does not keep a closed fragment alive;
	 * every step checks the reference before use.
	 */
	private static final class LoadSessionTask extends AsyncTask<String, Void, PostData> {
		private WeakReference<SessionDetailFragment> fragmentRef;
		private String mode;

		/**
		 * arg is the mode: "1" calls getSessionData, "2" calls fetchSessionData, and any other
		 * value makes the load return null.
		 */
		public LoadSessionTask(SessionDetailFragment fragment, String arg) {
			fragmentRef = new WeakReference<SessionDetailFragment>(fragment);
			mode = arg;
		}

		@Override
		protected PostData doInBackground(String... arg) {
			// A gone fragment or an empty session id ends the load early with a null result.
			if (fragmentRef.get() == null || StringUtils.isEmpty(arg[0]))
				return null;

			switch (mode) {
				case "1":
					SessionApi localApi = new SessionApi();
					// Passes the application context, not the fragment, so the call holds no
					// fragment context.
					return localApi.getSessionData(fragmentRef.get().getContext().getApplicationContext(), "2",arg[0]);
				case "2":
					SessionApi serverApi = new SessionApi();
					return serverApi.fetchSessionData(fragmentRef.get().getContext().getApplicationContext(), "2", arg[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(PostData postData) {
			super.onPostExecute(postData);
			if (fragmentRef.get() == null)
				return;

			// The mode goes along so the fragment can tell which call produced the result.
			fragmentRef.get().applySessionResult(mode, postData);
		}
	}

	PostData session;

	/**
	 * Holds the views of one inflated session row, looked up once in the constructor.
	 */
	class SessionRow {

		/**
		 * Label text and colours for each session state. Full and closed share the same red.
		 */
		String fullLabel = StringResources.getString("session_label_full");
		int fullLabelColor = Color.WHITE;
		int fullColor = Color.rgb(231, 76, 60);
		String closedLabel = StringResources.getString("session_label_closed");
		int closedLabelColor = Color.WHITE;
		int closedColor = Color.rgb(231, 76, 60);
		String registrationLabel = StringResources.getString("session_label_registrationrequired");
		int registrationLabelColor = Color.WHITE;
		int registrationColor = Color.rgb(243, 156, 18);
		String registeredLabel = StringResources.getString("session_label_registered");
		int registeredLabelColor = Color.WHITE;
		int registeredColor = Color.rgb(46, 204, 113);

		private TextView nameView;
		private TextView premiumLineView;
		private TextView dateTimeView;
		private TextView locationView;
		private TextView speakersView;
		private ImageView starImage;
		private View rootView;
		private ImageView trackColor1Image;
		private ImageView trackColor2Image;
		private ImageView trackColor3Image;
		private ImageView trackColor4Image;
		private ImageView trackColor5Image;
		private LinearLayout sessionLayout;
		private RelativeLayout locationLayout;
		private RelativeLayout speakerLayout;
		private LinearLayout tagContainer;
		private LinearLayout circleLayout;
		private View sideLine;
		private ImageView meetingImage;
		private ImageView speakerImage;
		private ImageView locationImage;
		private GradientDrawable trackCircle1;
		private GradientDrawable trackCircle2;
		private GradientDrawable trackCircle3;
		private GradientDrawable trackCircle4;
		private GradientDrawable trackCircle5;


		/**
		 * The inflated layout must contain every id looked up below, or the casts and later calls
		 * fail.
		 */
		public SessionRow(View inflate) {
			rootView = inflate;

			nameView = (TextView) inflate.findViewById(R.id.tv_session_name);
			premiumLineView = (TextView) inflate.findViewById(R.id.tv_session_premium_extra_line);
			dateTimeView = (TextView) inflate.findViewById(R.id.tv_session_date_and_time);
			locationView = (TextView) inflate.findViewById(R.id.tv_session_location);
			speakersView = (TextView) inflate.findViewById(R.id.tv_session_speakers);
			starImage = (ImageView) inflate.findViewById(R.id.image_view_star_my_agenda);
			trackColor1Image = inflate.findViewById(R.id.track_color1);
			trackColor2Image = inflate.findViewById(R.id.track_color2);
			trackColor3Image = inflate.findViewById(R.id.track_color3);
			trackColor4Image = inflate.findViewById(R.id.track_color4);
			trackColor5Image = inflate.findViewById(R.id.track_color5);
			sessionLayout = (LinearLayout) inflate.findViewById(R.id.linear_agenda_session);
			locationLayout = (RelativeLayout) inflate.findViewById(R.id.rel_session_location);
			speakerLayout = (RelativeLayout) inflate.findViewById(R.id.rel_session_speaker);
			tagContainer = (LinearLayout) inflate.findViewById(R.id.tag_container);
			circleLayout = (LinearLayout) inflate.findViewById(R.id.linear_circle);
			sideLine = inflate.findViewById(R.id.side_line);
			meetingImage = (ImageView) inflate.findViewById(R.id.meeting_image);
			speakerImage = (ImageView) inflate.findViewById(R.id.iv_session_speaker);
			locationImage = (ImageView) inflate.findViewById(R.id.iv_session_location);

			// Styling
			ViewUtils2.applyTextStyle(nameView);
			ViewUtils2.setTextColor(R.id.tv_session_name, StringResources.getColor("textcolor"), inflate);
			ViewUtils2.applyTextStyle(premiumLineView);
			ViewUtils2.setTextColor(R.id.tv_session_premium_extra_line, StringResources.getColor("textcolor"), inflate);
			ViewUtils2.applyTextStyle(dateTimeView);
			ViewUtils2.setTextColor(R.id.tv_session_date_and_time, StringResources.getColor("textcolor"), inflate);
			ViewUtils2.applyTextStyle(locationView);
			ViewUtils2.setTextColor(R.id.tv_session_location, StringResources.getColor("textcolor"), inflate);
			ViewUtils2.applyTextStyle(speakersView);
			ViewUtils2.setTextColor(R.id.tv_session_speakers, StringResources.getColor("textcolor"), inflate);

			// Each track image's drawable must be a LayerDrawable with a GradientDrawable layer
			// under the id track_circle, or these casts throw.
			LayerDrawable trackColor1 = (LayerDrawable) trackColor1Image.getDrawable();
			LayerDrawable trackColor2 = (LayerDrawable) trackColor2Image.getDrawable();
			LayerDrawable trackColor3 = (LayerDrawable) trackColor3Image.getDrawable();
			LayerDrawable trackColor4 = (LayerDrawable) trackColor4Image.getDrawable();
			LayerDrawable trackColor5 = (LayerDrawable) trackColor5Image.getDrawable();

			// Keeping the circle layers lets track colours be set later without looking up the
			// layers again.
			trackCircle1 = (GradientDrawable) trackColor1.findDrawableByLayerId(R.id.track_circle);
			trackCircle2 = (GradientDrawable) trackColor2.findDrawableByLayerId(R.id.track_circle);
			trackCircle3 = (GradientDrawable) trackColor3.findDrawableByLayerId(R.id.track_circle);
			trackCircle4 = (GradientDrawable) trackColor4.findDrawableByLayerId(R.id.track_circle);
			trackCircle5 = (GradientDrawable) trackColor5.findDrawableByLayerId(R.id.track_circle);
		}

		public void hideLocation() {
			// GONE rather than INVISIBLE, so the row reserves no space for a missing location.
			locationLayout.setVisibility(View.GONE);
		}

		public void showLocation(String location) {
			// Shows the layout again, since a reused row may have been hidden before.
			locationLayout.setVisibility(View.VISIBLE);
			locationView.setText(location);
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}
}
