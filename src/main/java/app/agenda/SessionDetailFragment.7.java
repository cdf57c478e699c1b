package app.agenda;
import android.Manifest;
import android.content.ContentResolver;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import b9.PollListener;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaTimeUtils;
import com.melvovio.app.utils.AccountState;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.RegistrationHelper;
import com.melvovio.app.utils.FormViews;
import com.melvovio.app.utils.FileUtils;
import com.melvovio.app.utils.FragmentUtils;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LogUtils;
import com.melvovio.app.utils.ModuleUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.FeatureUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.ConfigStore;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ExpandableHtmlDescriptionView;
import compat.PermissionCompat;
import j9.Database;
import l7.LinkedItemsView;
import r9.StringResources;
import s8.ChannelSubscriber;
import u9.CurrentUser;
import v9.SessionController;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one session or meeting with its details, speakers, location, notes, chat, questions,
 * rating, calendar export, documents, forms and sub-sessions. Each action row is added in agenda
 * style when inAgendaView is set, and in plain style otherwise.
 */
public class SessionDetailFragment extends BaseFragment
        implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>,
        PollListener {

    /**
     * Selects the agenda layout and agenda-style action rows; it is forced false for meetings.
     */
    private boolean inAgendaView;

    private boolean isAnonymousAllowed;
    private boolean isInMyAgenda;
    private volatile String attendeeId;

    PostData session;
    private ConfigStore confbagHelper;
    SessionController controller;

    View rootView;
    private String registrantRoles = Constants.DEFAULT_ROLE;

    private volatile String sessionId;

    private String sessionQuery;
    private ProgressBar progressBar;
    private ImageView starView;
    private LinearLayout actionLayout;
    private TextView declineButton;

    Cell calendarCell;
    private String reviewAllowed = "";
    private String ratingAllowed = "";
    private String ratingCellType;
    LinearLayout eventContainer;
    private PostData conversation;
    private String conversationId;
    private String pubnubChannelId;
    private boolean isFromAgendaMeeting;
    private int position;
    private boolean hasPendingRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and kept in rootView. Later calls skip all binding and only
        // detach it from its previous parent, because a view can have one parent and a new
        // ScrollView wraps it below.
        if (rootView == null) {
            sessionId = getArguments().getString("id");
            // A meeting (meeting = "1") always uses the non-agenda layout, whatever inAgendaView
            // held before.
            if (session == null) {
                session = Database.getRow("sessions", "id", sessionId);
                if (session.getOrDefault("meeting", "0").equals("1")) {
                    inAgendaView=false;
                }
            }

            controller = ViewModelProviders.of(this).get(SessionController.class);

            if (inAgendaView) {
                rootView = inflater.inflate(com.melvovio.app81358135.R.layout.layout_agenda_detail, null, false);
                starView = (ImageView) rootView.findViewById(com.melvovio.app81358135.R.id.iv_agenda);
                starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                actionLayout = (LinearLayout) rootView.findViewById(com.melvovio.app81358135.R.id.ll_add_to_agenda);
                progressBar = (ProgressBar) rootView.findViewById(com.melvovio.app81358135.R.id.pb_loading);
                if (AccountState.isSignedIn()) {
                    if (!isAnonymousAllowed) {
                        // Agenda data is loaded only for a signed-in user, and only while
                        // anonymous use is off.
                        loadAgenda(true, 100034);
                    }
                }

            } else {
                rootView = inflater.inflate(com.melvovio.app81358135.R.layout.sessiondetailrealty, null, false);
            }
            //Determine sessionQuery
            sessionQuery = AgendaTimeUtils.getSessionQuery();
            // The agenda query normally lists only top-level sessions. Swapping that filter for an
            // id match makes it return exactly this session, sub-sessions included, with agenda
            // columns such as ismyagenda. Example: with id 42 the clause becomes sessions.id='42'.
            // If the filter text is absent, the query runs unchanged and its first row is taken as
            // the session.
            if (sessionQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                sessionQuery = sessionQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + quoted(sessionId));
            }
            if (inAgendaView) {
                //get session
                if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(sessionQuery)) {
                    final List<PostData> sessions = Database.rawQuery(sessionQuery);
                    if (sessions.size() > 0) {
                        session = sessions.get(0);
                        // Only "0" or "1" (case ignored) change isInMyAgenda; a missing or other
                        // value keeps the previous value.
                        if (session.get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                isInMyAgenda = false;
                            } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                isInMyAgenda = true;
                            }
                        }
                    }
                }
                //Hide star if agenda has been turned-off
                if (AgendaManager.getInstance().isAgendaDisabled()) {
                    starView.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.GONE);
                }
            } else {
                //get session
                session = Database.getRow("sessions", "id", sessionId);
            }
            if (inAgendaView) {
                // The attendee id comes from module 107 in the agenda view, and otherwise from the
                // default module type for the session's event.
                attendeeId = FeatureUtils.getModuleValue("107", EventSession.getInstance().getEventId());
                if (isInMyAgenda) {
                    // A session in my agenda gets a filled star in the overlay colour and the
                    // remove label; others get a grey empty star and the add label.
                    Drawable drawable = ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.ic_star_filled, StringResources.getColor("actionImageOverlayColor"));
                    starView.setImageDrawable(drawable);
                    starView.setContentDescription(StringResources.getString("general_label_remove_agenda"));
                } else {
                    Drawable drawable = ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.ic_star_empty, Color.parseColor("#d1d1d1"));
                    starView.setImageDrawable(drawable);
                    starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                }
            } else {
                attendeeId = FeatureUtils.getModuleValueForType(FeatureUtils.defaultModuleType, session.get("eventid"));
            }

            // Tracking
            FragmentUtils.setTrackingTag(this, FragmentUtils.buildTag("10", "detail", sessionId));

            // Restore instance state
            if (savedInstanceState != null && sessionId == null) {
                sessionId = savedInstanceState.getString("id");
                if (inAgendaView) {
                    if (!StringUtils.isEmpty(sessionId)) {
                        //Determine sessionQuery
                        sessionQuery = AgendaTimeUtils.getSessionQuery();
                        if (sessionQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                            sessionQuery = sessionQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + quoted(sessionId));
                        }
                        final List<PostData> sessions = Database.rawQuery(sessionQuery);
                        if (sessions.size() > 0) {
                            session = sessions.get(0);

                            if (session.get("ismyagenda") != null) {

                                if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                    isInMyAgenda = false;
                                } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                    isInMyAgenda = true;
                                }
                            }
                        }
                    }
                } else {
                    session = Database.getRow("sessions", "id", sessionId);
                }
            }

            if (!session.has("id")) {
                LogUtils.Logger.error("Session", "Session not found : " + sessionId);
                return new View(getContext());
            }
            // Only the first of the registrant's comma-separated roles is kept, so
            // "speaker,attendee" gives "speaker". No role falls back to the default, and an empty
            // string stays empty.
            String role = Database.getRow("registrant", "id", CurrentUser.getUser(getHostActivity()).get("id")).get("reg_roles");
            this.registrantRoles = role;
            if (role == null) {
                this.registrantRoles = Constants.DEFAULT_ROLE;
            } else {
                String[] roleList = role.split(",");
                if (roleList != null) {
                    this.registrantRoles = roleList[0];
                }
            }

            ViewUtils2.setText(com.melvovio.app81358135.R.id.name, session.getOrDefault("name", ""), rootView);

            // Registration stuff
            final RegistrationHelper helper = new RegistrationHelper(getHostActivity(), rootView, RegistrationHelper.RegistrationType.session, sessionId, session.get("eventid"));

            // Bind data
            final List<String> imageUrls = new ArrayList<String>();
            // imageUrls is handed to the bind step and later gets the session image appended for
            // the gallery.
            bindSessionDetails(imageUrls);

            // Parameters for adding the views to the linear layout
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);


            // Description
            if (session.has("description")) {
                ((LinearLayout) rootView.findViewById(com.melvovio.app81358135.R.id.container)).addView(new ExpandableHtmlDescriptionView(getContext(), session.getRaw("description")));
            }

            // Ratings & Reviews
            if (ModuleUtils.hasModule(EventSession.getInstance().getEventId(), "106") && session.getOrDefault("meeting", "0").equals("0")) {
                // Missing settings default to "0", which turns ratings, reviews and anonymous
                // access off.
                PostData ratingSettings = Database.getRow("ratingsnreviewssettings", "eventid", EventSession.getInstance().getEventId());
                ratingAllowed = ratingSettings.getOrDefault("allowsessionratings", "0");
                String anonymousAllowed = ratingSettings.getOrDefault("anonymous", "0");
                reviewAllowed = ratingSettings.getOrDefault("allowsessionreviews", "0");
                boolean allowRating = session.has("allowSessionRating") && session.get("allowSessionRating").equals("1");
                boolean allowReview = session.has("allowsessionreview") && session.get("allowsessionreview").equals("1");

                // Rating wins over review, so at most one cell is added, and ratingCellType
                // records which one ("1" rating, "2" review). Either needs the event and session
                // flags at "1" and a logged-in user, unless anonymous use is "1".
                if (allowRating && ratingAllowed.equals("1")
                        && (CurrentUser.isLoggedIn(getContext()) || anonymousAllowed.equals("1"))) {
                    View view = LayoutInflater.from(getContext()).inflate(com.melvovio.app81358135.R.layout.layout_rating_review_cell, null);
                    ViewUtils2.addToContainer(rootView, view);
                    ViewUtils2.styleViewGroup((ViewGroup) view);
                    runTask("1", sessionId);
                    ratingCellType = "1";
                } else if (allowReview && reviewAllowed.equals("1")
                        && (CurrentUser.isLoggedIn(getContext()) || anonymousAllowed.equals("1"))) {
                    View view = LayoutInflater.from(getContext()).inflate(com.melvovio.app81358135.R.layout.layout_rating_review_cell, null);
                    ViewUtils2.addToContainer(rootView, view);
                    ViewUtils2.styleViewGroup((ViewGroup) view);
                    runTask("2", sessionId);
                    ratingCellType = "2";
                }
            }

            if (hasPendingRefresh) {
                setupPollList();
            }

            // Speakers
            final List<PostData> speakers = Database.rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + quoted(sessionId) + " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE");
            // Speakers are ordered case-insensitively by name, then firstname. They are joined
            // with ", " between entries only, so three speakers give "A B, C D, E F".
            if (speakers.size() > 0) {

                String speakersString = "";
                for (int x = 0, l = speakers.size(); x < l; x++) {

                    speakersString += StringUtils.joinName(speakers.get(x).get("firstname"), speakers.get(x).get("name"));

                    if (x != l - 1) {
                        speakersString += ", ";
                    }
                }

                final String finalSpeakerString = speakersString;
                final View.OnClickListener speakersListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (speakers.size() == 1) { // If only 1 speaker, load the speaker detail view, if more speakers load the speakers list view
                            final Intent intent = new Intent();
                            // The join row carries the speaker's id as speakerid.
                            intent.putExtra("id", speakers.get(0).get("speakerid"));

                            if (inAgendaView) {
                                intent.putExtra("isFromAgenda", true);
                            }
                            Navigator.navigate(getHostActivity(), intent, Navigator.speakerDetail, StringResources.getString("speaker_title_detail"));
                        } else {
                            // The list title comes from the event's launcher with module type 40,
                            // and the list is filtered by this session.
                            String title = Database.getRowWithArgs("launchers", "moduletypeid =? AND eventid =?", new String[]{"40", EventSession.getInstance().getEventId()}).get("title");
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.get("eventid"));
                            if (inAgendaView) {
                                intent.putExtra("isFromAgenda", true);
                            }
                            Navigator.navigate(getHostActivity(), intent, Navigator.speakerList, title);
                        }
                        Analytics.instance.trackAction("speakersfromsession", "session", sessionId);
                    }
                };

                LinearLayout speakersView;
                if (inAgendaView) {
                    speakersView = ViewUtils2.addAgendaAction(rootView, finalSpeakerString, speakersListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_speaker_agenda_detail, StringResources.getColor("actionImageOverlayColor")));
                } else {
                    speakersView = ViewUtils2.addAction(rootView, finalSpeakerString, speakersListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_contact, StringResources.getColor("actionImageOverlayColor")));

                }
                speakersView.setBackgroundDrawable(ViewUtils2.cellBackground());
                speakersView.setLayoutParams(params);
                speakersView.setContentDescription(StringResources.getString(Constants.SPEAKERS_LABEL_KEY) + " " + finalSpeakerString);
            }

            // Check if session has url for more information
            if (session.has("url")) {
                View.OnClickListener websiteListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent();
                        intent.putExtra("url", session.get("url"));
                        Navigator.navigate(getHostActivity(), intent, Navigator.webView, session.get("name"));

                        Analytics.instance.trackActionWithUrl("website", "session", sessionId, session.get("url"));
                    }
                };
                LinearLayout urlView;
                if (inAgendaView) {
                    urlView = ViewUtils2.addAgendaAction(rootView, StringResources.getString("session_action_website"), websiteListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_website, StringResources.getColor("actionImageOverlayColor")));
                } else {
                    urlView = ViewUtils2.addAction(rootView, StringResources.getString("session_action_website"), websiteListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_website, StringResources.getColor("actionImageOverlayColor")));
                }
                urlView.setBackgroundDrawable(ViewUtils2.cellBackground());
                urlView.setLayoutParams(params);
            }

            // Check if session has a location
            String menuLocation = session.get(
                    session.getOrDefault("meeting", "0").equals("1") ? "location" : "locationname");
            if (menuLocation == null && !inAgendaView) {
                menuLocation = session.get("location");
            }

            if (menuLocation != null) {
                final String finalMenuLocation = menuLocation;
                // xpos must parse as a float. Only a nonzero x position makes the location row
                // open the floorplan; with xpos missing or 0 the row gets a null listener.
                View.OnClickListener floorplanListener =
                        session.has("xpos") &&
                                Float.parseFloat(session.get("xpos")) != 0.0f ?
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent = new Intent();
                                intent.putExtra("eventid", session.get("eventid"));
                                intent.putExtra("mapid", session.get("mapid"));
                                intent.putExtra("sessionid", session.get("id"));
                                Navigator.navigate(getHostActivity(), intent, Navigator.floorplan, finalMenuLocation);

                                Analytics.instance.trackAction("showonfloorplan", "session", sessionId);
                            }
                        } : null;
                LinearLayout locationView;
                if (inAgendaView) {
                    locationView = ViewUtils2.addAgendaAction(rootView, finalMenuLocation, floorplanListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_floorplan, StringResources.getColor("actionImageOverlayColor")));
                } else {
                    locationView = ViewUtils2.addAction(rootView, finalMenuLocation, floorplanListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_floorplan, StringResources.getColor("actionImageOverlayColor")));

                }
                locationView.setBackgroundDrawable(ViewUtils2.cellBackground());
                locationView.setContentDescription(StringResources.getString("meetingrequest_label_location") + " " + finalMenuLocation);
            }

            ViewUtils2.initView(com.melvovio.app81358135.R.id.confbag, rootView);
            View.OnClickListener notesListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Notes need an authenticated user when the access mode is loginenabled or
                    // private; otherwise the login prompt is shown instead.
                    if (Boolean.valueOf(CurrentUser.getAccessMode(getHostActivity()).equals("loginenabled") || CurrentUser.getAccessMode(getHostActivity()).equals("private")) && !CurrentUser.isAuthenticated()) {
                        showLoginRequired();
                    } else {
                        final Intent intent = new Intent();
                        intent.putExtra("type", "sessions");
                        intent.putExtra("typeid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("displayTitle", session.get("name"));
                        Navigator.navigate(getHostActivity(), intent, Navigator.notes, session.getOrDefault("name", ""));
                        Analytics.instance.trackAction("notes", "session", sessionId);
                    }

                }
            };

            // The agenda layout gates notes on module 107 and the other layout on module 10. Both
            // take their label from module 35.
            if (inAgendaView) {
                if (FeatureUtils.isModuleEnabled("107")) {
                    View noteView;
                    noteView = ViewUtils2.addAgendaAction(rootView, FeatureUtils.getModuleTitle("35", session.get("eventid")), notesListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_notes_agenda, StringResources.getColor("actionImageOverlayColor")));
                    noteView.setBackgroundDrawable(ViewUtils2.cellBackground());
                }
            } else {
                if (FeatureUtils.isModuleEnabled("10")) {
                    View noteView;

                    noteView = ViewUtils2.addAction(rootView, FeatureUtils.getModuleTitle("35", session.get("eventid")), notesListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_notes_agenda, StringResources.getColor("actionImageOverlayColor")));
                    noteView.setBackgroundDrawable(ViewUtils2.cellBackground());
                }
            }

            // Confbag controls appear only when allowAddToConfbag is "1". The agenda layout binds
            // them in its own style.
            if (session.getOrDefault("allowAddToConfbag", "0").equals("1")) {
                this.confbagHelper = new ConfigStore(this, rootView, ConfigStore.ItemType.session, session.get("id"), session.get("eventid"), null);
                if (inAgendaView) {
                    confbagHelper.bindForAgenda(attendeeId);
                } else {
                    confbagHelper.bind(attendeeId);
                }

            }

            // maximumcapacity must parse as an int. A value of 0, or a missing one, hides
            // capacity, but only outside the agenda view.
            if (Integer.parseInt(session.getOrDefault("maximumcapacity", "0")) == 0 && !inAgendaView) {
                helper.hideCapacity();
            }

            if (isChatEnabled()) {

                if (session.getOrDefault("enablesessionchat", "0").equals("1") && session.getOrDefault("meeting", "0").equals("0")) {
                    // The listener reads conversationId at tap time, so it sees the value assigned
                    // just below. Without an id the tap does nothing.
                    final Cell sessionChat = ViewUtils2.addCell(rootView, "Session Chat", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent();
                            if (!TextUtils.isEmpty(conversationId)) {
                                intent.putExtra("id", conversationId);
                                intent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                                // The unread badge is reset to 0 before the chat opens.
                                selectItem(0);
                                Navigator.navigate(getHostActivity(), intent, Navigator.chat, session.get("name"));
                            }
                        }
                    }, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_chat_contact_detail, StringResources.getColor("actionImageOverlayColor")), null);
                    if (session.has("sessionChatConversationId")) {
                        conversationId = session.getOrDefault("sessionChatConversationId", null);
                    }
                    if (session.has("pubnubchannelid")) {
                        pubnubChannelId = session.getOrDefault("pubnubchannelid", null);
                    }

                    // The unread badge is set only when a conversation id exists and the
                    // conversation record has unreadcount.
                    if (!TextUtils.isEmpty(conversationId)) {
                        getOrCreateConversation();

                        if (conversation != null && conversation.has("unreadcount")) {
                            selectItem(Integer.parseInt(conversation.getOrDefault("unreadcount", "0")));
                            bindBadgeCount(sessionChat);
                        }
                    }
                    // Subscribes to the session's channel whenever an id is present, even without
                    // a conversation id.
                    if (!TextUtils.isEmpty(pubnubChannelId)) {
                        ChannelSubscriber.subscribe(getHostActivity(), pubnubChannelId);
                    }
                    sessionChat.setBackgroundDrawable(ViewUtils2.cellBackground());
                }
            }
            if (session.getOrDefault("meeting", "0").equals("0")) {
                // count and getRow complete the where fragment with the module type value, here
                // 61. The action also needs allowQandA at "1".
                if (Database.count("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "61") > 0) {
                    if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {
                        final PostData menuitem = Database.getRow("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "61");
                        View.OnClickListener questionListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A native launcher gets a query listing this session's speaker
                                // names. Otherwise the session is appended to the web url, e.g.
                                // "&datasourceparentid=42". The url is expected to already carry a
                                // query string, since the parameters start with "&".
                                if (menuitem.getOrDefault("displaytype", "").equals("native")) {
                                    String query = String.format("SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s", quoted(sessionId));
                                    Intent intent = new Intent();
                                    intent.putExtra("launcherid", menuitem.get("id"));
                                    intent.putExtra("query", query);
                                    Navigator.navigate(getHostActivity(), intent, Navigator.launcher, menuitem.get("title"));
                                } else {
                                    String url = menuitem.getOrDefault("mobileurl", "") + "&datasource=speaker&datasourceparent=session&datasourceparentid=" + sessionId;
                                    IntentUtils.openUrl(SessionDetailFragment.this, url);
                                }
                            }
                        };
                        View questionView;
                        if (inAgendaView) {
                            questionView = ViewUtils2.addAgendaAction(rootView, menuitem.getOrDefault("title", ""), questionListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_question, StringResources.getColor("actionImageOverlayColor")));
                        } else {
                            questionView = ViewUtils2.addAction(rootView, menuitem.getOrDefault("title", ""), questionListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_question, StringResources.getColor("actionImageOverlayColor")));
                        }

                        questionView.setBackgroundDrawable(ViewUtils2.cellBackground());
                    }
                }
            }
            if (session.getOrDefault("meeting", "0").equals("0")) {
                // Module type 102 adds the separate question action for non-meeting sessions.
                if (Database.count("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "102") > 0) {
                    addQuestionAction(inAgendaView);
                }
            }

            if (session.getOrDefault("meeting", "0").equals("0")) {
                if (Database.count("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "60") > 0) {
                    if (session.has("allowSessionRating") && session.get("allowSessionRating").equals("1")) {
                        final PostData menuitem = Database.getRow("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "60");
                        View.OnClickListener ratingListener =
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A native launcher gets a query selecting this session's
                                        // name. The web page gets
                                        // "&rateobject=session&rateobjectid=42" appended.
                                        if (menuitem.getOrDefault("displaytype", "").equals("native")) {
                                            String query = String.format("SELECT name FROM sessions WHERE id == %1$s", quoted(sessionId));
                                            Intent intent = new Intent();
                                            intent.putExtra("launcherid", menuitem.get("id"));
                                            intent.putExtra("query", query);
                                            Navigator.navigate(getHostActivity(), intent, Navigator.launcher, menuitem.get("title"));
                                        } else {
                                            String caller = "app";
                                            // The caller is set to "app" before the web rating
                                            // page opens.
                                            Database.setCaller(caller);
                                            String url = menuitem.getOrDefault("mobileurl", "") + "&rateobject=session&rateobjectid=" + sessionId;
                                            IntentUtils.openUrl(SessionDetailFragment.this, url);
                                        }
                                        Analytics.instance.trackAction("sessionrating", "session", session.get("id"));
                                    }
                                };
                        View ratingView;
                        if (inAgendaView) {
                            ratingView = ViewUtils2.addAgendaAction(rootView, menuitem.getOrDefault("title", ""), ratingListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_rating, StringResources.getColor("actionImageOverlayColor")));
                        } else {
                            ratingView = ViewUtils2.addAction(rootView, menuitem.getOrDefault("title", ""), ratingListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_rating, StringResources.getColor("actionImageOverlayColor")));

                        }

                        ratingView.setBackgroundDrawable(ViewUtils2.cellBackground());
                    }
                }
            }
            if (getResources().getBoolean(com.melvovio.app81358135.R.bool.allow_add_to_calendar)) {
                final String calendarLocation = menuLocation;
                final View.OnClickListener calendarListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The cell's current title is the only record of its state. A title
                        // matching the add label adds an event, and one matching the remove label
                        // deletes it. Both checks ignore case and compare against the localized
                        // strings, so any other text makes a granted tap do nothing.
                        calendarCell = (Cell) v;
                        String invitees = "";
                        if (session.getOrDefault("meeting", "0").equals("1")) {
                            // Meeting attendees become the invitee text, one "firstname name" per
                            // line; for sessions it stays empty.
                            List<PostData> listAttendees = findSessionsByQuery(SessionDetailFragment.this, sessionId);

                            for (PostData attendee : listAttendees) {
                                invitees = invitees + attendee.get("firstname") + " " + attendee.get("name") + "\n";
                            }
                        }

                        // Both calendar write and coarse location must be granted. If either is
                        // missing, both are requested with request code 82 and nothing is added or
                        // removed on this tap.
                        if (PermissionCompat.checkSelfPermission(getHostActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && PermissionCompat.checkSelfPermission(getHostActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // permission is granted, you can perform your operation here
                            if (calendarCell.title.getText().toString().equalsIgnoreCase(StringResources.getString("session_action_add_to_calendar"))) {
                                long eventId = IntentUtils.addCalendarEvent(getHostActivity(),
                                        session.get("startdate"),
                                        session.get("enddate"),
                                        session.getOrDefault("name", ""),
                                        invitees,
                                        calendarLocation,
                                        false);
                                //AddCalendarEntryToLocalDb
                                if (eventId > 0) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("exported_calendar_id", String.valueOf(eventId));
                                    Database.update("sessions", contentValues, "id = " + quoted(sessionId));
                                    calendarCell.title.setText(StringResources.getString("session_action_remove_from_calendar"));
                                }


                            } else if (calendarCell.title.getText().toString().equalsIgnoreCase(StringResources.getString("session_action_remove_from_calendar"))) {
                                // The stored exported calendar id must parse as a long, or
                                // parseLong throws. The local id is reset to "0" only after the
                                // provider reports a deleted row, so a failed delete keeps both
                                // the label and the stored id.
                                long calID = Long.parseLong(getSessionLabel(SessionDetailFragment.this).toString());
                                Uri uri;
                                ContentResolver contentResolver = getHostActivity().getContentResolver();
                                uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calID);
                                int rowsDeleted = contentResolver.delete(uri, null, null);
                                if (rowsDeleted > 0) {
                                    calendarCell.title.setText(StringResources.getString("session_action_add_to_calendar"));
                                    try {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("exported_calendar_id", "0");
                                        Database.update("sessions", contentValues, "id = " + quoted(sessionId));
                                    } catch (Exception ex) {
                                        LogUtils.Logger.error("REMOVE CALENDAR EVENT ID LOCALLY", "Error while updating db For calendar event " + ex.getMessage());
                                    }
                                }
                            }
                        } else {
                            // permission is not granted, request for permission
                            ActivityCompat.requestPermissions(getHostActivity(),
                                    new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_COARSE_LOCATION}, 82);
                        }
                    }
                };

                if (inAgendaView) {
                    // Only the agenda layout picks its first label from the stored export id; the
                    // other layout always starts on add.
                    final String isEnabledValue = getExportedCalendarId();

                    if (isEnabledValue(isEnabledValue)) {
                        View calendarView;
                        calendarView = ViewUtils2.addAgendaAction(rootView, StringResources.getString("session_action_remove_from_calendar"), calendarListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_agenda, StringResources.getColor("actionImageOverlayColor")));
                        calendarView.setBackgroundDrawable(ViewUtils2.cellBackground());
                    } else {
                        View calendarView;
                        calendarView = ViewUtils2.addAgendaAction(rootView, StringResources.getString("session_action_add_to_calendar"), calendarListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_agenda, StringResources.getColor("actionImageOverlayColor")));
                        calendarView.setBackgroundDrawable(ViewUtils2.cellBackground());
                    }
                } else {
                    View calendarView;
                    calendarView = ViewUtils2.addAction(rootView, StringResources.getString("session_action_add_to_calendar"), calendarListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_agenda, StringResources.getColor("actionImageOverlayColor")));
                    calendarView.setBackgroundDrawable(ViewUtils2.cellBackground());
                }
            }
            // Documents
            final List<PostData> d = Database.getRows("confbag", "itemtable == 'session' AND tableid", sessionId);
            for (final PostData document : d) {
                String filename = FileUtils.getFileName(document.get("documentlink"));

                View.OnClickListener documentListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.instance.trackAction("opendocument", "session", sessionId);
                        // When storage permission is needed, the link is queued with request code
                        // 80 alongside the permission request instead of being opened.
                        if (PermissionUtils.needsPermission(getHostActivity())) {
                            pendingRequests.add(new BaseFragment.PendingRequest(80, document.get("documentlink")));
                            PermissionUtils.requestPermission(getHostActivity(), 80);
                        } else {
                            IntentUtils.openDocument(getHostActivity(), document.get("documentlink"));
                        }
                    }
                };

                LinearLayout documentView;
                if (inAgendaView) {
                    documentView = ViewUtils2.addAgendaAction(rootView, filename, documentListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_attachment, StringResources.getColor("actionImageOverlayColor")));
                } else {
                    documentView = ViewUtils2.addAction(rootView, filename, documentListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.icon_attachment, StringResources.getColor("actionImageOverlayColor")));
                }

                documentView.setBackgroundDrawable(ViewUtils2.cellBackground());
                documentView.setContentDescription(StringResources.getString("general_label_document") + " " + filename);
            }

            // Linked items are skipped when the screen was opened from an agenda meeting.
            if (!isFromAgendaMeeting) {
                ViewGroup actionContainer = (ViewGroup) rootView.findViewById(com.melvovio.app81358135.R.id.container);
                LinkedItemsView.attach(actionContainer, session.get("eventid"), sessionId, getHostActivity(), inAgendaView, false, inAgendaView);
            }
            ViewUtils2.addBanners(this, "session", sessionId, rootView, inAgendaView);

            // Custom form
            FormViews.addForm(SessionDetailFragment.this, rootView, "session", session.get("id"));

            StringBuilder stringQuery = new StringBuilder();
            // Selects active, undeleted forms linked to this session, to its session group or to
            // any of its tracks. Grouping by destination lists a form once even when several of
            // these links point to it.
            stringQuery.append("select linkedobject.*,forms.title from linkedobject join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where linkedobject.originitemid = '" + session.get("id") + "'");
            if (session.has("sessiongroupid")) {

                stringQuery.append(" OR linkedobject.originitemid = '" + session.get("sessiongroupid") + "'");
            }

            stringQuery.append(" OR linkedobject.originitemid IN (select sessiontracks.trackid from sessiontracks where sessiontracks.sessionid = '" + session.get("id") + "')");
            stringQuery.append(" group by linkedobject.destinationitemid");

            List<PostData> listForms = Database.rawQuery(stringQuery.toString());
            if (listForms != null && !listForms.isEmpty()) {
                FormViews.addLinkedForms(SessionDetailFragment.this, rootView, listForms, inAgendaView);
            }
            // In the agenda view the image URLs are joined with a trailing comma, e.g. "u1,u2,",
            // and the gallery opens at the first.
            if (inAgendaView) {
                if (session.has("imageurl")) {
                    final ImageView ivSession = (ImageView) rootView.findViewById(com.melvovio.app81358135.R.id.iv_session);
                    ImageLoader.load(ivSession, session.get("imageurl"));
                    imageUrls.add(session.get("imageurl"));
                    String urls = "";
                    for (String url : imageUrls) urls += url + ",";
                    final String finalUrls = urls;
                    View.OnClickListener photosListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.instance.trackAction("photos", "session", session.get("id"));

                            Intent intent = new Intent(getHostActivity(), Gallery.class);
                            intent.putExtra("local", false);
                            intent.putExtra("urls", finalUrls);
                            intent.putExtra("index", 0);
                            getHostActivity().startActivity(intent);
                        }
                    };

                    ViewUtils2.addAgendaAction(rootView, StringResources.getString("info_action_images"), photosListener, ViewUtils2.tintedDrawable(getHostActivity(), com.melvovio.app81358135.R.drawable.ic_camera, StringResources.getColor("actionImageOverlayColor")));

                } else {
                    // Without an image the detail panel gets 20/40/20/20 dp margins and the action
                    // bar 50/0/50/50 dp. The empty header view is then shown in the navbar colour.
                    CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(AgendaTimeUtils.dpToPx(20), AgendaTimeUtils.dpToPx(40), AgendaTimeUtils.dpToPx(20), AgendaTimeUtils.dpToPx(20));

                    LinearLayout linearLayout = (LinearLayout) rootView.findViewById(com.melvovio.app81358135.R.id.ll_detail);
                    linearLayout.setLayoutParams(layoutParams);

                    ((CoordinatorLayout.LayoutParams) actionLayout.getLayoutParams()).setMargins(AgendaTimeUtils.dpToPx(50), AgendaTimeUtils.dpToPx(0), AgendaTimeUtils.dpToPx(50), AgendaTimeUtils.dpToPx(50));

                    View view = rootView.findViewById(com.melvovio.app81358135.R.id.empty_view);
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(StringResources.getColor("navbarColor"));
                }

            }

            // Sub-sessions are non-meeting rows whose parentid is this session, ordered by start
            // time, then name. Only a header and an empty container are added here, and only when
            // some exist.
            String q = "meeting == '0' AND parentid";
            String order = "starttime, name COLLATE NOCASE";
            List<PostData> sessionList;
            sessionList = Database.getRowsOrdered("sessions", q, sessionId, order);

            if (sessionList.size() > 0) {
                String headerName = StringResources.getString("session_header_subsessions");
                ViewUtils2.addHeader(headerName, rootView);
                eventContainer = ViewUtils2.addContainer(rootView);
            }
            // Show the confirmation buttons while the meeting still awaits the attendee's response
            PostData persProg = Database.getRow("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + quoted(sessionId) + " AND attendeeid", CurrentUser.getAttendeeId(getHostActivity()));
            // The accept and decline buttons route to this fragment's onClick.
            if (persProg.has("sessionid")) {
                rootView.findViewById(com.melvovio.app81358135.R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(com.melvovio.app81358135.R.id.accept).setOnClickListener(this);
                rootView.findViewById(com.melvovio.app81358135.R.id.decline).setOnClickListener(this);
            }


        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // A new ScrollView wraps the kept view on every call, which is why a reused view is
        // detached first.
        ScrollView scrollView = new ScrollView(getHostActivity());
        scrollView.addView(rootView);

        if (inAgendaView) {
            scrollView.setFillViewport(true);
            // Marked as viewed on every agenda-view creation, including reuse.
            AgendaTimeUtils.markSessionViewed(session.get("id"));
        }

        // Tracked on every call, also when the view is reused.
        Analytics.instance.trackView("session", sessionId);

        return scrollView;

    }

    /**
     * sqlEscapeString wraps the value in single quotes and doubles any embedded ones, so 42
     * becomes '42' and O'Brien becomes 'O''Brien'. A null value first becomes the text "null"
     * through String.valueOf, giving 'null'.
     */
    private static String quoted(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

}
