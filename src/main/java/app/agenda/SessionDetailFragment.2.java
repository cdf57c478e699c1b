package app.agenda;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import polls.PollListener;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.FeatureUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ColorDot;
import com.melvovio.app81358135.R;
import data.Database;
import localization.StringResources;
import ratings.SessionApi;
import account.CurrentUser;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollListener {
    View rootView;
    private String ratingCellType;
    PostData session;
    private int resultCode;
    private String conversationId;
    private String pubnubChannelId;
    private PostData conversation;
    private boolean dataChanged = false;
    private boolean isInMyAgenda;
    private volatile String sessionId;
    private ImageView starView;
    private boolean isAwaitingResponse;
    private boolean inAgendaView;
    private ProgressBar progressBar;
    private SessionLoadTask loadTask;
    private LinearLayout containerLayout;
    private TextView declineButton;
    private TextView titleView;
    private Cell attendeeCell;

    private void showAttendees() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final List<PostData> attendees = loadAttendees(sessionId);
        // Attendees are listed only for sessions whose meeting flag is "1"; a missing flag counts
        // as "0", and an empty attendee list adds no cell.
        if (session.getOrDefault("meeting", "0").equals("1")) {
            if (attendees.size() > 0) {
                Drawable accepted = getContext().getResources().getDrawable(R.drawable.meeting_accepted);
                // ImageSpan draws at the drawable's bounds, so without setBounds the icons would
                // have zero size; all three share the same 48x48 box so the lines stay aligned.
                accepted.setBounds(0, 0, 48, 48);
                Drawable declined = getContext().getResources().getDrawable(R.drawable.meeting_declined);
                declined.setBounds(0, 0, 48, 48);
                Drawable pending = getContext().getResources().getDrawable(R.drawable.meeting_pending);
                pending.setBounds(0, 0, 48, 48);
                CharSequence mergedText = "";
                final int size = attendees.size();
                for (int i = 0; i < size; i++) {
                    PostData attendee = attendees.get(i);
                    String fullName = StringUtils.joinNames(attendee.get("firstname"), attendee.get("name"));
                    // The two leading spaces matter: the span over index 0..1 swaps the first
                    // space for the status icon, and the second space keeps the icon apart from
                    // the name.
                    SpannableString span = new SpannableString("  " + fullName);
                    // A status of "confirmed" gets the accepted icon and "declined" the declined
                    // icon; any other value, including a missing one, shows as pending.
                    span.setSpan(attendee.getOrDefault("meetingstatus", "").equals("confirmed") ? new ImageSpan(accepted, ImageSpan.ALIGN_BOTTOM)
                            : attendee.getOrDefault("meetingstatus", "").equals("declined") ? new ImageSpan(declined, ImageSpan.ALIGN_BOTTOM)
                            : new ImageSpan(pending, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The first attendee becomes the text as it is, and each later one is added
                    // after a newline, so three attendees give three lines with no trailing break.
                    mergedText = mergedText.equals("") ? span : TextUtils.concat(mergedText, "\n", span);
                }
                // Empties the cell from an earlier call so a repeated call does not show the
                // attendee lines twice.
                if (attendeeCell != null) {
                    attendeeCell.removeAllViews();
                }
                attendeeCell = ViewUtils2.addCell(rootView, new SpannableString(mergedText), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the list captured when the cell was built. A single attendee opens
                        // that attendee directly; two or more open the session's attendee list.
                        if (attendees.size() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("id", attendees.get(0).get("id"));
                            Navigator.open(getHostActivity(), intent, Navigator.ATTENDEE_DETAIL, StringResources.getString("attendee_title_detail"));
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.get("eventid"));
                            Navigator.open(getHostActivity(), intent, Navigator.SESSION_ATTENDEES, StringResources.getString("attendee_title_detail"));
                        }
                    }
                }, 0, ViewUtils2.tintedDrawable(getHostActivity(), R.drawable.icon_contact, StringResources.getColor("actionImageOverlayColor")));

                attendeeCell.setBackgroundDrawable(ViewUtils2.cellBackground());
                attendeeCell.setLayoutParams(layoutParams);
            }
        }
    }

    private PostData loadConversation() {
        // The intent id is read only while conversationId is unset; after that the cached id is
        // reused.
        if (conversationId == null)
            conversationId = getHostActivity().getIntent().getStringExtra("id");
        conversation = Database.getRow("conversation", "id", conversationId);
        return conversation;
    }

    private List<PostData> loadAttendees(String sessionId) {
        String query = String.format("SELECT attendees.*, persprog.meetingstatus " +
                "FROM attendees " +
                "INNER JOIN persprog " +
                "ON attendees.id == persprog.attendeeid " +
                "WHERE persprog.sessionid == %1$s " +
                "ORDER BY firstname, name", DatabaseUtils.sqlEscapeString(String.valueOf(sessionId)));
        return Database.query(query);
    }

    /**
     * Returns the cached conversation if there is one; otherwise loads it and creates the row when
     * none exists.
     */
    private PostData getOrCreateConversation() {
        if (conversation != null) {
            return conversation;
        }
        if (conversationId == null) {
            conversationId = getHostActivity().getIntent().getStringExtra("id");
        }
        conversation = Database.getRow("conversation", "id", conversationId);
        // A missing row is detected by the absence of "id", not by a null result.
        if (!conversation.has("id")) {
            ContentValues cv = new ContentValues();
            cv.put("id", conversationId);
            cv.put("pubnubchannelid", pubnubChannelId);
            cv.put("eventid", session.get("eventid"));
            cv.put("name", session.get("name"));
            cv.put("is_session_conversation", true);
            Database.insert("conversation", cv);
            // Reads the row back after insert so the returned object holds what the table stored.
            conversation = Database.getRow("conversation", "id", conversationId);
        }
        return conversation;
    }

    private String getExportedCalendarId() {
        String id = "";
        // Also replaces the session field with a fresh row, so callers see the reloaded session
        // afterwards.
        session = Database.getRow("sessions", "id", sessionId);
        try {
            id = session.getOrDefault("exported_calendar_id", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    private List<PollObject> loadPolls() {
        Cursor c = Database.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE sessionid = ? AND votingpolls.visible = 1 AND votingpolls.eventid == ?",
                new String[]{String.valueOf(sessionId), String.valueOf(EventSession.getInstance().getEventId())});
        List<PollObject> pollObjects = new ArrayList<>();
        PollObject temp = new PollObject();
        pollObjects = temp.fromCursor(c);
        // The cursor is closed right after fromCursor, so fromCursor has to read every row before
        // it returns.
        c.close();
        return pollObjects;
    }

    private void runTask(String taskId, String sessionId) {
        // Cancels any running load first so only one task delivers results to this fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new SessionLoadTask(this, taskId);
        String[] params = {sessionId};
        loadTask.execute(params);
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Clears the not-touchable flag so the screen accepts touches again; every path that ends
        // an action early calls this.
        getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void handleSessionAction() {
        // Re-reads the session so the date, times and full flag reflect the stored row, not the
        // copy that was shown.
        session = Database.getRow("sessions", "id", sessionId);
        showLoadingState();
        final String date = session.get("date");
        final String startTime = session.get("starttime");
        final String endTime = session.get("endtime");
        final boolean isFull = session.get("isfull").equalsIgnoreCase("1");
        // A local agenda is changed on the device with no network check; a server agenda needs a
        // connection and a logged-in user.
        if (AgendaManager.getInstance().isLocalAgenda()) {
            if (AgendaManager.getInstance().isAgendaLocked()) {
                hideProgress();
                Toast.makeText(getHostActivity(), StringResources.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
            } else {
                if (!isInMyAgenda) {
                    if (!AgendaManager.getInstance().allowsOverlap()) {
                        boolean isOverlapping = AgendaManager.getInstance().hasOverlap(date, startTime, endTime);
                        if (isOverlapping) {
                            final List<PostData> sessions = AgendaManager.getInstance().getOverlappingSessions(date, startTime, endTime);
                            // Passes true for the local agenda; the server path passes false.
                            confirmAgendaRemoval(sessions, true, StringResources.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                            return;
                        }
                    }
                    if (isFull) {
                        Toast.makeText(getHostActivity(), StringResources.getString("session_label_full"), Toast.LENGTH_LONG).show();
                        hideProgress();
                        return;
                    }
                    AgendaManager.getInstance().hasOverlap(date, startTime, endTime);
                    updateAgendaLocally(session, false);
                } else {
                    List<PostData> sessions = new ArrayList<>();
                    sessions.add(session);
                    // Already in the agenda, so the action becomes a removal that the user must
                    // confirm.
                    confirmAgendaChange(sessions, true, StringResources.getString("agenda_remove_alert_message"), false, null);
                }
            }
        } else {
            if (NetworkUtils.isConnected(getHostActivity())) {
                if (AgendaManager.getInstance().isAgendaLocked()) {
                    hideProgress();
                    Toast.makeText(getHostActivity(), StringResources.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
                } else {
                    PostData user = CurrentUser.getUser(getHostActivity());
                    // A user without an id counts as not logged in.
                    if (user == null || user.get("id") == null) {
                        showLogin();
                        hideProgress();
                    } else {
                        if (!isInMyAgenda) {
                            if (!AgendaManager.getInstance().allowsOverlap()) {
                                boolean isOverlapping = AgendaManager.getInstance().hasOverlap(date, startTime, endTime);
                                if (isOverlapping) {
                                    final List<PostData> sessions = AgendaManager.getInstance().getOverlappingSessions(date, startTime, endTime);
                                    confirmAgendaRemoval(sessions, false, StringResources.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                    return;
                                }
                            }
                            if (isFull) {
                                Toast.makeText(getHostActivity(), StringResources.getString("session_label_full"), Toast.LENGTH_LONG).show();
                                hideProgress();
                            }
                            AgendaManager.getInstance().hasOverlap(date, startTime, endTime);
                            loadAgendaSession(session);
                        } else {
                            List<PostData> sessions = new ArrayList<>();
                            sessions.add(session);
                            confirmAgendaChange(sessions, false, StringResources.getString("agenda_remove_alert_message"), false, null);
                        }
                    }
                }
            } else {
                hideProgress();
                Toast.makeText(getHostActivity(), StringResources.getString(Constants.NO_NETWORK_MESSAGE), Toast.LENGTH_LONG).show();
            }
        }
        // Reached by every path except the overlap and full-session early returns, including the
        // locked, offline and login paths.
        dataChanged = true;
        returnResult(true);
    }

    private void showRatingDialog(PostData sessionReview) {
        Analytics.instance.trackEvent("sessionrating", "session", session.get("id"));
        PostData ratings = Database.getRow("ratingsnreviewssettings", "eventid", EventSession.getInstance().getEventId());
        String showRatings = ratings.getOrDefault("showratings", "0");
        String allowSessionRatings = ratings.getOrDefault("allowsessionratings", "0");
        String allowSessionReviews = ratings.getOrDefault("allowsessionreviews", "0");
        String showReviews = ratings.getOrDefault("showreviews", "0");
        String anonymous = ratings.getOrDefault("anonymous", "0");
        String reviewText = ratings.getOrDefault("sessionmoderation", "0");
        String popupFeature = FeatureUtils.getFeatureId("106", EventSession.getInstance().getEventId());
        boolean showRating = session.getOrDefault("allowSessionRating", "0").equals("1");
        boolean showReview = session.getOrDefault("allowsessionreview", "0").equals("1");
        boolean showRatingReviews = false;
        // The overview is available when either reviews or ratings are shown.
        if (showReviews.equals("1") || showRatings.equals("1")) {
            showRatingReviews = true;
        }
        // With cell type "1", the popup opens only when the review has no device id, no status,
        // and an own rating that is empty, "0" or "0.0". A null review counts as all empty. Any
        // other case falls through to the overview.
        if ("1".equals(ratingCellType)) {
            String deviceId = sessionReview == null ? "" : sessionReview.getOrDefault("deviceid", "");
            String ownRating = sessionReview == null ? "" : sessionReview.getOrDefault("ownrating", "");
            String reviewStatus = sessionReview == null ? "" : sessionReview.getOrDefault("ratingstatus", "");
            if (StringUtils.isEmpty(deviceId) && StringUtils.isEmpty(reviewStatus) && (StringUtils.isEmpty(ownRating) || "0.0".equals(ownRating) || "0".equals(ownRating))) {
                new SessionApi().showRatingPopup(getHostActivity(), popupFeature, "2", sessionId, "", session.get("name"), "", "",
                        showRating && allowSessionRatings.equals("1"), showReview && allowSessionReviews.equals("1"),
                        allowSessionReviews.equals("1") && showReview && anonymous.equals("1"), reviewText.equals("1"), showRatingReviews, showReviews.equals("1"),
                        showRatings.equals("1"));
                return;
            }
        } else if ("2".equals(ratingCellType) && (sessionReview == null || !sessionReview.has("reviewid"))) {
            new SessionApi().showRatingPopup(getHostActivity(), popupFeature, "2", sessionId, "", session.get("name"), "", "",
                    showRating && allowSessionRatings.equals("1"), showReview && allowSessionReviews.equals("1"),
                    allowSessionReviews.equals("1") && showReview && anonymous.equals("1"), reviewText.equals("1"), showRatingReviews, showReviews.equals("1"),
                    showRatings.equals("1"));
            return;
        }
        if (showRatingReviews) {
            new SessionApi().showRatingOverview(getHostActivity(), "2", sessionId, session.get("name"), showRatings.equals("1"), showReviews.equals("1"), "", "", "", showRating && allowSessionRatings.equals("1"), showReview && allowSessionReviews.equals("1"));
        } else {
            //don't display any review options when deactivated
            Toast.makeText(getHostActivity(), StringResources.getString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmAgendaChange(final List<PostData> sessions, boolean inAgenda, String title, final boolean removing, final SessionRow row) {
        // The local agenda passes true and is applied through onAgendaChanged; false sends the
        // change through requestAgendaSync.
        final boolean addingToAgenda = inAgenda;
        ActionDialog.AlertButtonListener alertButtonListener = new ActionDialog.AlertButtonListener() {
            @Override
            public void onConfirm(View view, ActionDialog alertDialog) {
                if (inAgendaView) {
                    if (isAwaitingResponse && removing == false) {
                        styleSessionHeader(SessionDetailFragment.this, titleView, declineButton, containerLayout);
                    }
                }
                // The star is reset only outside row removal; the content description is reset in
                // both cases.
                if (removing == false) {
                    starView.setImageDrawable(ViewUtils2.tintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                }

                starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                for (PostData session : sessions) {
                    if (addingToAgenda) {
                        onAgendaChanged(session, null);
                    } else {
                        requestAgendaSync(session, null);
                    }
                    // In row removal, each session is marked as no longer in the agenda in memory
                    // and its row is rebound so the list updates at once.
                    if (removing) {
                        session.values.put("ismyagenda", "0");
                        bindSessionRow(SessionDetailFragment.this, row, session);
                    }
                }
                alertDialog.dismiss();
            }
        };

        ActionDialog.CancelListener cancelDialogListener = new ActionDialog.CancelListener() {
            @Override
            public void onCancel(View view, ActionDialog alertDailog) {
                // Views are reset only when a dialog instance is passed in.
                if (alertDailog != null) {
                    alertDailog.dismiss();
                    resetSessionViews(SessionDetailFragment.this);
                }
            }
        };
        ColorDot.showConfirmDialog(getHostActivity(), false, title, "", StringResources.getString("general_alert_button_yes"), StringResources.getString("general_alert_button_no"), alertButtonListener, cancelDialogListener);
    }
}
