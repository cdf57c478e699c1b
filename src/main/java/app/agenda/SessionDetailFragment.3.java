package app.agenda;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertHelper;
import database.Database;
import listeners.AgendaActionListener;
import localization.StringResources;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing a single session, with its agenda toggle and its rating or review entry.
 */
public class SessionDetailFragment extends BaseFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaActionListener {

    private boolean inAgendaView;
    private ImageView starView;
    private boolean isFavorite;
    private int requestCode;
    private ProgressBar progressBar;
    View activityWithStaticLoadingFragmentId;

    /**
     * Asks the user to confirm removing the session from the agenda. On confirmation the star is
     * reset and each item is marked as no longer in the agenda; on cancel the views are reset.
     *
     * @param agendaItems the rows to remove from the agenda
     * @param local       {@code true} to call {@link #onAgendaChanged}, else {@link #requestAgendaSync}
     * @param message     the confirmation message shown in the dialog
     * @param sessionData the data of the current session
     */
    private void confirmAgendaRemoval(final List<PostData> agendaItems, final boolean local,
            String message, final PostData sessionData) {
        final ActionDialog.AlertButtonListener alertButtonListener = new ActionDialog.AlertButtonListener() {
            @Override
            public void onButtonClick(View view, ActionDialog dialog) {
                // The star goes back to the empty gray icon and its description to the add label,
                // matching the removed state.
                starView.setImageDrawable(
                        ViewUtils2.tintDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.ic_star_empty,
                        Color.parseColor("#d1d1d1")));
                starView.setContentDescription(
                        StringResources.getString("general_label_add_agenda"));
                for (PostData item : agendaItems) {
                    // The flag is set before the handler runs so the local update or the sync sees
                    // the removal.
                    item.values.put("ismyagenda", "0");
                    if (local) {
                        onAgendaChanged(item, sessionData);
                    } else {
                        requestAgendaSync(item, sessionData);
                    }
                    dialog.dismiss();
                }
            }
        };

        final ActionDialog.CancelListener cancelListener = new ActionDialog.CancelListener() {
            @Override
            public void onCancel(View view, ActionDialog dialog) {
                // The views are reset only when a dialog is passed in.
                if (dialog != null) {
                    dialog.dismiss();
                    SessionDetailFragment.resetSessionViews(SessionDetailFragment.this);
                }
            }
        };

