package app.agenda;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.dasdvswewpowieq_2;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ConfigStore;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertHelper;
import com.melvovio.app.views.Cell;
import com.melvovio.app81358135.R;
import controllers.SessionController;
import database.Database;
import localization.StringResources;
import polls.PollAdapter;
import polls.PollListener;
import sync.SyncHelper;
import user.CurrentUser;
import java.util.ArrayList;
import java.util.List;

// A fragment that shows one session's details: its rating and question actions, its polls
// and the response to a meeting invitation.
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollListener {
	private SessionLoadTask loadTask;
	private RecyclerView pollList;
	private PollAdapter adapter;
	private TextView titleView;
	private LinearLayout eventContainer;
	private boolean isFromAgendaMeeting;
	private LinearLayout actionLayout;

	Cell calendarCell;
	private Cell attendeeCell;
	private ProgressDialog loadingDialog;

	private volatile String sessionId;
	private volatile String attendeeId;

	LinearLayout containerLayout;
	private boolean isAwaitingResponse;
	private TextView declineButton;

	private int textColor;
	private int fontColor;
	private ImageView starView;
	private boolean isInMyAgenda;
	private PostData conversation;
	private boolean isAnonymousAllowed;

	private ProgressBar progressBar;
	private boolean showQuestions;

	private boolean inAgendaView;
	private boolean hasPendingRefresh;
	private ConfigStore confbagHelper;
	private String registrantRoles = Constants.DEFAULT_ROLE;
	private String ratingAllowed = "";
	private String reviewAllowed = "";
	private List<PollObject> polls = new ArrayList<>();

	private String sessionKey;
	private int fullColor = Color.rgb(231, 76, 60);
	private int orangeColor = Color.rgb(243, 156, 18);
	private int greenColor = Color.rgb(46, 204, 113);

	/**
	 * Closes the current activity and starts it again with the same intent. Nothing is restarted
	 * when either one is null.
	 */
	private Handler restartHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			Activity context = K();

			if (context != null) {
				Intent restartIntent = context.getIntent();

				if (restartIntent != null) {
					context.finish();
					n2(restartIntent);
				}
			}

			return true;
			}
	});

	PostData session;
	View rootView;
	/**
	 * Shows the text stored under "registrationErrorMessage". Pressing OK triggers the restart
	 * above.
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

			AlertHelper.showAlert(getContext(), false, introText, restartMessageText, buttonText, listener);
			return false;
		}
	});

	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
			getSessionInfo(SessionDetailFragment.this);

			// unreadcount must hold a decimal integer, because Integer.parseInt throws on anything
			// else.
			if(conversation != null && conversation.has("unreadcount")) {
			selectItem(Integer.parseInt(conversation.getOrDefault("unreadcount", "0")));
				}

			}
	};

	private String sessionQuery;
	private String conversationId;

	private String pubnubChannelId;

	private boolean dataChanged = false;
	SessionController controller;
	private void showRatingIfAllowed(String conversationId){
		// The task runs when rating is on for both the session and the user, or review is on for
		// both. Each flag must be exactly "1".
		boolean isAvgRatingViewChecked = session.has("allowSessionRating") && session.get("allowSessionRating").equals("1") ;
		boolean isSessionReviewAllowed = session.has("allowsessionreview") && session.get("allowsessionreview").equals("1") ;

		if((isAvgRatingViewChecked && ratingAllowed.equals("1")) || (isSessionReviewAllowed && reviewAllowed.equals("1"))){
			runTask(sessionKey,conversationId);
		}
	}

	private void respondMeeting(final int meetingActionId) {

		// Not cancelable, so no second response can start while one is pending. Both callbacks
		// dismiss it.
		loadingDialog = new ProgressDialog(K());
		loadingDialog.setMessage(StringResources.getString("general_alert_message_loading"));
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		SyncHelper.SyncCallback syncCallbackListener = new SyncHelper.SyncCallback() {
			@Override
			public void onSuccess() {

				// Any action id other than accept counts as a decline.
				String status = meetingActionId == R.id.accept ? "confirmed" : "declined";
				ContentValues values = new ContentValues();
				values.put("meetingstatus", status);
				// The local row is changed only after the server call succeeds. It is matched on
				// the user's attendee id from CurrentUser, not on the attendeeId field.
				Database.update("persprog", values, "sessionid = " + sqlLiteral(sessionId) + " AND attendeeid = " + sqlLiteral(CurrentUser.getAttendeeId(getContext())));

				refreshSessions(SessionDetailFragment.this);

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				if (status.equalsIgnoreCase("confirmed")) {
					Analytics.instance.trackEvent("acceptmeeting", "session", sessionId);
				} else {
					Analytics.instance.trackEvent("declinemeeting", "session", sessionId);
				}

				// The buttons are hidden only on success. After an error they stay visible, so the
				// user can respond again.
				rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
			}

			@Override
			public void onError(String errMsg) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				AlertHelper.showMessage(K(), false, "", errMsg);
			}
		};
		boolean isConfirmed = false;
		// Mirrors the status chosen in onSuccess, so the server and the local row agree on accept
		// or decline.
		if(meetingActionId == R.id.accept) {
			isConfirmed = true;
		}
		SyncHelper.respondToMeeting(K(), syncCallbackListener, sessionId ,isConfirmed);
	}

	private void addQuestionAction(boolean agendaMode) {
		if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {
			boolean isPrivilegedRole = false;

			// Assignment inside the condition. An empty reg_roles value falls back to the default
			// role. Otherwise only the first comma-separated role is kept, so "speaker,admin"
			// becomes "speaker".
			if(StringUtils.isEmpty(registrantRoles = Database.selectFirst("registrant", "id", CurrentUser.getRegistrant(K()).get("id")).getOrDefault("reg_roles", ""))) {
				registrantRoles = Constants.DEFAULT_ROLE;
			} else {
				String[] parts = registrantRoles.split(",");

				if(parts != null) {
					registrantRoles = parts[0];
				}
			}

			// A speaker keeps that role only when this registrant is linked as a speaker of this
			// very session. A speaker of another session is treated like the default role.
			if (registrantRoles.equalsIgnoreCase(Constants.SPEAKER_ROLE)) {
				String registrantId = CurrentUser.getRegistrantId((K()));
				List<PostData> list = Database.rawQuery("SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + sqlLiteral(session.get("id")) + " AND speakers.registrantid= " + sqlLiteral(registrantId));

				if(list == null || list.isEmpty()) {
					registrantRoles = Constants.DEFAULT_ROLE;
				}
			}

			final PostData settings = Database.selectFirst("questionsettings", "eventid", session.get("eventid"));

			final boolean allowAnonymous = settings.getValue("allowanonymous", "0", false).equalsIgnoreCase("1");

			// For the default role the question list follows displayquestions being "1". If that
			// setting is absent, showQuestions keeps whatever value the field already held.
			if(Constants.DEFAULT_ROLE.equals(registrantRoles)) {
				if(settings.has("displayquestions")) {
					String displayQuestions = settings.get("displayquestions");
					showQuestions = displayQuestions.equalsIgnoreCase("1");
				}
			} else {
				// Users with a role other than the default always get the question list.
				isPrivilegedRole = true;
			}

			// Only one question row is ever added. The return keeps the ask-question row below
			// from also being added when the list row is shown.
			if(showQuestions || isPrivilegedRole) {
				View.OnClickListener askListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.instance.trackEvent("askaquestion", "session",sessionId );
						Intent intent = new Intent();
						intent.putExtra("sessionid", sessionId);
						intent.putExtra("eventid", session.get("eventid"));
						intent.putExtra("sessionname", session.get("name"));
						Navigator.open(K(), intent, Navigator.QUESTION_LIST, session.get("name"));
					}
				};

				(agendaMode ? ViewUtils2.addAgendaActionRow(rootView, StringResources.getString(Constants.QUESTIONS_TITLE_KEY), askListener, ViewUtils2.tintDrawable(K(), R.drawable.icon_question_agenda, StringResources.getColor("actionImageOverlayColor"))) : ViewUtils2.addActionRow(rootView, StringResources.getString(Constants.QUESTIONS_TITLE_KEY), askListener, ViewUtils2.tintDrawable(K(), R.drawable.icon_question, StringResources.getColor("actionImageOverlayColor")))).setBackgroundDrawable(ViewUtils2.actionBackground());
				return;
			}

			// The ask-question row takes its title from the launcher whose moduletypeid is "102".
			PostData questions = Database.selectFirst("launchers", "moduletypeid", "102" );

			View.OnClickListener askListenerAgenda = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.instance.trackEvent("askaquestion", "session", sessionId );
					Intent intent = new Intent();
					intent.putExtra("sessionid", sessionId);
					intent.putExtra("eventid", session.get("eventid"));
					intent.putExtra("anonymous", allowAnonymous);
					Navigator.open(K(), intent, Navigator.ASK_QUESTION, session.get("name"));
				}
			};

			(agendaMode ? ViewUtils2.addAgendaActionRow(rootView, questions.get("title"), askListenerAgenda, ViewUtils2.tintDrawable(K(), R.drawable.icon_question_agenda, StringResources.getColor("actionImageOverlayColor"))) : ViewUtils2.addActionRow(rootView, questions.get("title"), askListenerAgenda, ViewUtils2.tintDrawable(K(), R.drawable.icon_question, StringResources.getColor("actionImageOverlayColor")))).setBackgroundDrawable(ViewUtils2.actionBackground());
		}
	}

	private void setupPollList() {
		// Replaces any earlier list, so each call starts from freshly loaded polls.
		polls = loadPolls();

		pollList = new RecyclerView(K());
		RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		pollList.setLayoutParams(layoutParams);
		// The margins are set on the same params object after it is attached, so they still apply
		// at the next layout.
		layoutParams.setMargins(0, 0, 0, 12);
		pollList.setHasFixedSize(true);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(K(), RecyclerView.HORIZONTAL, false);
		mLayoutManager.B0(true);
		pollList.setLayoutManager(mLayoutManager);
		pollList.setPadding(8, 0, 8, 0);

		View divider = new View(K());
		// -1 is MATCH_PARENT, so the divider spans the full width and is 1 dp high.
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(-1, ViewUtils2.dpToPx(1));
		layoutParams1.setMargins(0, 0, 0, ViewUtils2.dpToPx(2));

		divider.setLayoutParams(layoutParams1);
		divider.setBackgroundColor(Color.parseColor("#f4f6f8"));

		LinearLayout pollsListHolder = ViewUtils2.addContainer(rootView);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		layoutParams2.setMargins(12, 6, 12, 6);
		pollsListHolder.setLayoutParams(layoutParams2);
		pollsListHolder.addView(divider);
		pollsListHolder.addView(pollList);

		adapter = new PollAdapter(polls, this,K(), "10", true);
		dasdvswewpowieq_2 helper = new dasdvswewpowieq_2();
		helper.ergbrbfbfbbbbfb(pollList);

		pollList.uropiwpdzxcmvxn(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				super.onScrollStateChanged(recyclerView, newState);

				// State 0 is SCROLL_STATE_IDLE.
				if (newState == 0) {
					((LinearLayoutManager) recyclerView.getLayoutManager()).c1();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				((LinearLayoutManager) recyclerView.getLayoutManager()).c1();
				// Runs on every scroll step, so the visible poll items are refreshed while the
				// list moves.
				adapter.refreshVisibleItems();
			}
		});

		pollList.setAdapter(adapter);
	}

	/**
	 * Null becomes the bare keyword NULL; any other value is turned into a string, quoted and
	 * escaped, so O'Brien becomes 'O''Brien'.
	 */
	private static String sqlLiteral(Object value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Empty and "0" count as disabled. A null value throws inside the try, is caught, and also
	 * yields false.
	 */
	private boolean isEnabledValue(String val) {
		try {
			return !val.isEmpty() && !val.equalsIgnoreCase("0");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

}
