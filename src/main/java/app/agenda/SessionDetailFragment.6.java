package app.agenda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.FeatureUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.ReceiverUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils2;
import data.Database;
import polls.PollAdapter;
import polls.PollListener;
import resources.StringResources;
import session.SessionController;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollListener {

    SessionController controller;

    PostData session;
    private TextView declineButton;
    private ImageView starView;
    private boolean inAgendaView;
    private String sessionQuery;
    private boolean hasPendingRefresh;

    private volatile String sessionId;
    private volatile String attendeeId;
    private boolean isInMyAgenda;
    private boolean isFromAgendaMeeting;
    private boolean isAnonymousAllowed;

    //Used for polls
    private List<PollObject> polls = new ArrayList<>();

    /**
     * Null and negative indices leave the current selection unchanged; 0 is a valid poll index.
     */
    public void selectItem(Integer activePoll) {
        if (activePoll != null && activePoll > -1) {
            controller.getPollState().setSelectedPoll(activePoll);
        }
    }

    /**
     * Polls are reloaded only once the adapter exists, and the new list replaces the old one in
     * both the field and the adapter.
     */
    public void refreshPolls() {
        if (adapter != null) {
            polls = loadPolls();
            adapter.setPolls(polls);
        }
    }


    private PollAdapter adapter;


    private boolean dataChanged = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result 415 is passed on to the host only when no intent came back. A link to this
        // session is built and the host is finished. A non-null intent skips this.
        if (415 == resultCode) {
            // Hand a link back to this session to the calling activity
            if (data == null) {
                data = new Intent();
                data.putExtra("eventid", session.getValue("eventid"));
                data.putExtra("linktomodule", "/launcherId:" + attendeeId
                        + "/detailId:" + sessionId);

                K().setResult(415, data);
                K().finish();
            }
        } else if (Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }
            String value = data.getStringExtra("KEY_TYPE");
            // Only KEY_TYPE "2" leads to the rating prompt. Missing or other values return early,
            // which also skips the super call below.
            if (StringUtils.isEmpty(value) || !"2".equals(value)) {
                return;
            }

            showRatingIfAllowed(sessionId);
        } else if (6989 == resultCode) {
            // Only the presence of the refresh key matters here, not its value.
            if (data == null || !data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                return;
            }
            dataChanged = true;
            returnResult(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either feature flag is enough to mark a refresh as pending.
        hasPendingRefresh = FeatureUtils.hasFeature("105") || FeatureUtils.hasFeature("110");
        final Bundle arguments = P();
        // Each flag is set only when its key is present, so an absent key leaves it false.
        if (arguments.containsKey("isFromAgenda")) {
            inAgendaView = arguments.getBoolean("isFromAgenda");
        }

        if (arguments.containsKey("isFromAgendaMeeting")) {
            isFromAgendaMeeting = arguments.getBoolean("isFromAgendaMeeting");
        }

        if (arguments.containsKey("isModuleAgenda")) {
            isAnonymousAllowed = arguments.getBoolean("isModuleAgenda");
        }

        // Only "1" or "0", in any case, change the flag. Other values keep its current state.
        if (arguments.containsKey("myagenda")) {
            final String myagenda = P().getString("myagenda");
            if (myagenda != null) {
                if (myagenda.equalsIgnoreCase("1")) {
                    isInMyAgenda = true;
                } else if (myagenda.equalsIgnoreCase("0")) {
                    isInMyAgenda = false;
                }
            }
        }

        if (arguments.containsKey("isChildAgenda")) {
            P().getBoolean("isChildAgenda");
        }

        c2(true);
        ReceiverUtils.registerReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", unreadReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // In agenda view, the session is replaced only if the id and query are non-empty and the
        // query finds a row. Otherwise the earlier session stays.
        if (inAgendaView) {
            if (!StringUtils.isEmpty(sessionId)) {

                if (!StringUtils.isEmpty(sessionQuery)) {
                    List<PostData> result = Database.querySessionsByKey(sessionQuery);
                    if (result.size() > 0) {
                        session = result.get(0);
                        if (session.getValue("ismyagenda") != null) {
                            if (session.getValue("ismyagenda").equalsIgnoreCase("0")) {
                                isInMyAgenda = false;
                            } else if (session.getValue("ismyagenda").equalsIgnoreCase("1")) {
                                isInMyAgenda = true;
                            }
                        }
                    }
                }
            }
        } else {
            session = Database.queryFirstRow("sessions", "id", sessionId);
        }


        // The share action is offered for these event types only when "meeting" is "0" or missing.
        if ((FeatureUtils.matchesEventType("10", session.getValue("eventid")) || FeatureUtils.matchesEventType("107", session.getValue("eventid")))
                && session.getValueOrDefault("meeting", "0").equals("0")) {
            MenuItem item = menu.add(0, 498, 0, StringResources.getString("session_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            Drawable drawable = ViewUtils2.tintDrawable(K(), com.melvovio.app81358135.R.drawable.icon_share,
                    StringResources.getColor("navigationColor"));

            item.setIcon(drawable);
        }
    }
}
