/*
 * Builds the detail screen for one session or meeting from the local database, keyed by the "id"
 * argument. onCreateView picks the agenda layout or the default one and binds the header and
 * registration block through bindSessionDetails. It then appends action rows in a fixed order:
 * description, rating cell, polls, speakers, website, location, notes, confbag, chat, questions,
 * rating launcher, calendar, documents, linked items, forms and images. onResume later refills the
 * sub-sessions, meeting attendees and invitation buttons. Agenda changes either write the myagenda
 * table directly when the agenda is local, or go through loaders whose answers in onLoadFinished
 * update the star, the status labels and the row; the fields session, sessionId, isInMyAgenda and
 * isRegistrationRequired are shared by all these paths.
 */
package app.agenda;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.agenda.AgendaTimeUtils;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.AccountState;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ConfigStore;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureUtils;
import com.melvovio.app.utils.FileUtils;
import com.melvovio.app.utils.FormViews;
import com.melvovio.app.utils.FragmentUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.Logging.Logger;
import com.melvovio.app.utils.ModuleUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.ReceiverUtils;
import com.melvovio.app.utils.RegistrationHelper;
import com.melvovio.app.utils.ShareTask;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeZoneHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ColorDot;
import com.melvovio.app.views.ExpandableHtmlDescriptionView;
import com.melvovio.app.views.LabelView;
import com.melvovio.app81358135.R;
import account.CurrentUser;
import api.SessionApi;
import controllers.SessionController;
import database.Database;
import l7.LinkedItemsView;
import listeners.AgendaActionListener;
import loaders.RequestLoader;
import localization.StringResources;
import poll.PollBanner;
import polls.PollAdapter;
import polls.PollListener;
import s8.ChannelSubscriber;
import sync.SyncHelper;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Shows one session or meeting with its details, speakers, location, notes, chat, questions,
 * rating, calendar export, documents, forms and sub-sessions. Each action row is added in agenda
 * style when inAgendaView is set, and in plain style otherwise.
 * Detail screen for one session. It has two layouts: the agenda view (inAgendaView) and the
 * default one, whose views carry the "_prev" ids.
 * A fragment that shows one session's details: its rating and question actions, its polls
 * and the response to a meeting invitation.
 * Fragment showing a single session, with its agenda toggle and its rating or review entry.
 * Session detail screen. It also reacts to poll events and loader results.
 * Detail screen for one agenda session. The three loader ids below are distinct so session fetch,
 * registration and whole-event agenda requests can be in flight together; reusing one id replaces
 * that kind of request instead of starting a second one.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollListener, AgendaActionListener {
	/**
	 * At most one rating load runs at a time. runTask cancels this task before starting a new one,
	 * and onDestroy cancels it so a late result is not bound into a screen that has gone.
	 */
	private LoadSessionTask loadTask;
	private RecyclerView pollList;
	/**
	 * Created only by setupPollList when a poll module is on, so refreshPolls and onDestroy test
	 * it for null before use.
	 */
	private PollAdapter adapter;
	/**
	 * Bound by bindSessionDetails to the agenda or "_prev" button pair. Agenda callbacks and
	 * loader answers pass these buttons, with containerLayout, to showRegistered and
	 * showRegistrationRequired.
	 */
	private TextView registerButton;
	private LinearLayout eventContainer;
	/**
	 * Read from the arguments. When true, onCreateView skips attaching the linked-items view.
	 */
	private boolean isFromAgendaMeeting;
	private LinearLayout actionLayout;
	/**
	 * The calendar row tapped last. onRequestPermissionsResult reads its title to repeat the add
	 * or remove after permission code 82 is granted, so it only holds a value once the row has
	 * been tapped.
	 */
	Cell calendarCell;
	/**
	 * Attendee row from the last showAttendees call. Its children are cleared before a new row is
	 * built on the next call.
	 */
	private Cell attendeeCell;
	/**
	 * Blocking dialog shown while respondMeeting waits for the server. Both sync callbacks dismiss
	 * it.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Id of the session shown. It comes from the "id" argument or, when that is missing after a
	 * restore, from the saved state. Queries, loaders and analytics in this fragment are keyed by
	 * it.
	 */
	private volatile String sessionId;
	/**
	 * Module value read in onCreateView: module 107 in agenda view, the default module type
	 * otherwise. It is used as the launcher part of the link built for result 415 and is passed to
	 * the confbag helper.
	 */
	private volatile String attendeeId;
	/**
	 * Tag container holding the status labels: Full, Closed, Registered or Registration required.
	 */
	LinearLayout containerLayout;
	/**
	 * True when the session's registrationrequired is "1" and the agenda manager has registration
	 * on. Set in bindSessionDetails. Agenda changes then redraw the registration labels instead of
	 * only the star.
	 */
	private boolean isRegistrationRequired;
	private TextView unregisterButton;
	private int textColor;
	/**
	 * Title font colour, used for the register buttons and label text in the default layout.
	 */
	private int fontColor;
	/**
	 * Header star, found only in the agenda layout (R.id.iv_agenda). handleSessionAction runs when
	 * it is tapped.
	 */
	private ImageView starView;
	/**
	 * Whether the shown session is in the user's agenda. Seeded from the "myagenda" argument,
	 * overwritten from the ismyagenda column each time the session is re-read, and flipped by
	 * updateAgendaLocally, onAgendaChanged and the loader answers. handleSessionAction reads it to
	 * choose add or remove, and returnResult reports it.
	 */
	private boolean isInMyAgenda;
	/**
	 * Cached chat conversation row. getOrCreateConversation returns it once it is set, and
	 * bindBadgeCount ignores counts while it is null.
	 */
	private PostData conversation;
	/**
	 * When true, onCreateView does not start the whole-agenda load.
	 */
	private boolean isModuleAgenda;
	/**
	 * Spinner of the agenda layout, null in the default layout. With no spinner, showLoadingState
	 * only clears the touch block.
	 */
	private ProgressBar progressBar;
	/**
	 * Set by addQuestionAction from the event's displayquestions setting. It stays false when that
	 * setting is absent.
	 */
	private boolean showQuestions;

	/**
	 * Chooses the agenda layout and the agenda-style action rows. Taken from the isFromAgenda
	 * argument, and forced to false for meetings in onCreateView.
	 */
	private boolean inAgendaView;
	/**
	 * Gates both the poll list built in onCreateView and the poll banner shown in onResume.
	 */
	private boolean pollsEnabled;
	/**
	 * Created only when the session has allowAddToConfbag "1". onResume refreshes it when present.
	 */
	private ConfigStore confbagHelper;
	/**
	 * First entry of the user's comma-separated reg_roles, or the default role when there is none.
	 * addQuestionAction drops a speaker role back to the default when the user does not speak at
	 * this session.
	 */
	private String registrantRoles = Constants.DEFAULT_ROLE;
	/**
	 * Event-level allowsessionratings and allowsessionreviews values. They are filled in
	 * onCreateView only when module 106 is on and the session is not a meeting. While they stay
	 * empty, showRatingIfAllowed never reruns the rating load.
	 */
	private String ratingAllowed = "";
	private String reviewAllowed = "";

    //Used for polls
	private List<PollObject> polls = new ArrayList<>();

   /**
    * Status label colours: red for Full, orange for Registration required, green for Registered.
    */
    //The color of the status registration label
	private int fullColor = Color.rgb(231, 76, 60);
	private int orangeColor = Color.rgb(243, 156, 18);
	private int greenColor = Color.rgb(46, 204, 113);

	/**
	 * Passed with errorHandler to RegistrationHelper's register and unregister. On any message it
	 * dismisses progressDialog, then finishes the host activity and starts it again with the same
	 * intent, so the screen reloads with the new registration state. Nothing beyond the dismiss
	 * happens when the fragment is detached or the activity has no intent.
	 */
	private Handler restartHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			Activity context = getActivity();

			if (context != null) {
				Intent restartIntent = context.getIntent();

				if (restartIntent != null) {
					context.finish();
					startActivity(restartIntent);
				}
			}

			return true;
			}
	});
	PostData session;

	/**
	 * Shows the text stored under "registrationErrorMessage" in the message data as an alert. OK
	 * dismisses the alert and posts to restartHandler, so the screen also reloads after a failed
	 * registration. Returning false lets the Handler run its own handleMessage, which does nothing
	 * for a plain Handler.
	 */
	private Handler errorHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			ActionDialog.AlertButtonListener listener = new ActionDialog.AlertButtonListener() {
				@Override
				public void onButtonClick(View buttonView, ActionDialog dialog) {

					dialog.dismiss();
					restartHandler.sendEmptyMessage(0);
				}
			};

			String buttonText = StringResources.getString("general_alert_button_ok");
			String introText = "";
			String restartMessageText = message.getData().getString("registrationErrorMessage");

			ColorDot.showAlert(getContext(), false, introText, restartMessageText, buttonText, listener);
			return false;
		}
	});

	/**
	 * Registered in onCreate for the package name plus ACTION_UPDATE_LAUNCHER, and unregistered in
	 * onDestroy. Each broadcast re-reads the conversation row and pushes its unreadcount into the
	 * badge; a stored "3" becomes selectItem(3). A non-numeric count makes parseInt throw inside
	 * the receiver.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
			loadConversation();

			if(conversation != null && conversation.has("unreadcount")) {
			selectItem(Integer.parseInt(conversation.getOrDefault("unreadcount", "0")));
				}

			}
	};
	/**
	 * The app's shared agenda query with its top-level filter swapped for this session's id. It is
	 * re-run whenever the session must be read again together with its ismyagenda column.
	 */
	private String sessionQuery;
	/**
	 * Chat conversation id. Taken from the session's sessionChatConversationId, or from the
	 * activity intent's "id" extra when it is still null at lookup time.
	 */
	private String conversationId;
	/**
	 * Chat channel id from the session row. It is stored on a newly created conversation and
	 * subscribed to in onCreateView.
	 */
	private String pubnubChannelId;

	/**
	 * Set once an agenda action has run. onBackPressed then skips sending the no-refresh result,
	 * so the refresh result already sent stands.
	 */
	private boolean dataChanged = false;
	/**
	 * View model holding the chat badge count. selectItem writes to it and bindBadgeCount observes
	 * it.
	 */
	SessionController controller;
    /**
     * Which rating cell onCreateView added: "1" for the star rating cell, "2" for the review cell,
     * null when none was added. The same value is the load mode of LoadSessionTask and selects the
     * branch in showRatingDialog.
     */
    private String ratingCellType;
    private int resultCode;
    private int requestCode;
    /**
     * The same view as rootView. bindRatingView finds the rating and review rows through it.
     */
    View detailView;
    private int lastPosition;
   private int backgroundColor;
    private int position;
	private static final int LOADER_AGENDA_SESSION_GET = 100020;
	private static final int LOADER_AGENDA_SESSION_REGISTER = 100021;
	private static final int LOADER_AGENDA_SESSION_EVENT = 100032;
	private int requestCount;

	/**
	 * Reloads the rating cell after a rating screen returns. A rerun needs the session flag and
	 * the event setting for ratings, or both of them for reviews. For example, allowSessionRating
	 * "1" with ratingAllowed "0" and reviews off runs nothing. The argument received is the
	 * session id, which runTask passes on to LoadSessionTask.
	 */
	private void showRatingIfAllowed(String conversationId){
		boolean isSessionRatingAllowed = session.has("allowSessionRating") && session.get("allowSessionRating").equals("1") ;
		boolean isSessionReviewAllowed = session.has("allowsessionreview") && session.get("allowsessionreview").equals("1") ;

		if((isSessionRatingAllowed && ratingAllowed.equals("1")) || (isSessionReviewAllowed && reviewAllowed.equals("1"))){
			runTask(ratingCellType,conversationId);
		}
	}

	/**
	 * Sends the user's answer to a meeting invitation through SyncHelper. On success the answer is
	 * copied into the local persprog row, so showAttendees can redraw the status icons without
	 * another sync. A non-cancelable dialog blocks input until one of the two callbacks fires.
	 * onClick routes only the accept button here; decline opens its own screen.
	 */
	private void respondMeeting(final int meetingActionId) {

		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage(StringResources.getString("general_alert_message_loading"));
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		SyncHelper.SyncCallback syncCallbackListener = new SyncHelper.SyncCallback() {
			@Override
			public void onSuccess() {

				// Any id other than accept counts as a decline, the same rule as the isConfirmed
				// flag sent below.
				String status = meetingActionId == R.id.accept ? "confirmed" : "declined";
				ContentValues values = new ContentValues();
				values.put("meetingstatus", status);
				// Only the current user's row for this session changes. Both ids go through
				// sqlLiteral, so a quote inside an id cannot break the where clause.
				Database.update("persprog", values, "sessionid = " + sqlLiteral(sessionId) + " AND attendeeid = " + sqlLiteral(CurrentUser.getRegistrantId(getContext())));

				showAttendees();

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				if (status.equalsIgnoreCase("confirmed")) {
					Analytics.instance.trackEvent("acceptmeeting", "session", sessionId);
				} else {
					Analytics.instance.trackEvent("declinemeeting", "session", sessionId);
				}

				// The invitation is answered, so the accept and decline buttons are removed from
				// view.
				rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
			}

			@Override
			public void onError(String errMsg) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The server's error text is shown as it is. The buttons stay visible so the user
				// can try again.
				ColorDot.showMessage(getActivity(), false, "", errMsg);
			}
		};
		boolean isConfirmed = false;
		if(meetingActionId == R.id.accept) {
			isConfirmed = true;
		}
		SyncHelper.respondToMeeting(getActivity(), syncCallbackListener, sessionId ,isConfirmed);
	}

	/**
	 * Adds one question row when the session has allowQandA "1". The user's role decides which
	 * row. The default role gets the question list only when the event's displayquestions is "1",
	 * and any other role always gets it. Otherwise the row opens the ask-a-question screen, titled
	 * by the first module 102 launcher. agendaMode only picks the agenda or plain row style and
	 * icon.
	 */
	private void addQuestionAction(boolean agendaMode) {
		if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {
			boolean isPrivilegedRole = false;

			// Assigns registrantRoles inside the condition. An empty reg_roles falls back to the
			// default role; otherwise only the first comma-separated entry is kept, so
			// "roleA,roleB" becomes "roleA".
			if(StringUtils.isEmpty(registrantRoles = Database.findFirst("registrant", "id", CurrentUser.getUser(getActivity()).get("id")).getOrDefault("reg_roles", ""))) {
				registrantRoles = Constants.DEFAULT_ROLE;
			} else {
				String[] parts = registrantRoles.split(",");

				if(parts != null) {
					registrantRoles = parts[0];
				}
			}

			// A speaker role only counts for sessions the user speaks at. The join looks for a
			// speaker linked to this session whose registrant id is the user's, and finding none
			// resets the user to the default role.
			if (registrantRoles.equalsIgnoreCase(Constants.SPEAKER_ROLE)) {
				String registrantId = CurrentUser.getRegistrantId((getActivity()));
				List<PostData> list = Database.query("SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + sqlLiteral(session.get("id")) + " AND speakers.registrantid= " + sqlLiteral(registrantId));

				if(list == null || list.isEmpty()) {
					registrantRoles = Constants.DEFAULT_ROLE;
				}
			}

			final PostData settings = Database.findFirst("questionsettings", "eventid", session.get("eventid"));

			// Passed to the ask screen. A missing setting reads as "0", so anonymous questions are
			// off unless the event enables them.
			final boolean allowAnonymous = settings.getOrDefault("allowanonymous", "0").equalsIgnoreCase("1");

			if(Constants.DEFAULT_ROLE.equals(registrantRoles)) {
				if(settings.has("displayquestions")) {
					String displayQuestions = settings.get("displayquestions");
					showQuestions = displayQuestions.equalsIgnoreCase("1");
				}
			} else {
				// Users with a role other than the default always get the question list.
				isPrivilegedRole = true;
			}

			if(showQuestions || isPrivilegedRole) {
				View.OnClickListener askListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.instance.trackEvent("askaquestion", "session",sessionId );
						Intent intent = new Intent();
						intent.putExtra("sessionid", sessionId);
						intent.putExtra("eventid", session.get("eventid"));
						intent.putExtra("sessionname", session.get("name"));
						Navigator.open(getActivity(), intent, Navigator.QUESTION_LIST, session.get("name"));
					}
				};

				(agendaMode ? ViewUtils2.addAgendaAction(rootView, StringResources.getString(Constants.QUESTIONS_TITLE_KEY), askListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_question_agenda, StringResources.getColor("actionImageOverlayColor"))) : ViewUtils2.addAction(rootView, StringResources.getString(Constants.QUESTIONS_TITLE_KEY), askListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_question, StringResources.getColor("actionImageOverlayColor")))).setBackgroundDrawable(ViewUtils2.cellBackground());
				// Return so the list row replaces the ask row below rather than being added next
				// to it.
				return;
			}

			// The ask row takes its title from the first launcher with module type 102.
			PostData questions = Database.findFirst("launchers", "moduletypeid", "102" );

			View.OnClickListener askListenerAgenda = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.instance.trackEvent("askaquestion", "session", sessionId );
					Intent intent = new Intent();
					intent.putExtra("sessionid", sessionId);
					intent.putExtra("eventid", session.get("eventid"));
					intent.putExtra("anonymous", allowAnonymous);
					Navigator.open(getActivity(), intent, Navigator.ASK_QUESTION, session.get("name"));
				}
			};

			(agendaMode ? ViewUtils2.addAgendaAction(rootView, questions.get("title"), askListenerAgenda, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_question_agenda, StringResources.getColor("actionImageOverlayColor"))) : ViewUtils2.addAction(rootView, questions.get("title"), askListenerAgenda, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_question, StringResources.getColor("actionImageOverlayColor")))).setBackgroundDrawable(ViewUtils2.cellBackground());
		}
	}

	/**
	 * Builds a horizontal, snapping list of the session's visible polls under a thin divider. They
	 * go in a new container added at the current end of the content, so their position depends on
	 * when onCreateView calls this. PagerSnapHelper settles the list on one poll at a time, and
	 * each scroll step asks the adapter to refresh the polls on screen.
	 */
	private void setupPollList() {
		polls = loadPolls();

		pollList = new RecyclerView(getActivity());
		RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		pollList.setLayoutParams(layoutParams);
		// The params object is already attached to the list, so margins set afterwards still
		// apply: 12 px below the list.
		layoutParams.setMargins(0, 0, 0, 12);
		pollList.setHasFixedSize(true);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
		layoutManager.setAutoMeasureEnabled(true);
		pollList.setLayoutManager(layoutManager);
		pollList.setPadding(8, 0, 8, 0);

		View divider = new View(getActivity());
		// The divider spans the full width and is 1 dp high.
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, InitialsFormatter.dpToPixels(1));
		// Leaves a 2 dp gap between the divider and the list.
		dividerParams.setMargins(0, 0, 0, InitialsFormatter.dpToPixels(2));

		divider.setLayoutParams(dividerParams);
		divider.setBackgroundColor(Color.parseColor("#f4f6f8"));

		LinearLayout pollsListHolder = ViewUtils2.addContainer(rootView);
		LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		holderParams.setMargins(12, 6, 12, 6);
		pollsListHolder.setLayoutParams(holderParams);
		pollsListHolder.addView(divider);
		pollsListHolder.addView(pollList);

		adapter = new PollAdapter(polls, this,getActivity(), "10", true);
		PagerSnapHelper helper = new PagerSnapHelper();
		helper.attachToRecyclerView(pollList);

		pollList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				super.onScrollStateChanged(recyclerView, newState);

				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					((LinearLayoutManager) recyclerView.getLayoutManager()).getChildCount();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				((LinearLayoutManager) recyclerView.getLayoutManager()).getChildCount();
				// Runs on every scroll step, so the adapter can update polls as they come into
				// view.
				adapter.refreshVisibleItems();
			}
		});

		pollList.setAdapter(adapter);
	}

	/**
	 * Turns a value into an SQL literal for queries built by concatenation. A null becomes the
	 * bare keyword NULL, and anything else is quoted with its own quotes doubled, so O'Brien gives
	 * 'O''Brien'. quoted differs: it writes a null as the text 'null'.
	 */
	private static String sqlLiteral(Object value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Treats a value as set when it is neither empty nor "0", in any case: "57" gives true, while
	 * "" and "0" give false. A null value throws inside the try and is reported as false.
	 */
	private boolean isEnabledValue(String val) {
		try {
			return !val.isEmpty() && !val.equalsIgnoreCase("0");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

    /**
     * Draws the invitees of a meeting, one line each with a status icon: confirmed, declined, or
     * pending for any other meetingstatus. Nothing is drawn for sessions that are not meetings, or
     * for meetings without attendees. It runs on every resume and after a meeting answer, so it
     * clears the previous row's children before building the new row. Tapping opens the attendee's
     * detail when there is exactly one, otherwise the session's attendee list.
     */
    private void showAttendees() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final List<PostData> attendees = loadAttendees(sessionId);
        if (session.getOrDefault("meeting", "0").equals("1")) {
            if (attendees.size() > 0) {
                Drawable accepted = getContext().getResources().getDrawable(R.drawable.meeting_accepted);
                // The icons get bounds of 48 by 48 pixels, since an ImageSpan draws its drawable
                // within its bounds.
                accepted.setBounds(0, 0, 48, 48);
                Drawable declined = getContext().getResources().getDrawable(R.drawable.meeting_declined);
                declined.setBounds(0, 0, 48, 48);
                Drawable pending = getContext().getResources().getDrawable(R.drawable.meeting_pending);
                pending.setBounds(0, 0, 48, 48);
                CharSequence mergedText = "";
                final int size = attendees.size();
                for (int i = 0; i < size; i++) {
                    PostData attendee = attendees.get(i);
                    String fullName = StringUtils.fullName(attendee.get("firstname"), attendee.get("name"));
                    // Two leading spaces: the icon span covers the first character (range 0 to 1),
                    // and the second space keeps a gap before the name.
                    SpannableString span = new SpannableString("  " + fullName);
                    span.setSpan(attendee.getOrDefault("meetingstatus", "").equals("confirmed") ? new ImageSpan(accepted, ImageSpan.ALIGN_BOTTOM)
                            : attendee.getOrDefault("meetingstatus", "").equals("declined") ? new ImageSpan(declined, ImageSpan.ALIGN_BOTTOM)
                            : new ImageSpan(pending, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    // Lines are joined with newlines. The first span starts the text, so it has no
                    // leading newline.
                    mergedText = mergedText.equals("") ? span : TextUtils.concat(mergedText, "\n", span);
                }
                if (attendeeCell != null) {
                    attendeeCell.removeAllViews();
                }
                attendeeCell = ViewUtils2.addCell(rootView, new SpannableString(mergedText), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (attendees.size() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("id", attendees.get(0).get("id"));
                            Navigator.open(getActivity(), intent, Navigator.DETAIL, StringResources.getString("attendee_title_detail"));
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.get("eventid"));
                            Navigator.open(getActivity(), intent, Navigator.SESSION_ATTENDEES, StringResources.getString("attendee_title_detail"));
                        }
                    }
                }, 0, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_contact, StringResources.getColor("actionImageOverlayColor")));

                attendeeCell.setBackgroundDrawable(ViewUtils2.cellBackground());
                attendeeCell.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Re-reads the chat conversation row into the conversation field. When conversationId is still
     * null it first takes the activity intent's "id" extra.
     */
    private PostData loadConversation() {
        if (conversationId == null)
            conversationId = getActivity().getIntent().getStringExtra("id");
        conversation = Database.findFirst("conversation", "id", conversationId);
        return conversation;
    }

    /**
     * Returns a meeting's invitees with their meetingstatus from persprog, sorted by first name
     * and then name. The id is escaped into a quoted literal; a null id becomes the text 'null',
     * which matches no row.
     */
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
     * Returns the cached conversation if there is one. Otherwise it looks the conversation up by
     * conversationId. When no row has that id it inserts one flagged as a session conversation,
     * with the channel id, event and session name, then reads it back, so the returned row holds
     * what the database stored.
     */
    private PostData getOrCreateConversation() {
        if (conversation != null) {
            return conversation;
        }
        if (conversationId == null) {
            conversationId = getActivity().getIntent().getStringExtra("id");
        }
        conversation = Database.findFirst("conversation", "id", conversationId);
        if (!conversation.has("id")) {
            ContentValues cv = new ContentValues();
            cv.put("id", conversationId);
            cv.put("pubnubchannelid", pubnubChannelId);
            cv.put("eventid", session.get("eventid"));
            cv.put("name", session.get("name"));
            cv.put("is_session_conversation", true);
            Database.insert("conversation", cv);
            conversation = Database.findFirst("conversation", "id", conversationId);
        }
        return conversation;
    }

    /**
     * Re-reads the session row, replacing the session field, and returns its exported_calendar_id.
     * That is the calendar event id written after an export, "0" after a removal, and "" when it
     * was never set.
     */
    private String getExportedCalendarId() {
        String id = "";
        session = Database.findFirst("sessions", "id", sessionId);
        try {
            id = session.getOrDefault("exported_calendar_id", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Loads the visible polls of this session in the current event, using bound arguments instead
     * of concatenation. The cursor is closed once fromCursor has copied its rows.
     */
    private List<PollObject> loadPolls() {
        Cursor cursor = Database.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE sessionid = ? AND votingpolls.visible = 1 AND votingpolls.eventid == ?",
                new String[]{String.valueOf(sessionId), String.valueOf(EventSession.getInstance().getEventId())});
        List<PollObject> pollObjects = new PollObject().fromCursor(cursor);
        cursor.close();
        return pollObjects;
    }

    /**
     * Cancels any running rating load before starting a new one, so an older, slower result cannot
     * overwrite a newer one. cancel(true) may interrupt the worker thread, and a cancelled
     * AsyncTask does not call onPostExecute.
     */
    private void runTask(String taskId, String sessionId) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadSessionTask(this, taskId);
        loadTask.execute(sessionId);
    }

    /**
     * Counterpart of showLoadingState. It hides the spinner when the layout has one and always
     * clears FLAG_NOT_TOUCHABLE; until then the window ignores touches.
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Adds the shown session to the user's agenda, or removes it, when the header star is tapped,
     * or a register button in agenda view. Local agendas write the myagenda table through
     * updateAgendaLocally or onAgendaChanged. Remote agendas need a network and a signed-in user,
     * and go through the get or register loader. Either way a locked agenda refuses the change,
     * removal asks first, and an overlapping add, when overlaps are not allowed, first offers to
     * drop the conflicting sessions. Paths that return early skip the dataChanged and result
     * update at the end.
     */
    private void handleSessionAction() {
        // Re-reads the row so isfull, date and times reflect the latest sync, not the values bound
        // when the view was built.
        session = Database.findFirst("sessions", "id", sessionId);
        showLoadingState();
        final String date = session.get("date");
        final String startTime = session.get("starttime");
        final String endTime = session.get("endtime");
        // The isfull column must be present; if it is missing, this comparison throws.
        final boolean isFull = session.get("isfull").equalsIgnoreCase("1");
        if (AgendaManager.getInstance().isLocalAgenda()) {
            if (AgendaManager.getInstance().isAgendaLocked()) {
                hideProgress();
                Toast.makeText(getActivity(), StringResources.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
            } else {
                if (!isInMyAgenda) {
                    if (!AgendaManager.getInstance().allowsOverlap()) {
                        boolean isOverlapping = AgendaManager.getInstance().hasOverlap(date, startTime, endTime);
                        if (isOverlapping) {
                            final List<PostData> sessions = AgendaManager.getInstance().getOverlappingSessions(date, startTime, endTime);
                            // Confirming removes the conflicting sessions and then adds this
                            // session, which is passed as the last argument.
                            confirmAgendaRemoval(sessions, true, StringResources.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                            return;
                        }
                    }
                    // Full is checked after the overlap test, so a full session that also overlaps
                    // shows the overlap dialog first.
                    if (isFull) {
                        Toast.makeText(getActivity(), StringResources.getString("session_label_full"), Toast.LENGTH_LONG).show();
                        hideProgress();
                        return;
                    }
                    AgendaManager.getInstance().hasOverlap(date, startTime, endTime);
                    updateAgendaLocally(session, false);
                } else {
                    List<PostData> sessions = new ArrayList<>();
                    sessions.add(session);
                    // The list holds only this session. removing is false, so confirmAgendaChange
                    // resets the header star and has no row to rebind.
                    confirmAgendaChange(sessions, true, StringResources.getString("agenda_remove_alert_message"), false, null);
                }
            }
        } else {
            if (NetworkUtils.isOnline(getActivity())) {
                if (AgendaManager.getInstance().isAgendaLocked()) {
                    hideProgress();
                    Toast.makeText(getActivity(), StringResources.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
                } else {
                    PostData user = CurrentUser.getUser(getActivity());
                    if (user == null || user.get("id") == null) {
                        // Server agendas belong to a user, so a missing user or user id brings up
                        // the login prompt instead.
                        showLoginPrompt();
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
                                Toast.makeText(getActivity(), StringResources.getString("session_label_full"), Toast.LENGTH_LONG).show();
                                hideProgress();
                                return;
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
                // While offline, remote changes are refused with a message; nothing is queued for
                // later.
                Toast.makeText(getActivity(), StringResources.getString(Constants.NO_NETWORK_MESSAGE), Toast.LENGTH_LONG).show();
            }
        }
        // Tells the caller to refresh its agenda list, since this session's membership may have
        // changed.
        dataChanged = true;
        returnResult(true);
    }

    /**
     * Opens the rating popup when the user has not yet rated (cell type "1") or reviewed (cell
     * type "2"). Otherwise it opens the ratings overview when the event shows ratings or reviews,
     * or shows a toast that the session was already rated. Missing event settings read as "0". The
     * popup's rating and review switches each need both the session flag and the event setting.
     * Anonymous review also needs reviews allowed and the event's anonymous setting. For example,
     * allowSessionRating "1" with allowsessionratings "0" turns rating off.
     */
    private void showRatingDialog(PostData sessionReview) {
        Analytics.instance.trackEvent("sessionrating", "session", session.get("id"));
        PostData ratings = Database.findFirst("ratingsnreviewssettings", "eventid", EventSession.getInstance().getEventId());
        String showRatings = ratings.getOrDefault("showratings", "0");
        String allowSessionRatings = ratings.getOrDefault("allowsessionratings", "0");
        String allowSessionReviews = ratings.getOrDefault("allowsessionreviews", "0");
        String showReviews = ratings.getOrDefault("showreviews", "0");
        String anonymous = ratings.getOrDefault("anonymous", "0");
        String moderation = ratings.getOrDefault("sessionmoderation", "0");
        String popupFeature = FeatureUtils.getModuleValue("106", EventSession.getInstance().getEventId());
        boolean showRating = session.getOrDefault("allowSessionRating", "0").equals("1");
        boolean showReview = session.getOrDefault("allowsessionreview", "0").equals("1");
        boolean showRatingReviews = false;
        if (showReviews.equals("1") || showRatings.equals("1")) {
            showRatingReviews = true;
        }
        if ("1".equals(ratingCellType)) {
            String deviceId = sessionReview == null ? "" : sessionReview.getOrDefault("deviceid", "");
            String ownRating = sessionReview == null ? "" : sessionReview.getOrDefault("ownrating", "");
            String reviewStatus = sessionReview == null ? "" : sessionReview.getOrDefault("ratingstatus", "");
            // Not yet rated means: no device id, no rating status, and an own rating that is
            // empty, "0" or "0.0". A null review counts as not rated.
            if (StringUtils.isEmpty(deviceId) && StringUtils.isEmpty(reviewStatus) && (StringUtils.isEmpty(ownRating) || "0.0".equals(ownRating) || "0".equals(ownRating))) {
                new SessionApi().showRatingPopup(getActivity(), popupFeature, "2", sessionId, "", session.get("name"), "", "",
                        showRating && allowSessionRatings.equals("1"), showReview && allowSessionReviews.equals("1"),
                        allowSessionReviews.equals("1") && showReview && anonymous.equals("1"), moderation.equals("1"), showRatingReviews, showReviews.equals("1"),
                        showRatings.equals("1"));
                return;
            }
        } else if ("2".equals(ratingCellType) && (sessionReview == null || !sessionReview.has("reviewid"))) {
            new SessionApi().showRatingPopup(getActivity(), popupFeature, "2", sessionId, "", session.get("name"), "", "",
                    showRating && allowSessionRatings.equals("1"), showReview && allowSessionReviews.equals("1"),
                    allowSessionReviews.equals("1") && showReview && anonymous.equals("1"), moderation.equals("1"), showRatingReviews, showReviews.equals("1"),
                    showRatings.equals("1"));
            return;
        }
        // Already rated or reviewed: the overview opens only when the event shows ratings or
        // reviews to users.
        if (showRatingReviews) {
            new SessionApi().showRatingOverview(getActivity(), "2", sessionId, session.get("name"), showRatings.equals("1"), showReviews.equals("1"), "", "", "", showRating && allowSessionRatings.equals("1"), showReview && allowSessionReviews.equals("1"));
        } else {
            //don't display any review options when deactivated
            Toast.makeText(getActivity(), StringResources.getString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks before removing sessions from the agenda. On yes, each session is removed locally
     * through onAgendaChanged, or on the server through requestAgendaSync, as local says. removing
     * is true when the tap came from a sub-session row; each session is then also marked
     * ismyagenda "0" and row is rebound, so row must be set in that case. When removing is false,
     * the header star is reset to empty, and a session that needs registration gets its
     * registration-required label back. No closes the dialog and ends the loading state.
     */
    private void confirmAgendaChange(final List<PostData> sessions, final boolean local, String title, final boolean removing, final SessionRow row) {
        ActionDialog.AlertButtonListener alertButtonListener = new ActionDialog.AlertButtonListener() {
            @Override
            public void onButtonClick(View view, ActionDialog alertDialog) {
                if (inAgendaView) {
                    if (isRegistrationRequired && removing == false) {
                        showRegistrationRequired(registerButton, unregisterButton, containerLayout);
                    }
                }
                if (removing == false) {
                    starView.setImageDrawable(ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                }

                starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                // The loop variable shadows the session field, so each call works on the listed
                // session and not on the one shown.
                for (PostData session : sessions) {
                    if (local) {
                        onAgendaChanged(session, null);
                    } else {
                        requestAgendaSync(session, null);
                    }
                    if (removing) {
                        session.values.put("ismyagenda", "0");
                        bindSessionRow(row, session);
                    }
                }
                alertDialog.dismiss();
            }
        };

        ActionDialog.CancelListener cancelDialogListener = new ActionDialog.CancelListener() {
            @Override
            public void onCancel(View view, ActionDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    hideProgress();
                }
            }
        };
        ColorDot.showConfirm(getActivity(), false, title, "", StringResources.getString("general_alert_button_yes"), StringResources.getString("general_alert_button_no"), alertButtonListener, cancelDialogListener);
    }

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
                starView.setImageDrawable(
                        ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_star_empty,
                        Color.parseColor("#d1d1d1")));
                starView.setContentDescription(
                        StringResources.getString("general_label_add_agenda"));
                for (PostData item : agendaItems) {
                    // Each conflicting item is marked as out of the agenda in memory. sessionData
                    // goes along: the local path adds it after deleting the item, and the server
                    // path sends it as the linked session.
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
                if (dialog != null) {
                    dialog.dismiss();
                    hideProgress();
                }
            }
        };

        ColorDot.showConfirm(getActivity(), false, message, "",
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
        // When offline nothing is requested, so a loading state just shown is ended again.
        if (NetworkUtils.isOnline(getActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid", EventSession.getInstance().getEventId()));
            AgendaRequestObject requestObject = new AgendaRequestObject(params, false);
            AsyncInputOperations operations = new AsyncInputOperations(loaderId, requestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("agendaRequestObject", operations);
            // An existing loader is restarted so it picks up the new bundle; initLoader would
            // return the old loader with its old arguments. forceLoad then starts the request
            // right away.
            if (getActivity().getSupportLoaderManager().getLoader(loaderId) != null) {
                getActivity().getSupportLoaderManager().restartLoader(loaderId, bundle, this).forceLoad();
                return;
            }
            getActivity().getSupportLoaderManager().initLoader(loaderId, bundle, this).forceLoad();
        } else {
            hideProgress();
        }
    }

    /**
     * Sets the activity result telling the agenda list whether to refresh and whether the
     * session is in the agenda.
     */
    private void returnResult(boolean agendaInHostActivity) {
        Intent intent = new Intent();
        intent.putExtra("AGENDA_KEY_REFRESH_DATA", agendaInHostActivity);
        intent.putExtra("AGENDA_KEY_STATUS", isInMyAgenda);
        // 6989 is used both as the activity result and as the code given to sendResult. A parent
        // detail screen matches the same code in onActivityResult and passes the refresh on
        // upward.
        getActivity().setResult(6989, intent);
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
        if ("1".equals(rateModuleType)) {
            View reviewRatingView = detailView.findViewById(
                    R.id.view_review_rating);
            reviewRatingView.setVisibility(View.VISIBLE);

            detailView.findViewById(
                    R.id.view_review).setVisibility(View.GONE);

            detailView.findViewById(
                    R.id.view_review_agenda).setVisibility(View.GONE);

            View ratingView = detailView.findViewById(
                    R.id.view_rating);
            ratingView.setVisibility(View.VISIBLE);
            ratingView.setOnClickListener(SessionDetailFragment.this);
            ratingView.setTag(data);

            detailView.findViewById(
                    R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));

            RatingBar ratingBar = detailView.findViewById(
                    R.id.rb_speaker);

            // A RatingBar's progress drawable is a LayerDrawable. Layer 2, the filled stars, takes
            // the overlay colour; layer 1 is made transparent; the remaining layer, the empty
            // stars, takes the faded text colour.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            int numberOfLayers = stars.getNumberOfLayers();
            // For the faded colour below, an opaque 0xFF333333 gives the hex string "ff333333".
            // substring(2) keeps "333333", and parseColor reads "#7F333333".
            int textColor = StringResources.getColor("textcolor");
            // textcolor at half opacity
            int textColorLight = Color.parseColor("#7F" + Integer.toHexString(textColor)
                    .substring(2));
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


            TextView tvRatingValue = detailView.findViewById(
                    R.id
                            .tv_rating_value);
            tvRatingValue.setTextColor(textColor);

            TextView tvRatingDescription = detailView.findViewById(
                    R.id
                            .tv_rating_description);
            tvRatingDescription.setTextColor(textColorLight);


            detailView.findViewById(
                    R.id.image_view_arrow)
                    .setVisibility(View.GONE);

            // The default is "1", so without a settings row the event's ratings count as shown.
            boolean showRatings = Database.findFirst(
                    "ratingsnreviewssettings", "eventid", EventSession.getInstance().getEventId())
                    .getOrDefault("showratings", "1").equals("1");

            // A null data, meaning the load returned nothing, reads as an empty average and takes
            // the no-rating branch below.
            String averageRating = data == null ? "" : data.getOrDefault("averagerating", "0.0");
            // No average yet: the bar is empty, and the text depends on whether the event shows
            // ratings to everyone.
            if (StringUtils.isEmpty(averageRating) || "0.0".equals(averageRating) || "0".equals(
                    averageRating)) {
                ratingBar.setRating(0f);
                if (showRatings) {
                    tvRatingDescription.setText(StringResources.getString(
                            "session_label_no_rating_yet"));
                } else {
                    tvRatingDescription.setText(StringResources.getString(
                            "rating_lable_you_not_rated_yet"));
                }
                return;
            }

            String deviceId = data == null ? "" : data.getOrDefault("deviceid", "");
            String ownRating = data == null ? "" : data.getOrDefault("ownrating", "");
            String numberOfRates = data == null ? "" : data.getOrDefault("numberofrates", "");

            String description = "";
            // Not rated and no device id gives the not-rated text, with the rate count when
            // ratings are shown. Not rated with a device id gives the plain ratings count, or no
            // text when ratings are hidden. Rated gives the user's own rating, with the count when
            // ratings are shown.
            if (StringUtils.isEmpty(ownRating) || "0.0".equals(ownRating) || "0"
                    .equals(ownRating)) {
                if (StringUtils.isEmpty(deviceId)) {
                    description = showRatings ? String.format(
                            StringResources.getString(
                                    "session_action_label_rate_not_rated_yet_android"),
                            numberOfRates) : StringResources.getString(
                            "rating_lable_you_not_rated_yet");
                } else if (showRatings) {
                    description = String.format(
                            StringResources.getString("rating_label_ratings_android"),
                            numberOfRates);
                }

            } else {
                description = showRatings ? String.format(
                        StringResources.getString("session_action_label_rate_you_rated_android"),
                        numberOfRates, ownRating) : String.format(
                        StringResources.getString("rating_label_you_rated_android"),
                        ownRating);
            }

            // An unparsable average leaves the bar at 0 instead of failing the bind.
            float overall = 0F;
            try {
                overall = Float.valueOf(averageRating);
            } catch (NumberFormatException ignored) {
            }

            // When ratings are shown, the bar and value show the event-wide average. When they are
            // hidden, they fall back to the user's own rating.
            if (showRatings) {
                ratingBar.setRating(overall);
                tvRatingValue.setVisibility(View.VISIBLE);
                tvRatingValue.setText(averageRating);
            } else {
                float own = 0F;
                try {
                    own = Float.parseFloat(ownRating);
                } catch (NumberFormatException ignored) {
                }
                ratingBar.setRating(own);
                tvRatingValue.setVisibility(View.VISIBLE);
                tvRatingValue.setText(ownRating);
            }

            tvRatingDescription.setText(description);

        } else if ("2".equals(rateModuleType)) {
            View view = detailView.findViewById(
                    R.id.view_review_rating);
            view.setVisibility(View.VISIBLE);

            detailView.findViewById(
                    R.id.view_rating_separator_top)
                    .setBackgroundColor(Color.parseColor("#f4f6f8"));

            detailView.findViewById(
                    R.id.view_rating).setVisibility(View.GONE);

            int actionImageOverlayColor = StringResources.getColor(
                    "actionImageOverlayColor");
            View reviewView;
            TextView reviewLabel;
            ImageView icon;
            Drawable drawable;

            // Each layout holds both review rows. The one for the other style is hidden, so only
            // one is shown.
            if (inAgendaView) {
                detailView.findViewById(
                        R.id.view_review)
                        .setVisibility(View.GONE);
                reviewView = detailView.findViewById(
                        R.id
                                .view_review_agenda);
                reviewLabel = detailView.findViewById(
                        R.id.tv_review_agenda);
                icon = detailView.findViewById(
                        R.id.iv_edit_agenda);
                drawable = ViewUtils2.getTintedDrawable(getContext(),
                        R.drawable.icon_notes_agenda, actionImageOverlayColor);

            } else {
                detailView.findViewById(
                        R.id.view_review_agenda)
                        .setVisibility(View.GONE);
                reviewView = detailView.findViewById(
                        R.id.view_review);
                reviewLabel = detailView.findViewById(
                        R.id.tv_review);
                icon = detailView.findViewById(
                        R.id.iv_edit);
                drawable = ViewUtils2.getTintedDrawable(getContext(),
                        R.drawable.icon_notes_nav, actionImageOverlayColor);

            }

            reviewView.setVisibility(View.VISIBLE);
            reviewView.setTag(data);
            reviewView.setOnClickListener(SessionDetailFragment.this);
            reviewLabel.setTextColor(StringResources.getColor("textcolor"));
            reviewLabel.setText(StringResources.getString("rating_cell_label_review"));
            icon.setImageDrawable(drawable);
        }
    }

    /**
     * Shows the progress bar and blocks touches on the window; without a progress bar the
     * touch block is cleared.
     */
    private void showLoadingState() {
        ProgressBar bar = progressBar;
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Fills one sub-session row in agenda view: premium styling, time range, location, speakers,
     * the agenda star or a registration tag, the track colour dots and the row heights, plus the
     * click handlers. Premium rows with an extra line use the premium text colour throughout. For
     * non-meeting rows the ismyagenda, registrationrequired, isfull and isclosed columns must be
     * present, since they are compared without null checks. It runs again after an agenda change
     * to redraw the same row.
     */
    private void bindSessionRow(SessionRow holder, PostData session) {
        holder.nameView.setText(session.get("name"));
        holder.sessionLayout.setAlpha(1);

        if (session.get("premium") != null) {
            holder.sessionLayout.setBackgroundColor(StringResources.getColor("premiumCellBgColor"));

            if (session.get("extraline") != null) {
                holder.premiumLineView.setVisibility(View.VISIBLE);
                holder.premiumLineView.setText(session.get("extraline"));
                holder.nameView.setTextColor(StringResources.getColor("premiumCellTextColor"));
                holder.premiumLineView.setTextColor(StringResources.getColor("premiumCellTextColor"));
                holder.dateTimeView.setTextColor(StringResources.getColor("premiumCellTextColor"));
                holder.locationView.setTextColor(StringResources.getColor("premiumCellTextColor"));
                holder.speakersView.setTextColor(StringResources.getColor("premiumCellTextColor"));

                holder.speakerImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_inline_speaker1, StringResources.getColor("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_location_agenda1, StringResources.getColor("premiumCellTextColor")));
            } else {
                holder.premiumLineView.setVisibility(View.GONE);
                holder.nameView.setTextColor(StringResources.getColor("textcolor"));
                holder.premiumLineView.setTextColor(StringResources.getColor("textcolor"));
                holder.dateTimeView.setTextColor(StringResources.getColor("textcolor"));
                holder.locationView.setTextColor(StringResources.getColor("textcolor"));
                holder.speakersView.setTextColor(StringResources.getColor("textcolor"));

                holder.speakerImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_inline_speaker, StringResources.getColor("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_location_agenda, StringResources.getColor("textcolor")));
            }
        } else {
            holder.premiumLineView.setVisibility(View.GONE);
            holder.sessionLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            holder.nameView.setTextColor(StringResources.getColor("textcolor"));
            holder.premiumLineView.setTextColor(StringResources.getColor("textcolor"));
            holder.dateTimeView.setTextColor(StringResources.getColor("textcolor"));
            holder.locationView.setTextColor(StringResources.getColor("textcolor"));
            holder.speakersView.setTextColor(StringResources.getColor("textcolor"));

            holder.speakerImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_inline_speaker2, StringResources.getColor("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_location_agenda2, StringResources.getColor("textcolor")));
        }


        // Times may be stored as "09h30". The h becomes a colon before formatting, so "09h30" is
        // read as "09:30".
        String startTimeWithH = session.getOrDefault("starttime", "").replace("h", ":");
        String endTimeWithH = session.getOrDefault("endtime", "").replace("h", ":");

        String startTime = DateUtils.formatTime(getContext(), startTimeWithH, "HH:mm");
        String endTime = DateUtils.formatTime(getContext(), endTimeWithH, "HH:mm");

        String timeZoneLabel = TimeZoneHelper.getZoneLabel(EventSession.getInstance().getTimeZone());
        holder.dateTimeView.setText(StringUtils.formatRange(startTime, "-", endTime, timeZoneLabel));

        // A meeting's place is in the location column; a session's is in locationname.
        if (session.getOrDefault("meeting", "0").equals("0")) {
            if (session.has("locationname")) {
                holder.showLocation(session.get("locationname"));
            } else {
                holder.hideLocation();
            }
        } else {
            if (session.has("location")) {
                holder.showLocation(session.get("location"));
            } else {
                holder.hideLocation();
            }
        }


        if (session.get("speakernames") != null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersView.setText(session.get("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }


        // The star icon depends on premium and agenda state. In the agenda it is filled and
        // tinted: premium text colour for premium rows, overlay colour for others. Otherwise it is
        // an empty dark grey star. Meetings get no star.
        if (session.getOrDefault("meeting", "0").equals("0")) {
            if (session.get("premium") != null && session.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda_filled1, StringResources.getColor("premiumCellTextColor")));
                holder.starImage.setContentDescription(StringResources.getString("general_label_remove_agenda"));
            } else if (session.get("premium") != null && session.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda, ContextCompat.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(StringResources.getString("general_label_add_agenda"));
            } else if (session.get("premium") == null && session.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda_filled, StringResources.getColor("actionImageOverlayColor")));
                holder.starImage.setContentDescription(StringResources.getString("general_label_remove_agenda"));
            } else if (session.get("premium") == null && session.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda, ContextCompat.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(StringResources.getString("general_label_add_agenda"));
            } else {
                holder.starImage.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_star_agenda, ContextCompat.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(StringResources.getString("general_label_add_agenda"));
            }
        } else {
            holder.starImage.setVisibility(View.GONE);
        }

        if (session.getOrDefault("meeting", "0").equals("0")) {
            if (AgendaManager.getInstance().isAgendaLocked()) {
                holder.starImage.setVisibility(View.GONE);
            } else {
                holder.starImage.setVisibility(View.VISIBLE);
            }

            // For sessions that need registration, one status tag replaces the star. The priority
            // order is Full, Closed, Registered, Registration required. When the agenda is locked,
            // no tag is shown.
            if (session.get("registrationrequired").equalsIgnoreCase("1") && AgendaManager.getInstance().isRegistrationEnabled()) {
                if (!AgendaManager.getInstance().isAgendaLocked()) {
                    holder.tagContainer.setVisibility(View.VISIBLE);
                    boolean isFull = session.get("isfull").equalsIgnoreCase("1");
                    boolean isClosed = session.get("isclosed").equalsIgnoreCase("1");
                    boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");

                    holder.tagContainer.removeAllViews();

                    if (isFull) {
                        holder.tagContainer.addView(new LabelView(getContext(), holder.fullLabel, holder.fullLabelColor, holder.fullColor));
                    } else if (isClosed) {
                        holder.tagContainer.addView(new LabelView(getContext(), holder.closedLabel, holder.closedLabelColor, holder.closedColor));
                    } else if (isMyAgenda) {
                        holder.tagContainer.addView(new LabelView(getContext(), holder.registeredLabel, holder.registeredLabelColor, holder.registeredColor));
                    } else if (isClosed == false && isFull == false && isMyAgenda == false) {
                        holder.tagContainer.addView(new LabelView(getContext(), holder.registrationLabel, holder.registrationLabelColor, holder.registrationColor));
                    } else {
                        holder.tagContainer.setVisibility(View.GONE);
                    }
                    holder.starImage.setVisibility(View.GONE);
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }
            } else {
                holder.tagContainer.setVisibility(View.GONE);
            }

        } else {
            holder.tagContainer.setVisibility(View.GONE);
            holder.starImage.setVisibility(View.GONE);
        }


        // Meeting rows open the detail marked as an agenda meeting. Other rows open it as a child
        // agenda item with their ismyagenda value, which onCreate reads back into isInMyAgenda.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = null;

                if (session.getOrDefault("meeting", "0").equals("1")) {
                    intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgendaMeeting", true);

                    Navigator.open(getContext(), intent, Navigator.SESSION_DETAIL, StringResources.getString("session_title_detail"), Navigator.ScreenType.Activity, false);

                } else {
                    intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("isChildAgenda", true);
                    intent.putExtra("myagenda", session.get("ismyagenda"));

                    Navigator.open(getContext(), intent, Navigator.SESSION_DETAIL, StringResources.getString("session_title_detail"), Navigator.ScreenType.Activity, false);

                }
            }
        });

        if (session.getOrDefault("meeting", "0").equals("0")) {
            // Captured when the row is bound. A rebind after a change installs a new listener
            // holding the new value.
            final boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");

            // A star tap on a row follows the same rules as handleSessionAction, but for that
            // row's session. An accepted add marks and rebinds the row at once.
            holder.starImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showLoadingState();

                    String dateToCompare = session.get("date");
                    String startTimeToCompare = session.get("starttime");
                    String endTimeToCompare = session.get("endtime");

                    // Times are changed to the h form and split on h to get the minutes: "10:30"
                    // becomes "10h30", with minutes "30". A time with neither a colon nor an h has
                    // no second part, and the index then throws.
                    startTimeToCompare = startTimeToCompare.replace(":", "h");
                    String startTimeMinutes = startTimeToCompare.split("h")[1];

                    endTimeToCompare = endTimeToCompare.replace(":", "h");
                    String endTimeMinutes = endTimeToCompare.split("h")[1];

                    String session_StartTime = AgendaTimeUtils.toTimeString(startTimeToCompare, startTimeMinutes);
                    String session_EndTime = AgendaTimeUtils.toTimeString(endTimeToCompare, endTimeMinutes);

                    boolean isFull = session.get("isfull").equalsIgnoreCase("1");
                    if (AgendaManager.getInstance().isLocalAgenda()) {
                        if (AgendaManager.getInstance().isAgendaLocked()) {
                            Snackbar.make(v, StringResources.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else {
                            if (!isMyAgenda) {
                                if (!AgendaManager.getInstance().allowsOverlap() && AgendaManager.getInstance().hasOverlap(dateToCompare, session_StartTime, session_EndTime)) {
                                    List<PostData> conflictingSessions = AgendaManager.getInstance().getOverlappingSessions(dateToCompare, session_StartTime, session_EndTime);
                                    confirmAgendaRemoval(conflictingSessions, true, StringResources.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                    return;
                                } else {
                                    if (isFull) {
                                        Snackbar.make(v, StringResources.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                        return;
                                    }

                                    // Marked in memory before the write, so the rebind below shows
                                    // the filled star right away.
                                    session.values.put("ismyagenda", "1");
                                    SessionDetailFragment.this.updateAgendaLocally(session, false);
                                    bindSessionRow(holder, session);
                                }
                            } else {
                                List<PostData> sessions = new ArrayList<>();
                                sessions.add(session);
                                confirmAgendaChange(sessions, true, StringResources.getString("agenda_remove_alert_message"), true, holder);
                            }
                        }
                    } else {
                        if (NetworkUtils.isOnline(getContext())) {
                            if (AgendaManager.getInstance().isAgendaLocked()) {
                                Snackbar.make(v, StringResources.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                                hideProgress();
                            } else {
                                if (CurrentUser.getUser(getContext()) != null && CurrentUser.getUser(getContext()).get("id") != null) {
                                    if (!isMyAgenda) {
                                        if (!AgendaManager.getInstance().allowsOverlap() && AgendaManager.getInstance().hasOverlap(dateToCompare, session_StartTime, session_EndTime)) {
                                            List<PostData> conflictingSessions = AgendaManager.getInstance().getOverlappingSessions(dateToCompare, session_StartTime, session_EndTime);
                                            confirmAgendaRemoval(conflictingSessions, false, StringResources.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                            hideProgress();
                                            return;
                                        } else {
                                            if (isFull) {
                                                Snackbar.make(v, StringResources.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                                hideProgress();
                                                return;
                                            }

                                            // The row is shown as added before the server answers.
                                            // onLoadFinished later updates the header star and the
                                            // labels.
                                            session.values.put("ismyagenda", "1");
                                            SessionDetailFragment.this.loadAgendaSession(session);
                                            bindSessionRow(holder, session);
                                        }
                                    } else {
                                        List<PostData> sessions = new ArrayList<>();
                                        sessions.add(session);
                                        confirmAgendaChange(sessions, false, StringResources.getString("agenda_remove_alert_message"), true, holder);
                                    }
                                } else {
                                    SessionDetailFragment.this.showLoginPrompt();
                                    hideProgress();
                                }
                            }
                        } else {
                            Snackbar.make(v, StringResources.getString(Constants.NO_NETWORK_MESSAGE), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Reached only when no branch returned early. The caller is then told to
                    // refresh.
                    SessionDetailFragment.this.dataChanged = true;
                    returnResult(true);
                }
            });
        }


        // Measured without constraints so the heights can be compared before layout. This measure
        // and the details measure below feed the row height.
        holder.sessionLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int sessionLayoutHeight = holder.sessionLayout.getMeasuredHeight();

        // trackscolor is a comma-separated color list, for example "#FF0000, #00AA00". The spaces
        // around each comma go with the split, so a blank entry is empty and falls back to black,
        // and Color.parseColor throws on any other entry it cannot parse. String.split drops
        // trailing empty entries, so "a,b, " yields two colors.
        String trackcolorStr = session.get("trackscolor");
        String[] trackcolorArray = null;
        if (trackcolorStr != null) {
            trackcolorArray = trackcolorStr.split("\\s*,\\s*");
        }

        List<String> list = new LinkedList<>();
        if (trackcolorArray != null && trackcolorArray.length > 0) {
            list = new LinkedList<>(Arrays.asList(trackcolorArray));
        }

        // Shows one colored circle per track, up to five
        if (list.size() > 0) {
            int defaultGreyColor = ContextCompat.getColor(getContext(), R.color.black);

            // Five or more tracks fill all five dots from the first five colours; any further
            // entries are ignored.
            if (list.size() >= 5) {
                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isEmpty(list.get(1)) ? defaultGreyColor : Color.parseColor(list.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isEmpty(list.get(2)) ? defaultGreyColor : Color.parseColor(list.get(2).trim()));
                holder.trackCircle4.setColor(StringUtils.isEmpty(list.get(3)) ? defaultGreyColor : Color.parseColor(list.get(3).trim()));
                holder.trackCircle5.setColor(StringUtils.isEmpty(list.get(4)) ? defaultGreyColor : Color.parseColor(list.get(4).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.VISIBLE);
                holder.trackColor5Image.setVisibility(View.VISIBLE);

            } else if (list.size() == 4) {

                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isEmpty(list.get(1)) ? defaultGreyColor : Color.parseColor(list.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isEmpty(list.get(2)) ? defaultGreyColor : Color.parseColor(list.get(2).trim()));
                holder.trackCircle4.setColor(StringUtils.isEmpty(list.get(3)) ? defaultGreyColor : Color.parseColor(list.get(3).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.VISIBLE);
                holder.trackColor5Image.setVisibility(View.GONE);

            } else if (list.size() == 3) {

                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isEmpty(list.get(1)) ? defaultGreyColor : Color.parseColor(list.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isEmpty(list.get(2)) ? defaultGreyColor : Color.parseColor(list.get(2).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.GONE);
                holder.trackColor5Image.setVisibility(View.GONE);


            } else if (list.size() == 2) {
                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isEmpty(list.get(1)) ? defaultGreyColor : Color.parseColor(list.get(1).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.GONE);
                holder.trackColor4Image.setVisibility(View.GONE);
                holder.trackColor5Image.setVisibility(View.GONE);
            } else if (list.size() == 1) {
                holder.trackCircle1.setColor(StringUtils.isEmpty(list.get(0)) ? defaultGreyColor : Color.parseColor(list.get(0).trim()));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.GONE);
                holder.trackColor3Image.setVisibility(View.GONE);
                holder.trackColor4Image.setVisibility(View.GONE);
                holder.trackColor5Image.setVisibility(View.GONE);
            } else {
                holder.trackCircle1.setColor(ContextCompat.getColor(getContext(), R.color.grey));
                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.GONE);
                holder.trackColor3Image.setVisibility(View.GONE);
                holder.trackColor4Image.setVisibility(View.GONE);
            }
        } else {
            holder.trackCircle1.setColor(ContextCompat.getColor(getContext(), R.color.grey));
            holder.trackColor1Image.setVisibility(View.VISIBLE);
            holder.trackColor2Image.setVisibility(View.GONE);
            holder.trackColor3Image.setVisibility(View.GONE);
            holder.trackColor4Image.setVisibility(View.GONE);
            holder.trackColor5Image.setVisibility(View.GONE);
        }


        // The first dot's border layer is painted white.
        LayerDrawable background = (LayerDrawable) holder.trackColor1Image.getDrawable();
        GradientDrawable trackBorderCircle = (GradientDrawable) background.findDrawableByLayerId(R.id.track_border_circle);
        trackBorderCircle.setColor(ContextCompat.getColor(getContext(), R.color.white));
        holder.detailsView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int detailsViewHeight = holder.detailsView.getMeasuredHeight();


        // The row and its side line follow the taller of the session layout and the details view
        int rowHeight = (sessionLayoutHeight > detailsViewHeight) ? sessionLayoutHeight : detailsViewHeight;
        holder.sessionLayout.getLayoutParams().height = rowHeight + 45;
        ViewGroup.LayoutParams llSideLineParams = holder.sideLine.getLayoutParams();
        llSideLineParams.height = rowHeight + 30;
        holder.sideLine.setBackground(ViewUtils2.createRoundedBackground(1724697804));
        holder.sideLine.requestLayout();

        boolean isMeeting = session.getOrDefault("meeting", "0").equals("1");
        if (isMeeting) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(
                    ViewUtils2.getTintedDrawable(
                            getContext(), R.drawable.icon_timeline_meeting,
                            StringResources.getColor("actionImageOverlayColor")
                    )
            );

            // Meetings show the meeting icon instead of the details view
            holder.detailsView.setVisibility(View.GONE);

            // Meetings size the side line by the meeting icon instead, overwriting the value set
            // above.
            holder.meetingImage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int meetingImageHeight = holder.meetingImage.getMeasuredHeight();
            int meetingRowHeight = (sessionLayoutHeight > meetingImageHeight) ? sessionLayoutHeight : meetingImageHeight;
            ViewGroup.LayoutParams meetingSideLineParams = holder.sideLine.getLayoutParams();
            meetingSideLineParams.height = meetingRowHeight + 30;
            holder.sideLine.requestLayout();
        } else {
            holder.meetingImage.setVisibility(View.GONE);
            holder.detailsView.setVisibility(View.VISIBLE);
        }
    }

   /**
    * Chat needs module 101 on, plus a messagingsettings row with enablechat '1' for the session's
    * event. Database.count completes the where fragment with the event id as the value compared.
    */
   private boolean isChatEnabled() {
      return FeatureUtils.isModuleEnabled("101") && Database.count("messagingsettings", "enablechat = '1' AND eventid", session.get("eventid")) > 0;
   }

   /**
    * Shows the register button, hides unregister, and resets the tag container to the orange
    * Registration required label. The container is cleared first, so repeated calls still leave a
    * single label.
    */
   private void showRegistrationRequired(TextView registerButton, TextView unregisterButton, LinearLayout container) {
      registerButton.setVisibility(View.VISIBLE);
      unregisterButton.setVisibility(View.GONE);
      container.removeAllViews();
      TextView view = ((TextView) container.getChildAt(0));

      if (view == null) {
         container.addView(new LabelView(getActivity(), StringResources.getString("session_label_registrationrequired"), orangeColor, orangeColor, true));
      } else {
         //if current label is 'Registered' then change label text to 'Registration required'
         if (StringResources.getString("session_label_registered").equalsIgnoreCase(view.getText().toString())) {
            view.setText(StringResources.getString("session_label_registrationrequired"));
         } else if (!StringResources.getString("session_label_registrationrequired") // Check if the session label is already 'Reg required'>> We don't want duplicate labels
                 .equalsIgnoreCase(view.getText().toString())) {
            container.addView(new LabelView(getActivity(), StringResources.getString("session_label_registrationrequired"), orangeColor, orangeColor, true));
         }
      }
   }

   /**
    * Switches to the registered state: unregister visible, register hidden. The container is
    * rebuilt with a Full label first when isFull, then a green Registered label. With isFull
    * false, the result is Registered alone.
    */
   private void showRegistered(TextView registerButton, TextView unregisterButton, LinearLayout container, boolean isFull) {
      registerButton.setVisibility(View.GONE);
      unregisterButton.setVisibility(View.VISIBLE);
      container.removeAllViews();
      if (isFull) {
         container.addView(new LabelView(getActivity(), StringResources.getString("session_label_full"), fullColor, fullColor, true));
      }
      TextView view = ((TextView) container.getChildAt(0));
      if (view == null) {
         container.addView(new LabelView(getActivity(), StringResources.getString("session_label_registered"), greenColor, greenColor, true));
      } else {
         //if current label is 'Registration required' then change label text to 'Registered'
         if (view.getText().toString()
                 .equalsIgnoreCase(StringResources.getString("session_label_registrationrequired"))) {
            view.setText(StringResources.getString("session_label_registered"));
         } else if (!view.getText().toString()
                 .equalsIgnoreCase(StringResources.getString("session_label_registered"))) {
            container.addView(new LabelView(getActivity(), StringResources.getString("session_label_registered"), greenColor, greenColor, true));
         }
      }
   }

   /**
    * Binds the header and the registration block: the register and unregister buttons with their
    * status labels, the image pager, date and time, header colours and the star. It reads session
    * and inAgendaView; it sets isRegistrationRequired, containerLayout, registerButton and
    * unregisterButton; and it adds image urls to the caller's list. onLoadFinished calls it again
    * with a new list after the whole-agenda load.
    */
   private void bindSessionDetails(List<String> uris) {
      final RegistrationHelper registrationHelper = new RegistrationHelper(getActivity(), rootView, RegistrationHelper.RegistrationType.session, sessionId, session.get("eventid"));
      // The registration block below shows when this is true and either the helper reports
      // registration open or the screen is the agenda view.
      isRegistrationRequired = session.getOrDefault("registrationrequired", "").equals("1") && AgendaManager.getInstance()
              .isRegistrationEnabled();
      //else if agenda view
      if ((registrationHelper.isRegistrationOpen() && isRegistrationRequired) || (inAgendaView && isRegistrationRequired)) {
         final Context context = getContext();

         final RelativeLayout registrationContainer;
         if (inAgendaView) {
            registrationContainer = rootView.findViewById(R.id.session_registration_container);
            // Each layout holds both containers; the one for the other style is hidden.
            rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
         } else {
            registrationContainer = rootView.findViewById(R.id.session_registration_container_prev);
            rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
         }

         registrationContainer.setVisibility(View.VISIBLE);

         containerLayout = rootView.findViewById(R.id.tag_container);
         // if registration
         final Button buttonRegister;
         if (inAgendaView) {
            buttonRegister = rootView.findViewById(R.id.session_register_button);
         } else {
            buttonRegister = rootView.findViewById(R.id.session_register_button_prev);
         }

         final Button buttonUnregister;
         if (inAgendaView) {
            buttonUnregister = rootView.findViewById(R.id.session_unregister_button);
         } else {
            buttonUnregister = rootView.findViewById(R.id.session_unregister_button_prev);
         }

         registerButton = buttonRegister;
         unregisterButton = buttonUnregister;

         if (inAgendaView) {
            registrationContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            containerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
         }

         fontColor = StringResources.getColor("titleFontColor");
         backgroundColor = StringResources.getColor("titleBackgroundColor");

         if (inAgendaView) {
            GradientDrawable registerBackground = ((GradientDrawable) buttonRegister.getBackground());
            GradientDrawable unregisterBackground = ((GradientDrawable) buttonUnregister.getBackground());
            buttonRegister.setTextColor(StringResources.getColor("textcolorButtons"));
            registerBackground.setColor(StringResources.getColor("buttonBackgroundColor"));
            buttonUnregister.setTextColor(StringResources.getColor("textcolorButtons"));
            unregisterBackground.setColor(StringResources.getColor("buttonBackgroundColor"));

            //bold
            buttonRegister.setTypeface(null, Typeface.BOLD);
            buttonUnregister.setTypeface(null, Typeface.BOLD);
         } else {
            buttonRegister.setTextColor(backgroundColor);
            buttonUnregister.setTextColor(backgroundColor);
            buttonRegister.setBackgroundColor(fontColor);
            buttonUnregister.setBackgroundColor(fontColor);
         }

         // In the default layout, any persprog row for this session counts as registered.
         boolean sessionRegistrationExists = Database.count("persprog", "sessionid", sessionId) > 0;

         boolean isSessionClosed = session.getOrDefault("isclosed", "").equals("1");

         boolean isSessionFull = session.getOrDefault("isfull", "").equals("1");

         buttonRegister.setText(StringResources.getString("session_action_register"));
         buttonUnregister.setText(StringResources.getString("session_action_unregister"));

         buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // In agenda view, registering means adding to the agenda, so both buttons go
               // through handleSessionAction instead of RegistrationHelper.
               if (inAgendaView) {
                  handleSessionAction();
                  return;
               }
               // RegistrationHelper reports back through restartHandler or errorHandler, and both
               // lead to a reload of the screen.
               if (NetworkUtils.isOnline(getContext())) {
                  progressDialog.show();
                  registrationHelper.register(buttonRegister, restartHandler, errorHandler, progressDialog);
               } else {
                  Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG)
                          .show();
               }
            }
         });

         buttonUnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (inAgendaView) {
                  handleSessionAction();
                  return;
               }
               if (NetworkUtils.isOnline(getContext())) {
                  progressDialog.show();
                  registrationHelper.unregister(buttonUnregister, restartHandler, errorHandler, progressDialog);
               } else {
                  Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG)
                          .show();
               }
            }
         });

         // Agenda view replaces the star and the action bar with the buttons, and shows state from
         // isInMyAgenda. In the agenda, the registered layout shows. Otherwise a full or closed
         // session gets no register button, and an open one shows the registration-required label.
         if (inAgendaView) {
            starView.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
            if (isSessionFull) {
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_full"), fullColor, fullColor, true));
            }
            if (isInMyAgenda) {
               showRegistered(buttonRegister, buttonUnregister, containerLayout, isSessionFull);
            } else {
               if (isSessionFull && isSessionClosed) {
                  buttonUnregister.setVisibility(View.GONE);
                  buttonRegister.setVisibility(View.GONE);
               }
               if (isSessionFull || isSessionClosed) {
                  if (isSessionFull) {
                     if (isInMyAgenda) {
                        buttonUnregister.setVisibility(View.VISIBLE);
                     } else {
                        buttonUnregister.setVisibility(View.GONE);
                     }
                  }

                  buttonRegister.setVisibility(View.GONE);
               } else {
                  showRegistrationRequired(buttonRegister, buttonUnregister, containerLayout);
               }
            }
            // While the agenda manager is syncing, both buttons and all labels are hidden.
            if (AgendaManager.getInstance().isSyncing()) {

               buttonUnregister.setVisibility(View.GONE);
               buttonRegister.setVisibility(View.GONE);
               containerLayout.setVisibility(View.GONE);
            }
         } else {
            //event session tag functionality
            if (isSessionFull) {
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_full"), fontColor, backgroundColor));
            }

            if (isSessionClosed) {
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_closed"), fontColor, backgroundColor));
            }

            // Default layout: Full and Closed labels stack. A registration shows Registered with
            // unregister; a session that is neither full nor closed shows Registration required
            // with register; otherwise no button is shown.
            if (sessionRegistrationExists) {
               buttonRegister.setVisibility(View.GONE);
               buttonUnregister.setVisibility(View.VISIBLE);
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_registered"), fontColor, backgroundColor));
            } else if (!isSessionFull && !isSessionClosed) {
               buttonRegister.setVisibility(View.VISIBLE);
               buttonUnregister.setVisibility(View.GONE);
               containerLayout.addView(new LabelView(context, StringResources.getString("session_label_registrationrequired"), fontColor, backgroundColor));
            } else {
               buttonRegister.setVisibility(View.GONE);
               buttonUnregister.setVisibility(View.GONE);
            }
         }
      } else {
         rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
         rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
      }

      ViewPager pager = rootView.findViewById(R.id.viewerpager);

      // Only the default layout uses the pager: the main image first, then extra session images
      // from metavalues, in that order.
      if (session.has("imageurl") && !inAgendaView) {

         uris.add(session.get("imageurl"));

         //extra images
         List<PostData> metavalues = Database.query("SELECT value FROM metavalues " + "WHERE type == 'image' AND " + " parentType == 'session' AND parentId == '" + String.valueOf(sessionId).replace("'", "''") + "'");

         for (PostData mdv : metavalues) {
            uris.add(mdv.get("value"));
         }

         if (!inAgendaView) {
            pager.setAdapter(new ImagePagerAdapter(getActivity(), uris, (LinearLayout) rootView.findViewById(R.id.pager),
                    ImageView.ScaleType.FIT_CENTER));
         }
      }

      // With no images, or in agenda view, the pager is hidden.
      if (uris.size() == 0 || inAgendaView) {
         pager.setVisibility(View.GONE);
      }

      // A date of all zeros, the stored default, is left unset.
      if (session.has("date") && !session.getOrDefault("date", "00/00/0000").equals("00/00/0000")) {

         Date date;

         try {
            // The stored date is day/month/year. An unparsable value shows today's date instead of
            // failing.
            date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.get("date"));
         } catch (ParseException e) {
            date = new Date();
            e.printStackTrace();
         }

         ViewUtils2.setText(R.id.date, DateUtils.formatDate(getActivity(), date),
                 rootView);
      }

      // A sentinel start or end timestamp, or the zero date, hides both the date and the time.
      if (session.getOrDefault("startdate", "").equals("1970-01-01 01:00:00")
              || session.getOrDefault("enddate", "").equals("1970-01-01 01:00:00")
              || session.getOrDefault("date", "00/00/0000").equals("00/00/0000")) {
         ViewUtils2.hide(R.id.time, rootView);
         ViewUtils2.hide(R.id.date, rootView);
      } else {
         // The text reads start - end, followed by the event's time-zone label.
         String startTime = session.getOrDefault("starttime", "").replace("h", ":");

         String endTime = session.getOrDefault("endtime", "").replace("h", ":");

         ViewUtils2.setText(R.id.time,
                 DateUtils.formatTime(getActivity(), startTime, "HH:mm")
                         + " - " +
                         DateUtils.formatTime(getActivity(), endTime, "HH:mm") + " " + TimeZoneHelper.getZoneLabel(EventSession.getInstance()
                         .getTimeZone()), rootView);
      }

      LinearLayout header = rootView.findViewById(R.id.header);
      // The tag container and the layout's register buttons, which a capacity answer updates for every session.
      containerLayout = rootView.findViewById(R.id.tag_container);
      registerButton = rootView.findViewById(inAgendaView ? R.id.session_register_button : R.id.session_register_button_prev);
      unregisterButton = rootView.findViewById(inAgendaView ? R.id.session_unregister_button : R.id.session_unregister_button_prev);
      // Agenda header: white background, centred 18 sp name, and date and time meeting in the
      // middle with 16 px gaps. The star follows isInMyAgenda and taps go to onClick.
      if (inAgendaView) {
         final TextView name = rootView.findViewById(R.id.name);
         name.setTextColor(StringResources.getColor("textcolor"));
         TextView date = rootView.findViewById(R.id.date);
         date.setTextColor(StringResources.getColor("textcolor"));
         TextView time = rootView.findViewById(R.id.time);
         time.setTextColor(StringResources.getColor("textcolor"));
         header.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
         name.setTextSize(18);
         name.setGravity(Gravity.CENTER);
         date.setPadding(0, 0, 16, 0);
         time.setPadding(16, 0, 0, 0);
         date.setGravity(Gravity.END);
         time.setGravity(Gravity.START);
         date.setTextSize(13);
         time.setTextSize(13);

         if (isInMyAgenda) {
            starView.setImageDrawable(ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_star_filled,
                    StringResources.getColor("actionImageOverlayColor")));
            starView.setContentDescription(StringResources.getString("general_label_remove_agenda"));
         } else {
            starView.setImageDrawable(ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_star_empty,
                    Color.parseColor("#d1d1d1")));
            starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
         }
         starView.setOnClickListener(this);
      } else {
         ((TextView) rootView.findViewById(R.id.name)).setTextColor(StringResources.getColor("titleFontColor"));
         ((TextView) rootView.findViewById(R.id.date)).setTextColor(StringResources.getColor("titleFontColor"));
         ((TextView) rootView.findViewById(R.id.time)).setTextColor(StringResources.getColor("titleFontColor"));
         header.setBackgroundColor(StringResources.getColor("titleBackgroundColor"));
      }
   }

    /**
     * Sets the chat row's unread badge; null and negative counts leave it unchanged, and 0 hides it.
     */
    public void selectItem(Integer count) {
        if (count != null && count > -1) {
            controller.getPollState().setBadgeCount(count);
        }
    }

    /**
     * Reloads the polls and hands them to the adapter. It does nothing before setupPollList has
     * run.
     */
    public void refreshPolls() {
        if (adapter != null) {
            polls = loadPolls();
            adapter.setPolls(polls);
        }
    }

    /**
     * Handles three result codes. 415 passes a link to this session up to the host activity and
     * finishes it. RESULT_OK with KEY_TYPE "2" reloads the rating cell. 6989 from a nested session
     * detail passes the agenda refresh on upward. Unless a branch returns early, the result then
     * reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (415 == resultCode) {
            // Hand a link back to this session to the calling activity
            if (data == null) {
                data = new Intent();
                data.putExtra("eventid", session.get("eventid"));
                // For attendeeId "12" and sessionId "34" the link is /launcherId:12/detailId:34.
                // It is only built when the result came back without data.
                data.putExtra("linktomodule", "/launcherId:" + attendeeId
                        + "/detailId:" + sessionId);

                getActivity().setResult(415, data);
                getActivity().finish();
            }
        } else if (Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }
            String value = data.getStringExtra("KEY_TYPE");
            if (StringUtils.isEmpty(value) || !"2".equals(value)) {
                return;
            }

            showRatingIfAllowed(sessionId);
        } else if (6989 == resultCode) {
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
        // Either poll module is enough to turn the polls on.
        pollsEnabled = FeatureUtils.isModuleEnabled("105") || FeatureUtils.isModuleEnabled("110");
        final Bundle arguments = getArguments();
        // getArguments must not be null. Each flag keeps its default when its key is absent.
        if (arguments.containsKey("isFromAgenda")) {
            inAgendaView = arguments.getBoolean("isFromAgenda");
        }

        if (arguments.containsKey("isFromAgendaMeeting")) {
            isFromAgendaMeeting = arguments.getBoolean("isFromAgendaMeeting");
        }

        if (arguments.containsKey("isModuleAgenda")) {
            isModuleAgenda = arguments.getBoolean("isModuleAgenda");
        }

        // Any value other than "1" or "0" leaves isInMyAgenda at its default, false.
        if (arguments.containsKey("myagenda")) {
            final String myagenda = getArguments().getString("myagenda");
            if (myagenda != null) {
                if (myagenda.equalsIgnoreCase("1")) {
                    isInMyAgenda = true;
                } else if (myagenda.equalsIgnoreCase("0")) {
                    isInMyAgenda = false;
                }
            }
        }

        if (arguments.containsKey("isChildAgenda")) {
            getArguments().getBoolean("isChildAgenda");
        }

        setHasOptionsMenu(true);
        // Paired with the unregister call in onDestroy.
        ReceiverUtils.registerReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", unreadReceiver);
    }

    /**
     * Re-reads the session before deciding on the share item. In agenda view the narrowed query
     * also refreshes isInMyAgenda; the default view reads the plain row. Share appears for
     * sessions that are not meetings when the event has module 10 or 107.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (inAgendaView) {
            if (!StringUtils.isEmpty(sessionId)) {

                if (!StringUtils.isEmpty(sessionQuery)) {
                    List<PostData> result = Database.query(sessionQuery);
                    if (result.size() > 0) {
                        session = result.get(0);
                        if (session.get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                isInMyAgenda = false;
                            } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                isInMyAgenda = true;
                            }
                        }
                    }
                }
            }
        } else {
            session = Database.findFirst("sessions", "id", sessionId);
        }


        if ((ModuleUtils.hasModule(session.get("eventid"), "10") || ModuleUtils.hasModule(session.get("eventid"), "107"))
                && session.getOrDefault("meeting", "0").equals("0")) {
            MenuItem item = menu.add(0, Options.SHARE, 0, StringResources.getString("session_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            Drawable drawable = ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_share,
                    StringResources.getColor("navigationColor"));

            item.setIcon(drawable);
        }
    }

    /**
     * Builds the content only once per rootView. When rootView is still set from an earlier call,
     * it is detached from its old parent and wrapped in a new ScrollView. Otherwise it loads the
     * session, inflates the agenda or default layout, binds the header through bindSessionDetails,
     * and appends the action rows in order. A session id with no row in the database gives an
     * empty View, and onViewCreated then closes the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            sessionId = getArguments().getString("id");
            if (session == null) {
                session = Database.findFirst("sessions", "id", sessionId);
                // Meetings always use the default layout, whatever the arguments said.
                if (session.getOrDefault("meeting", "0").equals("1")) {
                    inAgendaView=false;
                }
            }

            // A ViewModel scoped to this fragment, so the badge count survives configuration
            // changes.
            controller = ViewModelProviders.of(this).get(SessionController.class);

            if (inAgendaView) {
                rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);
                starView = rootView.findViewById(R.id.iv_agenda);
                starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                actionLayout = rootView.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView.findViewById(R.id.pb_loading);
                // The id 100034 passed below is handled in onLoadFinished, which re-reads this
                // session and binds the details again.
                if (AccountState.isSignedIn()) {
                    if (!isModuleAgenda) {
                        // Agenda data is loaded only for a signed-in user, and only when the
                        // screen was not opened with isModuleAgenda.
                        loadAgenda(true, 100034);
                    }
                }

            } else {
                rootView = inflater.inflate(R.layout.sessiondetailrealty, null, false);
            }
            detailView = rootView;
            //Determine sessionQuery
            sessionQuery = AgendaTimeUtils.getSessionQuery();
            // The shared agenda query selects top-level sessions. Swapping that filter for the
            // session id narrows it to this one row, for example sessions.id='42'.
            if (sessionQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                sessionQuery = sessionQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + quoted(sessionId));
            }
            if (inAgendaView) {
                //get session
                if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(sessionQuery)) {
                    final List<PostData> sessions = Database.query(sessionQuery);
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
                //Hide star if agenda has been turned-off
                if (AgendaManager.getInstance().isAgendaDisabled()) {
                    // With the agenda turned off, the star and the action bar are hidden.
                    starView.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.GONE);
                }
            } else {
                //get session
                session = Database.findFirst("sessions", "id", sessionId);
            }
            if (inAgendaView) {
                attendeeId = FeatureUtils.getModuleValue("107", EventSession.getInstance().getEventId());
                if (isInMyAgenda) {
                    Drawable drawable = ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, StringResources.getColor("actionImageOverlayColor"));
                    starView.setImageDrawable(drawable);
                    starView.setContentDescription(StringResources.getString("general_label_remove_agenda"));
                } else {
                    Drawable drawable = ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1"));
                    starView.setImageDrawable(drawable);
                    starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                }
            } else {
                attendeeId = FeatureUtils.getModuleValue(FeatureUtils.defaultModuleType, session.get("eventid"));
            }

            // Tracking
            FragmentUtils.setTracking(this, FragmentUtils.trackingInfo("10", "detail", sessionId));

            // Restore instance state
            if (savedInstanceState != null && sessionId == null) {
                // When the arguments lacked an id, the saved id loads the session in the same way
                // as above.
                sessionId = savedInstanceState.getString("id");
                if (inAgendaView) {
                    if (!StringUtils.isEmpty(sessionId)) {
                        //Determine sessionQuery
                        sessionQuery = AgendaTimeUtils.getSessionQuery();
                        if (sessionQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                            sessionQuery = sessionQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + quoted(sessionId));
                        }
                        final List<PostData> sessions = Database.query(sessionQuery);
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
                    session = Database.findFirst("sessions", "id", sessionId);
                }
            }

            // No matching row: the miss is logged and an empty view is returned, which
            // onViewCreated then closes.
            if (!session.has("id")) {
                Logger.error("Session", "Session not found : " + sessionId);
                return new View(getContext());
            }
            // Same role rule as addQuestionAction: a null reg_roles means the default role,
            // otherwise the first comma-separated entry is used.
            String role = Database.findFirst("registrant", "id", CurrentUser.getUser(getActivity()).get("id")).get("reg_roles");
            this.registrantRoles = role;
            if (role == null) {
                this.registrantRoles = Constants.DEFAULT_ROLE;
            } else {
                String[] roleList = role.split(",");
                if (roleList != null) {
                    this.registrantRoles = roleList[0];
                }
            }

            ViewUtils2.setText(R.id.name, session.getOrDefault("name", ""), rootView);

            // Registration stuff
            final RegistrationHelper helper = new RegistrationHelper(getActivity(), rootView, RegistrationHelper.RegistrationType.session, sessionId, session.get("eventid"));

            // Bind data
            final List<String> imageUrls = new ArrayList<String>();
            // Runs before the action rows, so the header, registration block and image urls are
            // ready first. In agenda view, imageUrls is reused for the gallery action.
            bindSessionDetails(imageUrls);

            // Parameters for adding the views to the linear layout
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);


            // Description
            if (session.has("description")) {
                ((LinearLayout) rootView.findViewById(R.id.container)).addView(new ExpandableHtmlDescriptionView(getContext(), session.get("description")));
            }

            // Ratings & Reviews
            if (ModuleUtils.hasModule(EventSession.getInstance().getEventId(), "106") && session.getOrDefault("meeting", "0").equals("0")) {
                // Rating settings are kept in fields so showRatingIfAllowed can check them later.
                PostData ratingSettings = Database.findFirst("ratingsnreviewssettings", "eventid", EventSession.getInstance().getEventId());
                ratingAllowed = ratingSettings.getOrDefault("allowsessionratings", "0");
                String anonymousAllowed = ratingSettings.getOrDefault("anonymous", "0");
                reviewAllowed = ratingSettings.getOrDefault("allowsessionreviews", "0");
                boolean allowRating = session.has("allowSessionRating") && session.get("allowSessionRating").equals("1");
                boolean allowReview = session.has("allowsessionreview") && session.get("allowsessionreview").equals("1");

                // At most one cell is added, and the rating cell takes precedence over the review
                // cell. Either needs a signed-in user unless the event allows anonymous input.
                // runTask then fills the cell through bindRatingView once the load returns.
                if (allowRating && ratingAllowed.equals("1")
                        && (CurrentUser.isLoggedIn(getContext()) || anonymousAllowed.equals("1"))) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewUtils2.addToContainer(rootView, view);
                    ViewUtils2.styleViewGroup((ViewGroup) view);
                    runTask("1", sessionId);
                    ratingCellType = "1";
                } else if (allowReview && reviewAllowed.equals("1")
                        && (CurrentUser.isLoggedIn(getContext()) || anonymousAllowed.equals("1"))) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                    ViewUtils2.addToContainer(rootView, view);
                    ViewUtils2.styleViewGroup((ViewGroup) view);
                    runTask("2", sessionId);
                    ratingCellType = "2";
                }
            }

            if (pollsEnabled) {
                setupPollList();
            }

            // Speakers
            final List<PostData> speakers = Database.query("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + quoted(sessionId) + " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE");
            // Speaker names are joined as "First Last, First Last". With one speaker the row opens
            // that speaker; with several it opens the session's speaker list, titled by the module
            // 40 launcher.
            if (speakers.size() > 0) {

                String speakersString = "";
                for (int x = 0, l = speakers.size(); x < l; x++) {

                    speakersString += StringUtils.fullName(speakers.get(x).get("firstname"), speakers.get(x).get("name"));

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
                            // The join returns speaker_session columns too, so speakerid holds the
                            // id of the speaker.
                            intent.putExtra("id", speakers.get(0).get("speakerid"));

                            if (inAgendaView) {
                                intent.putExtra("isFromAgenda", true);
                            }
                            Navigator.open(getActivity(), intent, Navigator.speakerDetail, StringResources.getString("speaker_title_detail"));
                        } else {
                            String title = Database.getRowWithArgs("launchers", "moduletypeid =? AND eventid =?", new String[]{"40", EventSession.getInstance().getEventId()}).get("title");
                            Intent intent = new Intent();
                            intent.putExtra("sessionid", sessionId);
                            intent.putExtra("eventid", session.get("eventid"));
                            if (inAgendaView) {
                                intent.putExtra("isFromAgenda", true);
                            }
                            Navigator.open(getActivity(), intent, Navigator.speakerList, title);
                        }
                        Analytics.instance.trackAction("speakersfromsession", "session", sessionId);
                    }
                };

                LinearLayout speakersView;
                if (inAgendaView) {
                    speakersView = ViewUtils2.addAgendaAction(rootView, finalSpeakerString, speakersListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_speaker_agenda_detail, StringResources.getColor("actionImageOverlayColor")));
                } else {
                    speakersView = ViewUtils2.addAction(rootView, finalSpeakerString, speakersListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_contact, StringResources.getColor("actionImageOverlayColor")));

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
                        Navigator.open(getActivity(), intent, Navigator.webView, session.get("name"));

                        Analytics.instance.trackActionWithUrl("website", "session", sessionId, session.get("url"));
                    }
                };
                LinearLayout urlView;
                if (inAgendaView) {
                    urlView = ViewUtils2.addAgendaAction(rootView, StringResources.getString("session_action_website"), websiteListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_website, StringResources.getColor("actionImageOverlayColor")));
                } else {
                    urlView = ViewUtils2.addAction(rootView, StringResources.getString("session_action_website"), websiteListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_website, StringResources.getColor("actionImageOverlayColor")));
                }
                urlView.setBackgroundDrawable(ViewUtils2.cellBackground());
                urlView.setLayoutParams(params);
            }

            // Check if session has a location
            String menuLocation = session.get(
                    session.getOrDefault("meeting", "0").equals("1") ? "location" : "locationname");
            // The location row shows the meeting's location or the session's locationname. In the
            // default layout, location is used when locationname is missing.
            if (menuLocation == null && !inAgendaView) {
                menuLocation = session.get("location");
            }

            if (menuLocation != null) {
                final String finalMenuLocation = menuLocation;
                // The row is only tappable when the session has a non-zero xpos; otherwise its
                // listener is null. A non-numeric xpos throws here.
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
                                Navigator.open(getActivity(), intent, Navigator.FLOORPLAN, finalMenuLocation);

                                Analytics.instance.trackAction("showonfloorplan", "session", sessionId);
                            }
                        } : null;
                LinearLayout locationView;
                if (inAgendaView) {
                    locationView = ViewUtils2.addAgendaAction(rootView, finalMenuLocation, floorplanListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_floorplan, StringResources.getColor("actionImageOverlayColor")));
                } else {
                    locationView = ViewUtils2.addAction(rootView, finalMenuLocation, floorplanListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_floorplan, StringResources.getColor("actionImageOverlayColor")));

                }
                locationView.setBackgroundDrawable(ViewUtils2.cellBackground());
                locationView.setContentDescription(StringResources.getString("meetingrequest_label_location") + " " + finalMenuLocation);
            }

            ViewUtils2.initView(R.id.confbag, rootView);
            View.OnClickListener notesListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When the login setting is loginenabled or private, notes need a signed-in
                    // user.
                    if (Boolean.valueOf(CurrentUser.getLoginSetting(getActivity()).equals("loginenabled") || CurrentUser.getLoginSetting(getActivity()).equals("private")) && !CurrentUser.isLoggedIn(getActivity())) {
                        showLoginPrompt();
                    } else {
                        final Intent intent = new Intent();
                        intent.putExtra("type", "sessions");
                        intent.putExtra("typeid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("displayTitle", session.get("name"));
                        Navigator.open(getActivity(), intent, Navigator.NOTES, session.getOrDefault("name", ""));
                        Analytics.instance.trackAction("notes", "session", sessionId);
                    }

                }
            };

            // The notes row needs module 107 in agenda view and module 10 otherwise. Its title
            // comes from module 35.
            if (inAgendaView) {
                if (FeatureUtils.isModuleEnabled("107")) {
                    View noteView;
                    noteView = ViewUtils2.addAgendaAction(rootView, FeatureUtils.getModuleTitle("35", session.get("eventid")), notesListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_notes_agenda, StringResources.getColor("actionImageOverlayColor")));
                    noteView.setBackgroundDrawable(ViewUtils2.cellBackground());
                }
            } else {
                if (FeatureUtils.isModuleEnabled("10")) {
                    View noteView;

                    noteView = ViewUtils2.addAction(rootView, FeatureUtils.getModuleTitle("35", session.get("eventid")), notesListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_notes_agenda, StringResources.getColor("actionImageOverlayColor")));
                    noteView.setBackgroundDrawable(ViewUtils2.cellBackground());
                }
            }

            // The confbag helper binds its own row, in agenda or default style, using attendeeId.
            if (session.getOrDefault("allowAddToConfbag", "0").equals("1")) {
                this.confbagHelper = new ConfigStore(this, rootView, ConfigStore.ItemType.session, session.get("id"), session.get("eventid"), null);
                if (inAgendaView) {
                    confbagHelper.bindForAgenda(attendeeId);
                } else {
                    confbagHelper.bind(attendeeId);
                }

            }

            // A zero maximumcapacity hides the capacity display in the default layout. The value
            // must be numeric.
            if (Integer.parseInt(session.getOrDefault("maximumcapacity", "0")) == 0 && !inAgendaView) {
                helper.hideCapacity();
            }

            if (isChatEnabled()) {

                if (session.getOrDefault("enablesessionchat", "0").equals("1") && session.getOrDefault("meeting", "0").equals("0")) {
                    // Tapping does nothing until a conversation id is known. Opening the chat
                    // resets the badge to 0.
                    final Cell sessionChat = ViewUtils2.addCell(rootView, "Session Chat", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent();
                            if (!TextUtils.isEmpty(conversationId)) {
                                intent.putExtra("id", conversationId);
                                intent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                                selectItem(0);
                                Navigator.open(getActivity(), intent, Navigator.chat, session.get("name"));
                            }
                        }
                    }, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_chat_contact_detail, StringResources.getColor("actionImageOverlayColor")), null);
                    if (session.has("sessionChatConversationId")) {
                        conversationId = session.getOrDefault("sessionChatConversationId", null);
                    }
                    if (session.has("pubnubchannelid")) {
                        pubnubChannelId = session.getOrDefault("pubnubchannelid", null);
                    }

                    // The badge starts from the stored conversation's unread count, then follows
                    // the controller's count while the view lives.
                    if (!TextUtils.isEmpty(conversationId)) {
                        getOrCreateConversation();

                        if (conversation != null && conversation.has("unreadcount")) {
                            selectItem(Integer.parseInt(conversation.getOrDefault("unreadcount", "0")));
                            bindBadgeCount(sessionChat);
                        }
                    }
                    if (!TextUtils.isEmpty(pubnubChannelId)) {
                        ChannelSubscriber.subscribe(getActivity(), pubnubChannelId);
                    }
                    sessionChat.setBackgroundDrawable(ViewUtils2.cellBackground());
                }
            }
            if (session.getOrDefault("meeting", "0").equals("0")) {
                // count and findFirst complete the where fragment with the module type value, here
                // 61. The action also needs allowQandA at "1".
                if (Database.count("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "61") > 0) {
                    if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {
                        final PostData menuitem = Database.findFirst("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "61");
                        View.OnClickListener questionListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Native launchers open in the app with a query for this session's
                                // speaker names. Others open the launcher's mobile url with this
                                // session appended as the speaker data source.
                                if (menuitem.getOrDefault("displaytype", "").equals("native")) {
                                    String query = String.format("SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s", quoted(sessionId));
                                    Intent intent = new Intent();
                                    intent.putExtra("launcherid", menuitem.get("id"));
                                    intent.putExtra("query", query);
                                    Navigator.open(getActivity(), intent, Navigator.launcher, menuitem.get("title"));
                                } else {
                                    String url = menuitem.getOrDefault("mobileurl", "") + "&datasource=speaker&datasourceparent=session&datasourceparentid=" + sessionId;
                                    IntentUtils.openUrl(SessionDetailFragment.this, url);
                                }
                            }
                        };
                        View questionView;
                        if (inAgendaView) {
                            questionView = ViewUtils2.addAgendaAction(rootView, menuitem.getOrDefault("title", ""), questionListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_question, StringResources.getColor("actionImageOverlayColor")));
                        } else {
                            questionView = ViewUtils2.addAction(rootView, menuitem.getOrDefault("title", ""), questionListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_question, StringResources.getColor("actionImageOverlayColor")));
                        }

                        questionView.setBackgroundDrawable(ViewUtils2.cellBackground());
                    }
                }
            }
            if (session.getOrDefault("meeting", "0").equals("0")) {
                // Module 102 questions are added by addQuestionAction, which checks allowQandA
                // itself.
                if (Database.count("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "102") > 0) {
                    addQuestionAction(inAgendaView);
                }
            }

            if (session.getOrDefault("meeting", "0").equals("0")) {
                if (Database.count("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "60") > 0) {
                    if (session.has("allowSessionRating") && session.get("allowSessionRating").equals("1")) {
                        final PostData menuitem = Database.findFirst("launchers", "eventid == '" + session.get("eventid") + "' AND moduletypeid", "60");
                        View.OnClickListener ratingListener =
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Native launchers get a query for the session's name. Web
                                        // launchers get the mobile url with rateobject=session and
                                        // the session id.
                                        if (menuitem.getOrDefault("displaytype", "").equals("native")) {
                                            String query = String.format("SELECT name FROM sessions WHERE id == %1$s", quoted(sessionId));
                                            Intent intent = new Intent();
                                            intent.putExtra("launcherid", menuitem.get("id"));
                                            intent.putExtra("query", query);
                                            Navigator.open(getActivity(), intent, Navigator.launcher, menuitem.get("title"));
                                        } else {
                                            String caller = "app";
                                            Database.setCaller(caller);
                                            String url = menuitem.getOrDefault("mobileurl", "") + "&rateobject=session&rateobjectid=" + sessionId;
                                            IntentUtils.openUrl(SessionDetailFragment.this, url);
                                        }
                                        Analytics.instance.trackAction("sessionrating", "session", session.get("id"));
                                    }
                                };
                        View ratingView;
                        if (inAgendaView) {
                            ratingView = ViewUtils2.addAgendaAction(rootView, menuitem.getOrDefault("title", ""), ratingListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_rating, StringResources.getColor("actionImageOverlayColor")));
                        } else {
                            ratingView = ViewUtils2.addAction(rootView, menuitem.getOrDefault("title", ""), ratingListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_rating, StringResources.getColor("actionImageOverlayColor")));

                        }

                        ratingView.setBackgroundDrawable(ViewUtils2.cellBackground());
                    }
                }
            }
            // The calendar row exists only when the app resource allows it. Its title doubles as
            // state: the add text means the next tap exports the session, the remove text means it
            // deletes the exported event.
            if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {
                final String calendarLocation = menuLocation;
                final View.OnClickListener calendarListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Kept so the permission result can finish the action on the same row.
                        calendarCell = (Cell) v;
                        String invitees = "";
                        // Meeting exports list each invitee on a line of their own as the event's
                        // invitees text.
                        if (session.getOrDefault("meeting", "0").equals("1")) {
                            List<PostData> listAttendees = loadAttendees(sessionId);

                            for (PostData attendee : listAttendees) {
                                invitees = invitees + attendee.get("firstname") + " " + attendee.get("name") + "\n";
                            }
                        }

                        // Both calendar write and coarse location must be granted. Otherwise both
                        // are requested under code 82, and onRequestPermissionsResult repeats the
                        // action.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // permission is granted, you can perform your operation here
                            if (calendarCell.title.getText().toString().equalsIgnoreCase(StringResources.getString("session_action_add_to_calendar"))) {
                                long eventId = IntentUtils.addCalendarEvent(getActivity(),
                                        session.get("startdate"),
                                        session.get("enddate"),
                                        session.getOrDefault("name", ""),
                                        invitees,
                                        calendarLocation,
                                        false);
                                //AddCalendarEntryToLocalDb
                                if (eventId > 0) {
                                    // Only a positive event id counts as exported. It is saved on
                                    // the session so that the remove action and later screen
                                    // builds can find it.
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("exported_calendar_id", String.valueOf(eventId));
                                    Database.update("sessions", contentValues, "id = " + quoted(sessionId));
                                    calendarCell.title.setText(StringResources.getString("session_action_remove_from_calendar"));
                                }


                            } else if (calendarCell.title.getText().toString().equalsIgnoreCase(StringResources.getString("session_action_remove_from_calendar"))) {
                                // The stored id names the calendar event to delete. Once a row is
                                // deleted, the stored id is reset to "0", which isEnabledValue
                                // reads as not exported.
                                long calID = Long.parseLong(getExportedCalendarId());
                                Uri uri;
                                ContentResolver contentResolver = getActivity().getContentResolver();
                                uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calID);
                                int rowsDeleted = contentResolver.delete(uri, null, null);
                                if (rowsDeleted > 0) {
                                    calendarCell.title.setText(StringResources.getString("session_action_add_to_calendar"));
                                    try {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("exported_calendar_id", "0");
                                        Database.update("sessions", contentValues, "id = " + quoted(sessionId));
                                    } catch (Exception ex) {
                                        Logger.error("REMOVE CALENDAR EVENT ID LOCALLY", "Error while updating db For calendar event " + ex.getMessage());
                                    }
                                }
                            }
                        } else {
                            // permission is not granted, request for permission
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_COARSE_LOCATION}, 82);
                        }
                    }
                };

                // Agenda view picks the first title from the stored export id: "57" shows remove,
                // while "0" or "" shows add. The default layout always starts with add.
                if (inAgendaView) {
                    final String exportedCalendarId = getExportedCalendarId();

                    if (isEnabledValue(exportedCalendarId)) {
                        View calendarView;
                        calendarView = ViewUtils2.addAgendaAction(rootView, StringResources.getString("session_action_remove_from_calendar"), calendarListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_agenda, StringResources.getColor("actionImageOverlayColor")));
                        calendarView.setBackgroundDrawable(ViewUtils2.cellBackground());
                    } else {
                        View calendarView;
                        calendarView = ViewUtils2.addAgendaAction(rootView, StringResources.getString("session_action_add_to_calendar"), calendarListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_agenda, StringResources.getColor("actionImageOverlayColor")));
                        calendarView.setBackgroundDrawable(ViewUtils2.cellBackground());
                    }
                } else {
                    View calendarView;
                    calendarView = ViewUtils2.addAction(rootView, StringResources.getString("session_action_add_to_calendar"), calendarListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_agenda, StringResources.getColor("actionImageOverlayColor")));
                    calendarView.setBackgroundDrawable(ViewUtils2.cellBackground());
                }
            }
            // Documents
            final List<PostData> documents = Database.getRows("confbag", "itemtable == 'session' AND tableid", sessionId);
            // One row per confbag document attached to this session, labelled with the file name
            // taken from its link.
            for (final PostData document : documents) {
                String filename = FileUtils.getFileName(document.get("documentlink"));

                View.OnClickListener documentListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.instance.trackAction("opendocument", "session", sessionId);
                        // When a storage permission is needed, the link is queued as a pending
                        // request with code 80 and handled in onRequestPermissionsResult.
                        if (PermissionUtils.needsPermission(getActivity())) {
                            pendingRequests.add(new BaseFragment.PendingRequest(80, document.get("documentlink")));
                            PermissionUtils.requestPermission(getActivity(), 80);
                        } else {
                            IntentUtils.openDocument(getActivity(), document.get("documentlink"));
                        }
                    }
                };

                LinearLayout documentView;
                if (inAgendaView) {
                    documentView = ViewUtils2.addAgendaAction(rootView, filename, documentListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_attachment, StringResources.getColor("actionImageOverlayColor")));
                } else {
                    documentView = ViewUtils2.addAction(rootView, filename, documentListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_attachment, StringResources.getColor("actionImageOverlayColor")));
                }

                documentView.setBackgroundDrawable(ViewUtils2.cellBackground());
                documentView.setContentDescription(StringResources.getString("general_label_document") + " " + filename);
            }

            // Linked items are skipped when the screen was opened from an agenda meeting.
            if (!isFromAgendaMeeting) {
                ViewGroup actionContainer = rootView.findViewById(R.id.container);
                LinkedItemsView.attach(actionContainer, session.get("eventid"), sessionId, getActivity(), inAgendaView, false, inAgendaView);
            }
            ViewUtils2.addBanners(this, "session", sessionId, rootView, inAgendaView);

            // Custom form
            FormViews.addForm(SessionDetailFragment.this, rootView, "session", session.get("id"));

            // Linked forms are those whose link starts at this session, at its session group, or
            // at any of its tracks. Only active, undeleted forms join. Grouping by destination
            // lists each form once, even when several links reach it.
            StringBuilder stringQuery = new StringBuilder();
            stringQuery.append("select linkedobject.*,forms.title from linkedobject join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where linkedobject.originitemid = '" + session.get("id") + "'");
            if (session.has("sessiongroupid")) {

                stringQuery.append(" OR linkedobject.originitemid = '" + session.get("sessiongroupid") + "'");
            }

            stringQuery.append(" OR linkedobject.originitemid IN (select sessiontracks.trackid from sessiontracks where sessiontracks.sessionid = '" + session.get("id") + "')");
            stringQuery.append(" group by linkedobject.destinationitemid");

            List<PostData> listForms = Database.query(stringQuery.toString());
            if (listForms != null && !listForms.isEmpty()) {
                FormViews.addLinkedForms(SessionDetailFragment.this, rootView, listForms, inAgendaView);
            }
            // In agenda view, an image goes into the header and is also offered as a gallery
            // action. Without one, the detail card moves down and an empty header strip in the nav
            // bar colour is shown.
            if (inAgendaView) {
                if (session.has("imageurl")) {
                    final ImageView ivSession = rootView.findViewById(R.id.iv_session);
                    ImageLoader.load(ivSession, session.get("imageurl"));
                    imageUrls.add(session.get("imageurl"));
                    String urls = "";
                    // The gallery takes one comma-joined string; two urls a and b give "a,b," with
                    // a trailing comma.
                    for (String url : imageUrls) urls += url + ",";
                    final String finalUrls = urls;
                    View.OnClickListener photosListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.instance.trackAction("photos", "session", session.get("id"));

                            Intent intent = new Intent(getActivity(), Gallery.class);
                            intent.putExtra("local", false);
                            intent.putExtra("urls", finalUrls);
                            intent.putExtra("index", 0);
                            getActivity().startActivity(intent);
                        }
                    };

                    ViewUtils2.addAgendaAction(rootView, StringResources.getString("info_action_images"), photosListener, ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_camera, StringResources.getColor("actionImageOverlayColor")));

                } else {
                    // actionLayout must carry CoordinatorLayout params for the margin cast below.
                    CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(InitialsFormatter.dpToPixels(20), InitialsFormatter.dpToPixels(40), InitialsFormatter.dpToPixels(20), InitialsFormatter.dpToPixels(20));

                    LinearLayout linearLayout = rootView.findViewById(R.id.ll_detail);
                    linearLayout.setLayoutParams(layoutParams);

                    ((CoordinatorLayout.LayoutParams) actionLayout.getLayoutParams()).setMargins(InitialsFormatter.dpToPixels(50), InitialsFormatter.dpToPixels(0), InitialsFormatter.dpToPixels(50), InitialsFormatter.dpToPixels(50));

                    View view = rootView.findViewById(R.id.empty_view);
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(StringResources.getColor("navbarColor"));
                }

            }

            // Sub-session rows are filled in onResume. Here only the header and the container are
            // added, and only when children that are not meetings exist.
            String where = "meeting == '0' AND parentid";
            String order = "starttime, name COLLATE NOCASE";
            List<PostData> sessionList;
            sessionList = Database.selectOrdered("sessions", where, sessionId, order);

            if (sessionList.size() > 0) {
                String headerName = StringResources.getString("session_header_subsessions");
                ViewUtils2.addHeader(headerName, rootView);
                eventContainer = ViewUtils2.addContainer(rootView);
            }
            // Show the confirmation buttons while the meeting still awaits the attendee's response
            PostData persProg = Database.findFirst("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + quoted(sessionId) + " AND attendeeid", CurrentUser.getRegistrantId(getActivity()));
            // A persprog row awaiting this user's answer shows the accept and decline buttons.
            // onResume repeats this check and also sets localized labels.
            if (persProg.has("sessionid")) {
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.accept).setOnClickListener(this);
                rootView.findViewById(R.id.decline).setOnClickListener(this);
            }


        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // A new ScrollView is made on every call, which is why a reused rootView must first leave
        // its old parent.
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(rootView);

        // Agenda view marks the session as viewed each time the content is created.
        if (inAgendaView) {
            scrollView.setFillViewport(true);
            AgendaTimeUtils.markSessionViewed(session.get("id"));
        }

        Analytics.instance.trackView("session", sessionId);

        return scrollView;

    }

    /**
     * Quotes a value for SQL built by concatenation, doubling any quotes inside: "42" gives '42',
     * and a null gives 'null'.
     */
    private static String quoted(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Stops the rating load and the poll adapter, and removes the unread receiver registered in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (adapter != null) {
            adapter.stop();
            adapter.release();
        }
        adapter = null;
        ReceiverUtils.unregister(getContext(), unreadReceiver);
    }
    
	/**
	 * Adds a session to the local agenda. Its myagenda row, keyed by sessionid, is inserted or
	 * updated with the event id and the device's ANDROID_ID as registrant. For the session shown
	 * in agenda view, the header switches to the registered layout or a filled star and
	 * isInMyAgenda becomes true. Database errors are logged, and the loading state is lifted in
	 * every case.
	 */
	public void updateAgendaLocally(Object item, boolean isUpdate) {
		String deviceId = Settings.Secure.getString(getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		PostData session = (PostData) item;
		String sessionid = session.get("id");

		final ContentValues values = new ContentValues();
		values.put("sessionid", session.get("id"));
		values.put("eventid", EventSession.getInstance()
				.getEventId());
		values.put("registrantid", deviceId);
		try {

			final PostData row = Database.findFirst(
					"myagenda", "sessionid", sessionid);

			// Updating the existing row keeps a single row per session.
			if (row.has("id")) {
				Database.update(
						"myagenda", values, "sessionid=?",
						new String[] { sessionid });
			} else {
				Database.insert(
						"myagenda", values);
			}

			if (inAgendaView && sessionid.equalsIgnoreCase(sessionId)) {
				// When the session requires registration, the registered layout is shown instead
				// of the filled star.
				if (isRegistrationRequired) {
					showRegistered(registerButton, unregisterButton, containerLayout,
							false);
				} else {
					starView.setImageDrawable(ViewUtils2
							.getTintedDrawable(getActivity(),
									R.drawable.ic_star_filled, StringResources
											.getColor("actionImageOverlayColor")));
					starView.setContentDescription(StringResources
							.getString("general_label_remove_agenda"));
				}
				isInMyAgenda = true;
			}
		} catch (final Exception e) {
			Logger.error("ADD AGENDA LOCALLY",
					"Error while updating dttb MY AGENDA ADD LOCALLY "
							+ e.getMessage());
		}finally{
			hideProgress();
		}

	}

    /**
     * Drops references to views and to helpers tied to them. Since rootView is null again, the
     * next onCreateView rebuilds everything.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pollList = null;
        rootView = null;
        eventContainer = null;
        confbagHelper = null;
        loadingDialog = null;
        attendeeCell = null;
        baseView = null;
    }

	/**
	 * Sends an agenda change for item to the server through the register loader. The event id
	 * comes from the shown session, not from item. When added is given, its id goes along as the
	 * linked session; an answer carrying sessionIdToAdd then makes onLoadFinished add that
	 * session.
	 */
	public void requestAgendaSync(Object item, Object added) {
		PostData session = (PostData) item;
		PostData localSession = (PostData) added;

		List<ParcelableNameValuePair> values = new ArrayList<ParcelableNameValuePair>();
		values.add(new ParcelableNameValuePair("eventid", this.session
				.get("eventid")));
		values.add(new ParcelableNameValuePair("sessionid", session
				.get("id")));

		final AgendaRequestObject requestObject = new AgendaRequestObject(
				values, false);

		if (localSession != null) {
			requestObject.setLinkedSessionId(localSession
					.get("id"));
		}
		final AsyncInputOperations data = new AsyncInputOperations(
				LOADER_AGENDA_SESSION_REGISTER, requestObject);

		final Bundle args = new Bundle();
		args.putParcelable("agendaRequestObject", data);

		// Restart the loader when it already exists, otherwise create it
		final Loader<Object> loader = getActivity()
				.getSupportLoaderManager()
				.getLoader(LOADER_AGENDA_SESSION_REGISTER);
		if (null != loader) {
			getActivity().getSupportLoaderManager().restartLoader(LOADER_AGENDA_SESSION_REGISTER,
					args, this).forceLoad();
		} else {
			getActivity().getSupportLoaderManager().initLoader(LOADER_AGENDA_SESSION_REGISTER,
					args, this).forceLoad();
		}

	}

    /**
     * Share sends the session name. Notes open for signed-in users only; others get the login
     * prompt.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Options.SHARE:
                shareSession();
                break;
            case Options.NOTES:
                if(CurrentUser.isLoggedIn(getContext())){
                    Intent notes = new Intent();
                    notes.putExtra("type", "sessions");
                    notes.putExtra("typeid", sessionId);
                    notes.putExtra("eventid", session.get("eventid"));
                    notes.putExtra("displayTitle",
                            session.get("name"));

                    Navigator.open(getActivity(), notes,
                            Navigator.NOTES, session
                                    .getOrDefault("name", ""));
                    Analytics.instance.trackEvent("notes", "session", sessionId);
                } else{
                    showLoginPrompt();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Every loader here is the same RequestLoader kind. The request itself travels in the bundle
	 * under agendaRequestObject; a null bundle gives a loader with no request.
	 */
	@Override
	public Loader<Object> onCreateLoader(int loaderId, Bundle args) {

		AsyncInputOperations data = null;
		if (null != args) {
			data = args
					.getParcelable("agendaRequestObject");
		}

		return new RequestLoader<Object>(getActivity(),
				new AgendaTimeUtils(getActivity()), data);
	}

	private static interface Options {

		/**
		 * Menu item ids matched in onOptionsItemSelected.
		 */
		public static final int SHARE = 498;
		public static final int NOTES = 5344;

	}

	/**
	 * Builds a plain sub-session cell for the default layout: name, time range with the time-zone
	 * label, and speaker names, which are hidden when there are none. With module 43, status tags
	 * follow the same rules as the default header. Tapping opens the sub-session's detail. Premium
	 * sessions get the premium background instead of the cell background.
	 */
	public View createSessionView(final PostData session) {

		View cell = LayoutInflater.from(getActivity()).inflate(R.layout.cell_session,
				null);
		int textColor = StringResources.getColor("textcolor");
		cell.findViewById(R.id.sep).setBackgroundColor(
				Color.parseColor("#22222222"));
		cell.findViewById(R.id.sep).setVisibility(View.VISIBLE);

		final TextView title = cell.findViewById(R.id.text);
		final TextView time = cell.findViewById(R.id.sub1);
		final TextView speakers = cell.findViewById(R.id.sub2);
		title.setTextColor(textColor);
		time.setTextColor(textColor);
		speakers.setTextColor(textColor);
		// Speakers are ordered by name and joined as "First Last, First Last". The session id is
		// escaped by doubling its quotes.
		List<PostData> speakerRows = Database.query("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '"
				+ String.valueOf(session.get("id")).replace("'", "''") + "' ORDER BY name;");

		String speakersName = "";
		if (speakerRows.size() > 0) {
			int len = speakerRows.size();
			for (int i = 0; i < len; i++) {

				PostData speaker = speakerRows.get(i);
                String fullName = StringUtils.fullName(speaker.get("firstname"),
                        speaker.get("name"));
                speakersName += fullName;
				if (i != len - 1) {
					speakersName += ", ";
				}
			}
		}
		if (speakersName.equals("")) {
			speakersName = "";
		}

		String sessionTime = StringUtils.formatRange(
                DateUtils.formatTime(getActivity(),
						session.getOrDefault("starttime", "").replace(
								"h", ":"), "HH:mm"),
                "-", DateUtils.formatTime(getActivity(),
						session.getOrDefault("endtime", "")
								.replace("h", ":"), "HH:mm"),
                TimeZoneHelper.getZoneLabel(EventSession.getInstance().getTimeZone()));

		title.setText(session.get("name"));

		time.setText(sessionTime);

		speakers.setText(speakersName);
		speakers.setVisibility(speakersName.length() == 0 ? View.GONE
				: View.VISIBLE);

		if (ModuleUtils.hasModule(
				EventSession.getInstance().getEventId(),
				"43")) {

			boolean isRegRequired = session.getOrDefault("registrationrequired", "")
					.equals("1") && AgendaManager.getInstance().isRegistrationEnabled();
			LinearLayout tagContainer = cell
					.findViewById(R.id.tag_container);
			Context ctx = getContext();

			String strfull = StringResources
					.getString("session_label_full");
			int textcolorfull = Color.rgb(231, 76, 60);

			String strclosed = StringResources
					.getString("session_label_closed");
			int textcolorclosed = Color.rgb(231, 76, 60);

			String strreq = StringResources
					.getString("session_label_registrationrequired");
			int textcolorreq = Color.rgb(243, 156, 18);

			String strreg = StringResources
					.getString("session_label_registered");
			int textcolorreg = Color.rgb(46, 204, 113);

			// A session without required registration still gets a Registration required tag when
			// a child session requires it, registration is on, and the agenda has not loaded.
			if (!isRegRequired) {
				// Parent session whose child sessions need registration
				if (Database
						.count("sessions",
								"registrationrequired = 1 AND parentid",
								session.getOrDefault("id", "")) > 0
						&& AgendaManager.getInstance()
								.isRegistrationEnabled()
						&& !AgendaManager.getInstance()
								.isAgendaLoaded()) {
					tagContainer.setVisibility(View.VISIBLE);
					tagContainer.addView(new LabelView(ctx, strreq, Color.WHITE,
							textcolorreq));
				}

			} else {

				tagContainer.setVisibility(View.VISIBLE);

				boolean registered = Database.count(
						"persprog",
                        "sessionid", session
                        .getOrDefault("id", "")) > 0;
				boolean isClosed = session.getOrDefault("isclosed", "")
                        .equals("1");
				boolean isFull = session.getOrDefault("isfull", "")
                        .equals("1");
				// Full and Closed can both show. Then comes Registered when a persprog row exists,
				// or Registration required for an open session.
				if (isFull) {
					tagContainer.addView(new LabelView(ctx, strfull, Color.WHITE,
							textcolorfull));
				}

				if (isClosed) {
					tagContainer.addView(new LabelView(ctx, strclosed, Color.WHITE,
							textcolorclosed));
				}

				if (registered) {
					tagContainer.addView(new LabelView(ctx, strreg, Color.WHITE,
							textcolorreg));
				} else if (!isFull && !isClosed) {
					tagContainer.addView(new LabelView(ctx, strreq, Color.WHITE,
							textcolorreq));
				}

			}

		}

		cell.setBackgroundDrawable(ViewUtils2.cellBackground());

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putExtra("id", session.get("id"));

				Navigator.open(getActivity(),
						intent,
						Navigator.SESSION_DETAIL,
                        StringResources.getString("session_title_detail"));
			}
		};

		cell.setOnClickListener(listener);
		if (null != session.get("premium")) {
			cell.setBackgroundColor(StringResources
					.getColor("premiumCellBgColor"));
		}
		return cell;
	}

	/**
	 * Sends an add for item to the server through the get loader. The add paths in
	 * handleSessionAction, the row star and a sessionIdToAdd answer all use it. The loader is
	 * restarted when it exists so the new arguments are used, and the event id comes from the
	 * shown session.
	 */
	public void loadAgendaSession(Object item) {

		PostData session = (PostData) item;

		List<ParcelableNameValuePair> values = new ArrayList<ParcelableNameValuePair>();
		values.add(new ParcelableNameValuePair("eventid", this.session
				.get("eventid")));
		values.add(new ParcelableNameValuePair("sessionid", session
				.get("id")));

		final AgendaRequestObject requestObject = new AgendaRequestObject(
				values, false);
		final AsyncInputOperations data = new AsyncInputOperations(
				LOADER_AGENDA_SESSION_GET, requestObject);

		Bundle args = new Bundle();
		args.putParcelable("agendaRequestObject", data);

		final Loader<Object> loader = getActivity()
				.getSupportLoaderManager()
				.getLoader(LOADER_AGENDA_SESSION_GET);
		if (null != loader) {
			getActivity().getSupportLoaderManager().restartLoader(LOADER_AGENDA_SESSION_GET,
					args, this).forceLoad();
		} else {
			getActivity().getSupportLoaderManager().initLoader(LOADER_AGENDA_SESSION_GET, args,
					this).forceLoad();
		}

	}

	/**
	 * Refreshes the whole event agenda after a change. It only runs when online, when the agenda
	 * is not yet loaded, and when sync and registration are both on. The answer arrives in
	 * onLoadFinished under the event loader id, which checks the Full state again.
	 */
	public void loadAgendaForEvent() {
		final boolean canProceed = NetworkUtils
				.isOnline(getActivity());
		if (canProceed
				&& !AgendaManager.getInstance().isAgendaLoaded()
				&& AgendaTimeUtils.isSyncEnabled()
				&& AgendaManager.getInstance().isRegistrationEnabled()) {
			List<ParcelableNameValuePair> values = new ArrayList<ParcelableNameValuePair>();
			values.add(new ParcelableNameValuePair("eventid",
					EventSession.getInstance().getEventId()));
			values.add(new ParcelableNameValuePair("appid",
					AppInfo.appId));

			final AgendaRequestObject requestObject = new AgendaRequestObject(
					values, false);
			final AsyncInputOperations data = new AsyncInputOperations(
					LOADER_AGENDA_SESSION_EVENT, requestObject);

			Bundle args = new Bundle();
			args.putParcelable("agendaRequestObject", data);

			final Loader<Object> loader = getActivity()
					.getSupportLoaderManager()
					.getLoader(LOADER_AGENDA_SESSION_EVENT);
			if (null != loader) {
				getActivity().getSupportLoaderManager().restartLoader(
						LOADER_AGENDA_SESSION_EVENT, args, this)
						.forceLoad();
			} else {
				getActivity().getSupportLoaderManager().initLoader(
						LOADER_AGENDA_SESSION_EVENT, args, this).forceLoad();
			}

		}
	}

    /**
     * Code 82 repeats the tapped calendar action once permission is granted; only the first
     * result, calendar write, is checked. Code 80 removes every pending request with that code and
     * shows its result message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String result = "";
        switch (requestCode) {
            case 82:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String attendee_list = "";
                    if (session.getOrDefault("meeting", "0").equals("1")) {

                        for (PostData attendee : loadAttendees(sessionId)) {
                            attendee_list += attendee.get("firstname") + " " + attendee.get("name") + "\n";
                        }

                    }
                    String location = session.get(session.getOrDefault("meeting", "0").equals("1") ? "location" : "locationname");
                    if (location == null && !inAgendaView) {
                        location = session.get("location");
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Analytics.instance.trackEvent("addtocalendar", "session", session.getOrDefault("id", ""));
                    // The row's title still says add or remove, so the choice made at the tap is
                    // made again here.
                    if (calendarCell.title.getText().toString().equalsIgnoreCase(StringResources.getString("session_action_add_to_calendar"))) {
                        long newEventId = IntentUtils.addCalendarEvent(getActivity(), session.get("startdate"), session.get("enddate"), session.getOrDefault("name", ""), attendee_list, location, false);
                        calendarCell.setTag(String.valueOf(newEventId));
                        if (newEventId > 0) {
                            calendarCell.title.setText(StringResources.getString("session_action_remove_from_calendar"));
                            ContentValues exported = new ContentValues();
                            exported.put("exported_calendar_id", String.valueOf(newEventId));
                            Database.update("sessions", exported, "id = ?", new String[]{sessionId});
                        }

                    } else if (calendarCell.title.getText().toString().equalsIgnoreCase(StringResources.getString("session_action_remove_from_calendar"))) {

                        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(getExportedCalendarId().toString()));
                        SessionDetailFragment.this.getActivity().getContentResolver().delete(deleteUri, null, null);
                        calendarCell.title.setText(StringResources.getString("session_action_add_to_calendar"));
                        ContentValues exported = new ContentValues();
                        exported.put("exported_calendar_id", "0");
                        Database.update("sessions", exported, "id = ?", new String[]{sessionId});
                    }
                }
                break;
            case 80:
                for (Iterator<ResultCallback> it = pendingRequests.iterator(); it.hasNext(); ) {
                    ResultCallback callback = it.next();
                    if (callback.getRequestCode() == requestCode) {
                        result = callback.getResult();
                        it.remove();
                    }
                    if (!StringUtils.isEmpty(result)) {
                        AppUtils.showMessage(getActivity(), result);
                        result = "";
                    }
                }
                break;
        }
    }

    /**
     * Observes the controller's badge count while the view lives. 1 to 9 show as the number,
     * higher counts as "9+" (12 shows "9+"), and 0 or less hides the badge. Counts are ignored
     * until a conversation is loaded.
     */
    public void bindBadgeCount(final Cell cell) {
        controller.getBadgeCount().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                if (SessionDetailFragment.this.conversation != null) {
                    if (count > 0) {
                        cell.badgeView.setVisibility(View.VISIBLE);
                        if (count <= 9) {
                            cell.badgeView.setText(count.toString());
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

    /**
     * Refreshes the parts that other screens can change: attendees and their statuses, the accept
     * and decline buttons, the sub-session list and the confbag row. It then shows the poll banner
     * when polls are on and the device is online.
     */
    @Override
    public void onResume() {
        super.onResume();
        showAttendees();
        //if awaiting response show buttons
        PostData persprog = Database.findFirst("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid", CurrentUser.getRegistrantId(this.getActivity()));
        if (persprog.has("sessionid")) {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
            TextView accept = rootView.findViewById(R.id.accept);
            ViewUtils.setLocalizedText(accept, "inbox_action_accept");
            accept.setOnClickListener(this);
            TextView decline = rootView.findViewById(R.id.decline);
            ViewUtils.setLocalizedText(decline, "inbox_action_decline");
            decline.setOnClickListener(this);

        } else {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
        }

        List<PostData> subSessions = new ArrayList<PostData>();
        String query = "";
        String where = "";
        // Agenda view reuses the shared agenda query with its top-level filter swapped for a
        // parent filter, for example sessions.parentid='42', so sub-sessions carry ismyagenda. The
        // default view uses its own query, joined with premium.
        query = AgendaTimeUtils.getSessionQuery() + "  ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
        where += "(sessions.parentid = 0 OR sessions.parentid IS NULL)";
        if (where.length() > 0 && query.contains(where)) {
            query = query.replace(where, " sessions.parentid=" + sqlLiteral(sessionId));
        }
        if (inAgendaView) {
            subSessions = Database.query(query);
        } else {
            subSessions = Database.query("Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid=" + sqlLiteral(sessionId) + " ORDER BY  starttime, name COLLATE NOCASE");
        }
        if (eventContainer != null) {
            // The container is cleared first, so each resume rebuilds the list instead of adding
            // to it.
            eventContainer.removeAllViews();
            for (PostData session : subSessions) {
                if (!inAgendaView) {
                    eventContainer.addView(createSessionView(session));
                } else {
                    View view = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(layoutParams);
                    // The side line is hidden on rows shown inside this screen.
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
        // The poll banner needs the polls turned on and a live connection.
        if (pollsEnabled && NetworkUtils.isOnline(getActivity())) {
            new PollBanner(this).show();
        }

    }


    /**
     * Saves the session id so onCreateView can reload the session when the arguments lack it.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("id", sessionId);
    }

    /**
     * The header star runs the agenda action. The rating and review rows open the rating flow with
     * the data tagged on them. Accept answers the meeting directly, and decline opens the decline
     * screen for a result.
     */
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
                respondMeeting(view.getId());
                break;
            case R.id.decline:
                Intent intent = new Intent();
                intent.putExtra("id", session.get("id"));
                Navigator.openForResult(getActivity(), intent, Navigator.REQUEST_DECLINE, session.get("name"), 0);
                break;
        }

    }

    /**
     * Runs after onCreateView, which may have returned an empty view for a missing session.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Without a session id there is nothing to show
        if (!session.has("id")) {
            Navigator.close(this);
        }
    }

    /**
     * Without an agenda change, the caller gets a result saying no refresh is needed.
     */
    @Override
    public boolean onBackPressed() {
        if (!dataChanged) {
            returnResult(false);
        }
        return super.onBackPressed();
    }

    /**
     * Removes item from the local agenda by deleting its myagenda row. For the session shown in
     * agenda view, isInMyAgenda becomes false. When added is given, as after an overlap
     * confirmation, that session is then marked and added through updateAgendaLocally, so the
     * conflict is swapped in one step.
     */
    public void  onAgendaChanged(final Object item, final Object added) {
        final PostData session = (PostData) item;
        final PostData persproSession = (PostData) added;
        String sessionId = session.get("id");
        ContentValues values = new ContentValues();
        values.put("sessionid", session.get("id"));
        values.put("eventid", EventSession.getInstance().getEventId());
        try {
            Database.delete("myagenda", "sessionid", sessionId);
        } catch (Exception ex) {
            Logger.error("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + ex.getMessage());
        }
        // Only the session shown here changes the header. A session that requires registration goes
        // back to the registration-required state instead of an empty star.
        if (inAgendaView && sessionId.equalsIgnoreCase(this.sessionId)) {
            if (isRegistrationRequired) {
                showRegistrationRequired(registerButton, unregisterButton, containerLayout);
            } else {
                Drawable addAgendaDrawable = ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1"));
                starView.setImageDrawable(addAgendaDrawable);
                starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
            }
            isInMyAgenda = false;
        }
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

        // The session name is the shared text; ShareTask uses it with the share title, and the
        // share is logged.
        String selectedText = session.get("name");

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, EventSession.getInstance().getEventName(getActivity()));
        sendIntent.putExtra(Intent.EXTRA_TEXT, selectedText);
        ShareTask.share(getActivity(), selectedText, null, StringResources.getString("session_action_share"));
        Analytics.instance.trackEvent("share", "session", session.getOrDefault("id", ""));

    }

    /**
     * Handles the agenda loaders. Get and register answers either report an error, where a
     * capacity error also marks the session full locally, or carry a session id with its new
     * ismyagenda, which updates the header and is followed by a whole-event refresh. Loader 100034
     * re-reads the session and binds the details again. The event loader redraws the Full label
     * when the session has filled up.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        // The get and register loaders both deliver a PostData agenda response. A null result means
        // the request failed.
        switch (loader.getId()) {
            case LOADER_AGENDA_SESSION_GET:
            case LOADER_AGENDA_SESSION_REGISTER:
                if (result == null) {
                    hideProgress();
                    Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                final PostData response = (PostData) result;
                hideProgress();
                if (response.get("message") != null && (response.get("errormessage") != null)) {
                    // A capacity error marks the session full in the database and replaces the
                    // labels with Full and no buttons.
                    if (response.get("message").contains("maximum capacity")) {
                        ContentValues values = new ContentValues();
                        values.put("isfull", "1");
                        Database.update("sessions", values, "id = " + sqlLiteral(sessionId) + " AND eventid = " + sqlLiteral(EventSession.getInstance().getEventId()));
                        session = Database.findFirst("sessions", "id", sessionId);
                        containerLayout.removeAllViews();
                        containerLayout.addView(new LabelView(getActivity(), StringResources.getString("session_label_full"), fullColor, fullColor, true));
                        registerButton.setVisibility(View.GONE);
                        unregisterButton.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), response.get("message"), Toast.LENGTH_SHORT).show();
                } else if (response.get("id") != null) {
                    String ismyagenda = response.get("ismyagenda");
                    // ismyagenda must be present whenever id is: "1" means added, "0" means
                    // removed.
                    if (ismyagenda.equalsIgnoreCase("1")) {
                        if (inAgendaView && isRegistrationRequired && response.get("id").equalsIgnoreCase(sessionId)) {
                            showRegistered(registerButton, unregisterButton, containerLayout, false);
                        }
                        if (response.get("id").equalsIgnoreCase(sessionId)) {
                            starView.setImageDrawable(ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, StringResources.getColor("actionImageOverlayColor")));
                            isInMyAgenda = true;
                            starView.setContentDescription(StringResources.getString("general_label_remove_agenda"));
                        }
                    } else if (ismyagenda.equalsIgnoreCase("0")) {
                        if (inAgendaView && isRegistrationRequired && response.get("id").equalsIgnoreCase(sessionId)) {
                            showRegistrationRequired(registerButton, unregisterButton, containerLayout);
                            // After a removal, a session stored as full is set back to isfull "0"
                            // and read again.
                            if (session.get("isfull").equalsIgnoreCase("1")) {
                                ContentValues values = new ContentValues();
                                values.put("isfull", "0");
                                Database.update("sessions", values, "id = " + sqlLiteral(sessionId) + " AND eventid = " + sqlLiteral(EventSession.getInstance().getEventId()));
                                session = Database.findFirst("sessions", "id", sessionId);
                            }
                        }
                        if (response.get("id").equalsIgnoreCase(sessionId)) {
                            starView.setImageDrawable(ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                            isInMyAgenda = false;
                            starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                        }
                        // Only the register loader chains a follow-up: once this removal is confirmed,
                        // sessionIdToAdd is added.
                        if (response.get("sessionIdToAdd") != null && loader.getId() == LOADER_AGENDA_SESSION_REGISTER) {
                            PostData added = new PostData();
                            added.values.put("id", response.get("sessionIdToAdd"));
                            loadAgendaSession(added);
                        }
                    }
                    // The event agenda is refreshed after every successful change.
                    loadAgendaForEvent();

                } else {
                    hideProgress();
                    if (response.has("errormessage")) {
                        Snackbar.make(rootView, response.get("errormessage"), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;

            case 100034:
                if (progressBar != null)
                    hideProgress();
                // Re-reads the narrowed query so session and isInMyAgenda match the freshly loaded
                // agenda.
                if (!StringUtils.isEmpty(sessionQuery)) {
                    List<PostData> sessionList = Database.query(sessionQuery);
                    if (sessionList.size() > 0) {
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
                    attendeeId = FeatureUtils.getModuleValue("107", EventSession.getInstance().getEventId());
                    if (isInMyAgenda) {
                        Drawable star = ViewUtils2.getTintedDrawable(this.getActivity(), R.drawable.ic_star_filled, StringResources.getColor("actionImageOverlayColor"));
                        starView.setImageDrawable(star);
                        starView.setContentDescription(StringResources.getString("general_label_remove_agenda"));
                    } else {
                        Drawable star = ViewUtils2.getTintedDrawable(this.getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1"));
                        starView.setImageDrawable(star);
                        starView.setContentDescription(StringResources.getString("general_label_add_agenda"));
                    }
                }

                List<String> attendees = new ArrayList<>();
                bindSessionDetails(attendees);
                break;

            case LOADER_AGENDA_SESSION_EVENT:
                // Redraws only when the session is now full and the first label reads Registered;
                // Full is then added before Registered.
                session = Database.findFirst("sessions", "id", sessionId);
                if (session.get("isfull").equalsIgnoreCase("1")) {
                    TextView labelView = (TextView) containerLayout.getChildAt(0);
                    if (labelView != null && labelView.getText() != null && labelView.getText().toString().equalsIgnoreCase(StringResources.getString("session_label_registered"))) {
                        showRegistered(registerButton, unregisterButton, containerLayout, true);
                    }
                }
                break;
        }

    }

	/**
	 * Loads rating or review data for a session off the main thread and hands it to bindRatingView
	 * with the task's mode. The fragment is held weakly so a pending load does not keep a closed
	 * screen in memory, and a cleared reference drops the result.
	 */
	private static final class LoadSessionTask extends AsyncTask<String, Void, PostData> {
		private WeakReference<SessionDetailFragment> fragmentRef;
		private String mode;

		/**
		 * The mode: "1" calls getSessionData, "2" calls fetchSessionData, and any other value
		 * makes the load return null.
		 */
		public LoadSessionTask(SessionDetailFragment fragment, String mode) {
			fragmentRef = new WeakReference<SessionDetailFragment>(fragment);
			this.mode = mode;
		}

		@Override
		protected PostData doInBackground(String... sessionIds) {
			// A gone or detached fragment, or an empty session id, ends the load early with a null
			// result. The context is taken once, so a later detach cannot clear it mid-load.
			SessionDetailFragment fragment = fragmentRef.get();
			Context context = fragment == null ? null : fragment.getContext();
			if (context == null || StringUtils.isEmpty(sessionIds[0]))
				return null;

			// Both calls get the application context, so the load does not keep the activity
			// itself.
			switch (mode) {
				case "1":
					return new SessionApi().getSessionData(context.getApplicationContext(), "2",sessionIds[0]);
				case "2":
					return new SessionApi().fetchSessionData(context.getApplicationContext(), "2", sessionIds[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(PostData postData) {
			super.onPostExecute(postData);
			if (fragmentRef.get() == null)
				return;

			// A null result is still bound; in mode "1" it shows as no rating yet.
			fragmentRef.get().bindRatingView(mode, postData);
		}
	}

	/**
	 * Holds the views of one agenda sub-session row, with the label texts and colours for its
	 * status tags. They are looked up once in the constructor, so bindSessionRow can run again on
	 * the same row.
	 */
	class SessionRow {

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
		private LinearLayout detailsView;
		private View sideLine;
		private ImageView meetingImage;
		private ImageView speakerImage;
		private ImageView locationImage;
		private GradientDrawable trackCircle1;
		private GradientDrawable trackCircle2;
		private GradientDrawable trackCircle3;
		private GradientDrawable trackCircle4;
		private GradientDrawable trackCircle5;


		public SessionRow(View inflate) {
			rootView = inflate;

			nameView = inflate.findViewById(R.id.tv_session_name);
			premiumLineView = inflate.findViewById(R.id.tv_session_premium_extra_line);
			dateTimeView = inflate.findViewById(R.id.tv_session_date_and_time);
			locationView = inflate.findViewById(R.id.tv_session_location);
			speakersView = inflate.findViewById(R.id.tv_session_speakers);
			starImage = inflate.findViewById(R.id.image_view_star_my_agenda);
			trackColor1Image = inflate.findViewById(R.id.track_color1);
			trackColor2Image = inflate.findViewById(R.id.track_color2);
			trackColor3Image = inflate.findViewById(R.id.track_color3);
			trackColor4Image = inflate.findViewById(R.id.track_color4);
			trackColor5Image = inflate.findViewById(R.id.track_color5);
			sessionLayout = inflate.findViewById(R.id.linear_agenda_session);
			locationLayout = inflate.findViewById(R.id.rel_session_location);
			speakerLayout = inflate.findViewById(R.id.rel_session_speaker);
			tagContainer = inflate.findViewById(R.id.tag_container);
			detailsView = inflate.findViewById(R.id.linear_circle);
			sideLine = inflate.findViewById(R.id.side_line);
			meetingImage = inflate.findViewById(R.id.meeting_image);
			speakerImage = inflate.findViewById(R.id.iv_session_speaker);
			locationImage = inflate.findViewById(R.id.iv_session_location);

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

			// Each track dot's drawable is a layer list. Its track_circle layer is kept so
			// bindSessionRow can recolour it, so the layout must provide these layers.
			LayerDrawable trackColor1 = (LayerDrawable) trackColor1Image.getDrawable();
			LayerDrawable trackColor2 = (LayerDrawable) trackColor2Image.getDrawable();
			LayerDrawable trackColor3 = (LayerDrawable) trackColor3Image.getDrawable();
			LayerDrawable trackColor4 = (LayerDrawable) trackColor4Image.getDrawable();
			LayerDrawable trackColor5 = (LayerDrawable) trackColor5Image.getDrawable();

			trackCircle1 = (GradientDrawable) trackColor1.findDrawableByLayerId(R.id.track_circle);
			trackCircle2 = (GradientDrawable) trackColor2.findDrawableByLayerId(R.id.track_circle);
			trackCircle3 = (GradientDrawable) trackColor3.findDrawableByLayerId(R.id.track_circle);
			trackCircle4 = (GradientDrawable) trackColor4.findDrawableByLayerId(R.id.track_circle);
			trackCircle5 = (GradientDrawable) trackColor5.findDrawableByLayerId(R.id.track_circle);
		}

		public void hideLocation() {
			locationLayout.setVisibility(View.GONE);
		}

		public void showLocation(String location) {
			locationLayout.setVisibility(View.VISIBLE);
			locationView.setText(location);
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}
}