        AlertHelper.showAlert(getHostActivity(), false, message, "",
                StringResources.getString("general_alert_button_yes"),
                StringResources.getString("general_alert_button_no"), alertButtonListener,
                cancelListener);
    }

    /**
     * Starts or restarts the agenda loader for the current event when a network is available.
     *
     * @param showProgress whether to show the loading state first
     * @param loaderId     the id of the loader
     */
    private void loadAgenda(boolean showProgress, int loaderId) {
        if (showProgress) {
            showLoadingState();
        }
        // When offline nothing is requested, even if the loading state was just shown.
        if (NetworkUtils.isNetworkAvailable(getHostActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid", EventSession.getInstance().getEventId()));
            AgendaRequestObject requestObject = new AgendaRequestObject(params, false);
            AsyncInputOperations operations = new AsyncInputOperations(loaderId, requestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("agendaRequestObject", operations);
            // An existing loader is restarted so it runs with the new bundle; initLoader would
            // reuse it and keep its old arguments. forceLoad starts the request at once.
            if (getHostActivity().getSupportLoaderManager().getLoader(loaderId) != null) {
                getHostActivity().getSupportLoaderManager().restartLoader(loaderId, bundle, this).forceLoad();
                return;
            }
            getHostActivity().getSupportLoaderManager().initLoader(loaderId, bundle, this).forceLoad();
        }
    }

    /**
     * Sets the activity result telling the agenda list whether to refresh and whether the
     * session is in the agenda.
     */
    private void returnResult(boolean agendaInHostActivity) {
        Intent intent = new Intent();
        intent.putExtra("AGENDA_KEY_REFRESH_DATA", agendaInHostActivity);
        // The current favorite state goes back with the result, so the list can update this row.
        intent.putExtra("AGENDA_KEY_STATUS", isFavorite);
        // The same result code is set on the activity and sent through sendResult, so either
        // receiver sees the identical intent.
        getHostActivity().setResult(6989, intent);
        sendResult(6989, intent);
    }

    /**
     * Configures the {@code view_review_rating} section for the rating module type.
     *
     * <ul>
     *   <li>"1" — a star {@link RatingBar} with the average or own rating and a description.</li>
     *   <li>"2" — a review entry row, the agenda or navigation variant depending on
     *       {@link #inAgendaView}.</li>
     * </ul>
     *
     * @param rateModuleType the rating module type
     * @param data           the current session's data, also set as tag on the tappable views
     */
    private void bindRatingView(String rateModuleType, PostData data) {
        // Any other type, including null, leaves the rating views as they are.
        if ("1".equals(rateModuleType)) {
            View view4 = activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.view_review_rating);
            view4.setVisibility(View.VISIBLE);

            activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.view_review).setVisibility(View.GONE);

            activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.view_review_agenda).setVisibility(View.GONE);

            View view3 = activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.view_rating);
            view3.setVisibility(View.VISIBLE);
            // Taps on the rating row go to this fragment's onClick, with the session data as tag.
            view3.setOnClickListener(SessionDetailFragment.this);
            view3.setTag(data);

            activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));

            RatingBar rb = activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.rb_speaker);

            LayerDrawable stars = (LayerDrawable) rb.getProgressDrawable();
            int numberOfLayers = stars.getNumberOfLayers();
            // The textColorLight line below needs the eight-digit hex form of this color:
            // 0xFF336699 gives "ff336699", the first two digits are dropped and "7F" is put in
            // front, giving #7F336699.
            int textColor = StringResources.getColor("textcolor");
            // textcolor at half opacity
            int textColorLight = Color.parseColor("#7F" + Integer.toHexString(textColor)
                    .substring(2));
            // In the standard rating bar drawable, layer 2 is the filled progress and takes the
            // overlay color, layer 1 (secondary progress) is made transparent, and the background
            // layer 0 and any other layer get the light text color.
            for (int i = 0; i < numberOfLayers; i++) {

                if (i == 2) {
                    stars.getDrawable(i).setColorFilter(StringResources.getColor(
                            "actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    stars.getDrawable(i).setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                } else {
                    stars.getDrawable(i).setColorFilter(textColorLight,
                            PorterDuff.Mode.SRC_ATOP);
                }
            }


            TextView tvRatingValue = activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id
                            .tv_rating_value);
            tvRatingValue.setTextColor(textColor);

            TextView tvRatingDescription = activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id
                            .tv_rating_description);
            tvRatingDescription.setTextColor(textColorLight);


            activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.image_view_arrow)
                    .setVisibility(View.GONE);

            // When the setting is missing it defaults to "1", so averages are shown.
            boolean showRatings = Database.getSettings(
                    "ratingsnreviewssettings", "eventid", EventSession.getInstance().getEventId())
                    .getValue("showratings", "1").equals("1");

            // A null data, or an average that is empty, "0.0" or "0", counts as no rating yet: the
            // bar is zeroed and the method returns before the own-rating fields are read.
            String averageRating = data == null ? "" : data.getValue("averagerating", "0.0");
            if (StringUtils.isEmpty(averageRating) || "0.0".equals(averageRating) || "0".equals(
                    averageRating)) {
                rb.setRating(0f);
                if (showRatings) {
                    tvRatingDescription.setText(StringResources.getString(
                            "session_label_no_rating_yet"));
                } else {
                    tvRatingDescription.setText(StringResources.getString(
                            "rating_lable_you_not_rated_yet"));
                }
                return;
            }

            String id = data == null ? "" : data.getValue("deviceid", "");
            String ownRating = data == null ? "" : data.getValue("ownrating", "");
            String numberOfRates = data == null ? "" : data.getValue("numberofrates", "");

            // With ratings hidden, a deviceid and no own rating, this stays empty and the
            // description is cleared.
            String average = "";
            if (StringUtils.isEmpty(ownRating) || "0.0".equals(ownRating) || "0"
                    .equals(ownRating)) {
                if (StringUtils.isEmpty(id)) {
                    // numberOfRates fills the format, e.g. "12" into the not-rated-yet prompt.
                    average = showRatings ? String.format(
                            StringResources.getString(
                                    "session_action_label_rate_not_rated_yet_android"),
                            numberOfRates) : StringResources.getString(
                            "rating_lable_you_not_rated_yet");
                } else if (showRatings) {
                    average = String.format(
                            StringResources.getString("rating_label_ratings_android"),
                            numberOfRates);
                }

            } else {
                average = showRatings ? String.format(
                        StringResources.getString("session_action_label_rate_you_rated_android"),
                        numberOfRates, ownRating) : String.format(
                        StringResources.getString("rating_label_you_rated_android"),
                        ownRating);
            }

            // A non-numeric average leaves the bar at 0, while the text below still shows the raw
            // string.
            float overall = 0F;
            try {
                overall = Float.valueOf(averageRating);
            } catch (NumberFormatException ignored) {
            }

            if (showRatings) {
                rb.setRating(overall);
                tvRatingValue.setVisibility(View.VISIBLE);
                tvRatingValue.setText(averageRating);
            } else {
                // An empty or non-numeric own rating gives 0 stars and the value text shows the
                // raw string.
                float own = 0F;
                try {
                    own = Float.parseFloat(ownRating);
                } catch (NumberFormatException ignored) {
                }
                rb.setRating(own);
                tvRatingValue.setVisibility(View.VISIBLE);
                tvRatingValue.setText(ownRating);
            }

            tvRatingDescription.setText(average);

        } else if ("2".equals(rateModuleType)) {
            View view = activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.view_review_rating);
            view.setVisibility(View.VISIBLE);

            activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));

            activityWithStaticLoadingFragmentId.findViewById(
                    com.melvovio.app81358135.R.id.view_rating).setVisibility(View.GONE);

            int actionImageOverlayColor = StringResources.getColor(
                    "actionImageOverlayColor");
            View view2;
            TextView tv;
            ImageView icon;
            Drawable drawable;

            // Only one of the two review rows is shown; the other is hidden so they never appear
            // together.
            if (inAgendaView) {
                activityWithStaticLoadingFragmentId.findViewById(
                        com.melvovio.app81358135.R.id.view_review)
                        .setVisibility(View.GONE);
                view2 = activityWithStaticLoadingFragmentId.findViewById(
                        com.melvovio.app81358135.R.id
                                .view_review_agenda);
                tv = activityWithStaticLoadingFragmentId.findViewById(
                        com.melvovio.app81358135.R.id.tv_review_agenda);
                icon = activityWithStaticLoadingFragmentId.findViewById(
                        com.melvovio.app81358135.R.id.iv_edit_agenda);
                drawable = ViewUtils2.tintDrawable(getContext(),
                        com.melvovio.app81358135.R.drawable.icon_notes_agenda, actionImageOverlayColor);

            } else {
                activityWithStaticLoadingFragmentId.findViewById(
                        com.melvovio.app81358135.R.id.view_review_agenda)
                        .setVisibility(View.GONE);
                view2 = activityWithStaticLoadingFragmentId.findViewById(
                        com.melvovio.app81358135.R.id.view_review);
                tv = activityWithStaticLoadingFragmentId.findViewById(
                        com.melvovio.app81358135.R.id.tv_review);
                icon = activityWithStaticLoadingFragmentId.findViewById(
                        com.melvovio.app81358135.R.id.iv_edit);
                drawable = ViewUtils2.tintDrawable(getContext(),
                        com.melvovio.app81358135.R.drawable.icon_notes_nav, actionImageOverlayColor);

            }

            view2.setVisibility(View.VISIBLE);
            // The session data travels as the view's tag so the click handler can read it.
            view2.setTag(data);
            view2.setOnClickListener(SessionDetailFragment.this);
            tv.setTextColor(StringResources.getColor("textcolor"));
            tv.setText(StringResources.getString("rating_cell_label_review"));
            icon.setImageDrawable(drawable);
        }
    }

    /**
     * Shows the progress bar and blocks touches on the window; without a progress bar the
     * touch block is cleared.
     */
    private void showLoadingState() {
        // While the bar is visible, touches on the whole window are ignored until the flag is
        // cleared; with no bar the flag is cleared so an earlier block does not linger.
        ProgressBar bar = progressBar;
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
            getHostActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

}
