package app.agenda;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import poll.PollBanner;
import poll.PollListener;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaTimeUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ConfigStore;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureUtils;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.ShareTask;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.utils.logging.Logger;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.LabelView;
import com.melvovio.app81358135.R;
import db.Database;
import localization.StringResources;
import user.CurrentUser;
import controllers.SessionController;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that shows the details of a session
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, PollListener {

    private String sessionQuery;
    private volatile String sessionId;
    private volatile String attendeeId;
    private LinearLayout containerLayout;
    private ImageView starView;
    PostData session;
    private PostData cellSession;
    View rootView;
    private ProgressBar progressBar;
    private boolean isInMyAgenda;
    private boolean inAgendaView;
    private TextView titleView;
    private TextView declineButton;
    //The color of the status registration label
    private int fullColor = Color.rgb(231, 76, 60);
    private boolean isAwaitingResponse;
    Cell calendarCell;
    LinearLayout eventContainer;
    SessionController controller;
    private boolean resultSent = false;
    private String pubnubChannelId;
    private boolean hasPendingRefresh;
    private ConfigStore confbagHelper;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String result = "";
        switch (requestCode) {
            case 82:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String attendee_list = "";
                    // Only meetings put their attendees into the event description, one per line
                    // as "firstname name", for example "Ann Lee\n".
                    if (session.getOrDefault("meeting", "0").equals("1")) {

                        for (PostData dar : loadAttendees(sessionId)) {
                            attendee_list += dar.get("firstname") + " " + dar.get("name") + "\n";
                        }

                    }
                    // Meetings read "location" and other sessions read "locationname". Outside the
                    // agenda view, a missing value falls back to "location".
                    String location = session.get(session.getOrDefault("meeting", "0").equals("1") ? "location" : "locationname");
                    if (location == null && !inAgendaView) {
                        location = session.get("location");
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Analytics.instance.track("addtocalendar", "session", session.getOrDefault("id", ""));
                    // The visible action label is the only record of whether an event was
                    // exported. It is compared case-insensitively with the localized labels. If it
                    // matches neither, nothing is added or removed.
                    if (calendarCell.actionText.getText().toString().equalsIgnoreCase(StringResources.getString("session_action_add_to_calendar"))) {
                        long newEventId = AppUtils.addToCalendar(getActivity(), session.get("startdate"), session.get("enddate"), session.getOrDefault("name", ""), attendee_list, location, false);
                        // The returned id is stored even when it is not positive. The label only
                        // switches to remove when the id is positive, so a failed insert can be
                        // retried.
                        calendarCell.setTag(String.valueOf(newEventId));
                        if (newEventId > 0) {
                            calendarCell.actionText.setText(StringResources.getString("session_action_remove_from_calendar"));
                        }

                    } else if (calendarCell.actionText.getText().toString().equalsIgnoreCase(StringResources.getString("session_action_remove_from_calendar"))) {

                        // The exported calendar id must parse as a long, or this throws before
                        // anything is deleted.
                        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(getExportedCalendarId().toString()));
                        SessionDetailFragment.this.getActivity().getContentResolver().delete(deleteUri, null, null);
                        calendarCell.actionText.setText(StringResources.getString("session_action_add_to_calendar"));
                    }
                }
                break;
            case 80:
                // Matched callbacks are removed through the iterator so the list can shrink during
                // the loop without a ConcurrentModificationException.
                for (Iterator<ResultCallback> it = callbacks.iterator(); it.hasNext(); ) {
                    ResultCallback rc = it.next();
                    if (rc.getRequestCode() == requestCode) {
                        result = rc.getResult();
                        it.remove();
                    }
                    if (!StringUtils.isNullOrEmpty(result)) {
                        AppUtils.showMessage(getActivity(), result);
                    }
                }
                break;
        }
    }

    public void bindBadgeCount(final Cell cell) {
        // Observing with the view lifecycle owner drops this observer when the view is destroyed,
        // so a recreated view does not stack observers.
        controller.getBadgeCount().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                if (SessionDetailFragment.this.cellSession != null) {
                    // Zero hides the badge. Counts above 9 are capped in the text, so 12 shows as
                    // "9+".
                    if (integer > 0) {
                        cell.badgeView.setVisibility(View.VISIBLE);
                        if (integer <= 9) {
                            cell.badgeView.setText(integer.toString());
                        } else {
                            cell.badgeView.setText("9+");
                        }
                    } else {
                        cell.badgeView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        showAttendees();
        //if awaiting response show buttons
        PostData persprog = Database.findFirst("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid", CurrentUser.getAttendeeId(this.getActivity()));
        // A row is found only for this session and the current attendee while the meeting status
        // is 'awaiting response'. Only then are accept and decline offered.
        if (persprog.has("sessionid")) {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
            TextView accept = (TextView) rootView.findViewById(R.id.accept);
            ViewUtils.setLocalizedText(accept, "inbox_action_accept");
            accept.setOnClickListener(this);
            TextView decline = (TextView) rootView.findViewById(R.id.decline);
            ViewUtils.setLocalizedText(decline, "inbox_action_decline");
            decline.setOnClickListener(this);

        } else {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
        }

        List<PostData> aSessions = new ArrayList<PostData>();
        String query = "";
        String where = "";
        query = AgendaTimeUtils.getAgendaQuery() + "  ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
        where += "(sessions.parentid = 0 OR sessions.parentid IS NULL)";
        if (where.length() > 0 && query.contains(where)) {
            query = query.replace(where, " sessions.parentid=" + sqlLiteral(sessionId));
        }
        if (inAgendaView) {
            aSessions = Database.query(query);
        } else {
            // Outside the agenda view, only non-meeting children are listed, with the premium join
            // marking premium sessions.
            aSessions = Database.query("Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid=" + sqlLiteral(sessionId) + " ORDER BY  starttime, name COLLATE NOCASE");
        }
        if (eventContainer != null) {
            // Cleared on every resume so the child sessions are rebuilt, not appended twice.
            eventContainer.removeAllViews();
            for (PostData session : aSessions) {
                if (!inAgendaView) {
                    eventContainer.addView(createSessionView(session));
                } else {
                    View view = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(layoutParams);
                    view.findViewById(R.id.side_line).setVisibility(View.GONE);
                    eventContainer.addView(view);
                    SessionRow holder = new SessionRow(view);
                    bindSessionRow(holder, session);
                }


            }
        }

        if (confbagHelper != null) {
            confbagHelper.refresh();
        }
        // The poll banner waits for both a pending refresh and a live connection.
        if (hasPendingRefresh && NetworkUtils.isConnected(getActivity())) {
            new PollBanner(this).show();
        }

    }

    /**
     * Quotes and escapes any value for direct use in the SQL strings built here. A value of
     * O'Brien becomes 'O''Brien', and a null id becomes the literal 'null'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under "id" so the session can be restored after recreation.
        bundle.putString("id", sessionId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_agenda:
                handleSessionAction();
                break;
            case R.id.view_rating:
            case R.id.view_review:
            case R.id.view_review_agenda:
                showRatingDialog((PostData) view.getTag());
                break;
            case R.id.accept:
                // Accept answers right away. Decline opens a separate screen for a result, passing
                // this session's id and name.
                respondMeeting((view.getId()));
                break;
            case R.id.decline:
                Intent intent = new Intent();
                intent.putExtra("id", session.get("id"));
                Navigator.startForResult(getActivity(), intent, Navigator.REQUEST_DECLINE, session.get("name"));
                break;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Without a session id there is nothing to show
        if (!session.has("id")) {
            Navigator.close(this);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The result is returned at most once. A result already sent is not overwritten with
        // false.
        if (!resultSent) {
            returnResult(false);
        }
        return super.onBackPressed();
    }

    public void  onAgendaChanged(final Object item, final Object added) {
        final PostData session = (PostData) item;
        final PostData persproSession = (PostData) added;
        String sessionId = session.get("id");
        ContentValues values = new ContentValues();
        values.put("sessionid", session.get("id"));
        values.put("eventid", EventSession.getInstance().getEventId());
        try {
            // A failed local delete is only logged, so the star and agenda state below still
            // update.
            Database.delete("myagenda", "sessionid", sessionId);
        } catch (Exception ex) {
            Logger.e("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + ex.getMessage());
        }
        // Only the session shown here changes the header. A session awaiting a response goes back
        // to the registration-required state instead of an empty star.
        if (inAgendaView && sessionId.equalsIgnoreCase(this.sessionId)) {
            if (isAwaitingResponse) {
                showRegistrationRequired(titleView, declineButton, containerLayout);
            } else {
                Drawable addAgendaDrawable = ViewUtils2.tintDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1"));
                starView.setImageDrawable(addAgendaDrawable);
                starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
            }
            isInMyAgenda = false;
        }
        // A session given with the change is stored locally as part of the agenda.
        if (persproSession != null) {
            persproSession.values.put("ismyagenda", "1");
            updateAgendaLocally(persproSession, true);
        }
        hideProgress();
    }

    /**
     * Call when user wants to share this session
     */
    public void shareSession() {

        String selectedText = session.get("name");

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, EventSession.getInstance().getEventName(getActivity()));
        sendIntent.putExtra(Intent.EXTRA_TEXT, selectedText);
        ShareTask.share(getActivity(), selectedText, null, StringResources.getString("session_action_share"));
        Analytics.instance.track("share", "session", session.getOrDefault("id", ""));

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object obj) {
        // Loaders 100020 and 100021 both deliver a PostData agenda response. A null result means
        // the request failed.
        switch (loader.getId()) {
            case 100020:
            case 100021:
                if (obj == null) {
                    hideProgress();
                    Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                final PostData addToMyAgenda = (PostData) obj;
                hideProgress();
                // An error needs both message and errormessage. A message containing "maximum
                // capacity" also marks the session full locally.
                if (addToMyAgenda.get("message") != null && (addToMyAgenda.get("errormessage") != null)) {
                    if (addToMyAgenda.get("message").contains("maximum capacity")) {
                        ContentValues values = new ContentValues();
                        values.put("isfull", "1");
                        Database.update("sessions", values, "id = " + sqlLiteral(sessionId) + " AND eventid = " + sqlLiteral(EventSession.getInstance().getEventId()));
                        // Re-read so the in-memory session carries the new isfull flag.
                        session = Database.findFirst("sessions", "id", sessionId);
                        containerLayout.removeAllViews();
                        containerLayout.addView(new LabelView(getActivity(), StringResources.getString("session_label_full"), fullColor, fullColor, true));
                        titleView.setVisibility(View.GONE);
                        declineButton.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), addToMyAgenda.get("message"), Toast.LENGTH_SHORT).show();
                } else if (addToMyAgenda.get("id") != null) {
                    // Only "1" and "0" change the star. Any other value still leads to the agenda
                    // reload below.
                    String ismyagenda = addToMyAgenda.get("ismyagenda");
                    if (ismyagenda.equalsIgnoreCase("1")) {
                        if (inAgendaView && isAwaitingResponse && addToMyAgenda.get("id").equalsIgnoreCase(sessionId)) {
                            showRegistered(titleView, declineButton, containerLayout, false);
                        }
                        if (addToMyAgenda.get("id").equalsIgnoreCase(sessionId)) {
                            starView.setImageDrawable(ViewUtils2.tintDrawable(getActivity(), R.drawable.ic_star_filled, StringResources.getColor("actionImageOverlayColor")));
                            isInMyAgenda = true;
                            starView.setContentDescription(StringResources.getString("general_label_remove_agenda"));
                        }
                    } else if (ismyagenda.equalsIgnoreCase("0")) {
                        if (inAgendaView && isAwaitingResponse && addToMyAgenda.get("id").equalsIgnoreCase(sessionId)) {
                            showRegistrationRequired(titleView, declineButton, containerLayout);
                            // Leaving a full session clears its full flag locally, so it can be
                            // joined again.
                            if (session.get("isfull").equalsIgnoreCase("1")) {
                                ContentValues values = new ContentValues();
                                values.put("isfull", "0");
                                Database.update("sessions", values, "id = " + sqlLiteral(sessionId) + " AND eventid = " + sqlLiteral(EventSession.getInstance().getEventId()));
                                session = Database.findFirst("sessions", "id", sessionId);
                            }
                        }
                        if (addToMyAgenda.get("id").equalsIgnoreCase(sessionId)) {
                            starView.setImageDrawable(ViewUtils2.tintDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                            isInMyAgenda = false;
                            starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                        }
                        // Only loader 100021 chains a follow-up: once this removal is confirmed,
                        // sessionIdToAdd is added.
                        if (addToMyAgenda.get("sessionIdToAdd") != null && loader.getId() == 100021) {
                            PostData added = new PostData();
                            added.values.put("id", addToMyAgenda.get("sessionIdToAdd"));
                            addSessionToAgenda(added);
                        }
                    }
                    // The agenda is reloaded after every response that carries an id.
                    loadAgendaForEvent();

                } else {
                    hideProgress();
                    if (addToMyAgenda.has("errormessage")) {
                        Snackbar.make(rootView, addToMyAgenda.get("errormessage"), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;

            case 100034:
                if (progressBar != null)
                    hideProgress();
                if (!StringUtils.isNullOrEmpty(sessionQuery)) {
                    List<PostData> sessionList = Database.query(sessionQuery);
                    if (sessionList.size() > 0) {
                        // The first row of the session query replaces the session. An ismyagenda
                        // other than "0" or "1" leaves isInMyAgenda as it was.
                        session = sessionList.get(0);
                        if (session.get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                isInMyAgenda = false;
                            } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                isInMyAgenda = true;
                            }
                        }
                    }
                }

                if (inAgendaView) {
                    attendeeId = FeatureUtils.getFeatureValue("107", EventSession.getInstance().getEventId());
                    if (isInMyAgenda) {
                        Drawable _iv_agenda = ViewUtils2.tintDrawable(this.getActivity(), R.drawable.ic_star_filled, StringResources.getColor("actionImageOverlayColor"));
                        starView.setImageDrawable(_iv_agenda);
                        starView.setContentDescription(StringResources.getString("general_label_remove_agenda"));
                    } else {
                        Drawable _iv_agenda = ViewUtils2.tintDrawable(this.getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1"));
                        starView.setImageDrawable(_iv_agenda);
                        starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                    }
                }

                List<String> attendees = new ArrayList<>();
                // The details are bound with an empty attendee list.
                bindSessionDetails(attendees);
                break;

            case 100032:
                session = Database.findFirst("sessions", "id", sessionId);
                // For a full session whose first label shows registered, the registered state is
                // redrawn with the flag set to true.
                if (session.get("isfull").equalsIgnoreCase("1")) {
                    TextView labelView = (TextView) containerLayout.getChildAt(0);
                    if (labelView != null && labelView.getText() != null && labelView.getText().toString().equalsIgnoreCase(StringResources.getString("session_label_registered"))) {
                        showRegistered(titleView, declineButton, containerLayout, true);
                    }
                }
                break;
        }

    }
}
