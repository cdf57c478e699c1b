package app.agenda;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.agenda.AgendaTimeUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.BroadcastUtils;
import com.melvovio.app.utils.ConfigStore;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ModuleUtils;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.TimeZoneHelper;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.LabelView;
import com.melvovio.app81358135.R;
import db.Database;
import java.util.ArrayList;
import java.util.List;
import loaders.RequestLoader;
import poll.PollAdapter;
import poll.PollListener;
import resources.StringResources;
import user.CurrentUser;

/**
 * Detail screen for one agenda session. The three loader ids below are distinct so session fetch,
 * registration and whole-event agenda requests can be in flight together; reusing one id replaces
 * that kind of request instead of starting a second one.
 */
public class SessionDetailFragment extends BaseFragment implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Object>,
		PollListener {

	private static final int LOADER_AGENDA_SESSION_GET = 100020;
	private static final int LOADER_AGENDA_SESSION_REGISTER = 100021;

	private static final int LOADER_AGENDA_SESSION_EVENT = 100032;

	private LoadSessionTask loadTask;
	private ConfigStore confbagHelper;
	private volatile String sessionId;
	private boolean inAgendaView;
	private boolean isInMyAgenda;
	private int requestCount;
	private boolean isAwaitingResponse;

	PostData session;
	private Cell attendeeCell;

	private TextView titleView;
	private TextView declineButton;
	private LinearLayout containerLayout;
	private ImageView starView;
	LinearLayout eventContainer;

	private RecyclerView pollList;
	View rootView;
	private PollAdapter adapter;

	private ProgressDialog loadingDialog;

    @Override
    public void X0() {
        super.X0();
        
        // Cancel the pending load first so it cannot deliver a result to a fragment that is being
        // torn down.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // The adapter is stopped before it is released, and the field is cleared even when it was
        // already null.
        if (adapter != null) {
            adapter.stop();
            adapter.release();
        }
        adapter = null;
        BroadcastUtils.unregister(getContext(), unreadReceiver);
    }
    
	public void updateAgendaLocally(Object object, boolean isUpdate) {
		String registeredid = Settings.Secure.getString(getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		PostData session = (PostData) object;
		String sessionid = session.get("id");

		final ContentValues values = new ContentValues();
		values.put("sessionid", session.get("id"));
		values.put("eventid", EventSession.getInstance()
				.getEventId());
		values.put("registrantid", registeredid);
		try {

			final PostData row = Database.getRow(
					"myagenda", "sessionid", sessionid);

			// Upsert keyed on sessionid, so saving the same session twice updates its row instead
			// of adding a duplicate.
			if (row.has("id")) {
				Database.update(
						"myagenda", values, "sessionid=?",
						new String[] { sessionid });
			} else {
				Database.insert(
						"myagenda", values);
			}

			// The screen is only touched when this fragment shows the saved session; the id
			// comparison ignores case. Saves for other sessions only reach the database.
			if (inAgendaView && sessionid.equalsIgnoreCase(sessionId)) {
				// While a registration response is pending, the registered layout is shown instead
				// of the filled star.
				if (isAwaitingResponse) {
					showRegistered(titleView, declineButton, containerLayout,
							false);
				} else {
					starView.setImageDrawable(ViewUtils2
							.getTintedDrawable(K(),
									R.drawable.ic_star_filled, StringResources
											.getColor("actionImageOverlayColor")));
					starView.setContentDescription(StringResources
							.getString("general_label_remove_agenda"));
				}
				isInMyAgenda = true;
			}
		} catch (final Exception e) {
			AppInfo.Logger.error("ADD AGENDA LOCALLY",
					"Error while updating dttb MY AGENDA ADD LOCALLY "
							+ e.getMessage());
		}finally{
			// Runs on success and on failure, so the progress dialog never stays open after a save
			// attempt.
			hideProgress();
		}

	}

    @Override
    public void Z0() {
        super.Z0();
        // Only view and helper references are cleared here; session data and flags survive for
        // when the view is rebuilt.
        pollList = null;
        rootView = null;
        eventContainer = null;
        confbagHelper = null;
        loadingDialog = null;
        attendeeCell = null;
        baseView = null;
    }

	public void requestAgendaSync(Object object, Object object2) {
		PostData session = (PostData) object;
		PostData localSession = (PostData) object2;

		List<ParcelableNameValuePair> values = new ArrayList<ParcelableNameValuePair>();
		// The event id comes from the session shown on this screen, not from the session passed
		// in.
		values.add(new ParcelableNameValuePair("eventid", this.session
				.get("eventid")));
		values.add(new ParcelableNameValuePair("sessionid", session
				.get("id")));

		final AgendaRequestObject requestObject = new AgendaRequestObject(
				values, false);

		// A linked session is sent only when a local counterpart exists; otherwise the request
		// carries just event and session ids.
		if (localSession != null) {
			requestObject.setLinkedSessionId(localSession
					.get("id"));
		}
		final AsyncInputOperations data = new AsyncInputOperations(
				LOADER_AGENDA_SESSION_REGISTER, requestObject);

		final Bundle args = new Bundle();
		args.putParcelable("agendaRequestObject", data);

		// Restart the loader when it already exists, otherwise create it
		final Loader<Object> inTask = (Loader<Object>) K()
				.urwoiwwqwpeowwx()
				.wergergesddfbwq(LOADER_AGENDA_SESSION_REGISTER);
		if (null != inTask) {
			K().urwoiwwqwpeowwx().kvnkasjvnaksdsj(LOADER_AGENDA_SESSION_REGISTER,
					args, this).skjfnskeroirteq();
		} else {
			K().urwoiwwqwpeowwx().wergeegkjgrgern(LOADER_AGENDA_SESSION_REGISTER,
					args, this).skjfnskeroirteq();
		}

	}

    @Override
    public boolean g1(MenuItem item) {
        switch (item.getItemId()) {
            // Both branches fall through to the super call, so handling an item here does not stop
            // the base class from seeing it too.
            case Options.SHARE:
                shareSession();
                break;
            case Options.NOTES:
                // Notes need a signed-in user; otherwise the login flow starts and nothing is
                // tracked.
                if(CurrentUser.isLoggedIn()){
                    Intent notes = new Intent();
                    notes.putExtra("type", "sessions");
                    notes.putExtra("typeid", sessionId);
                    notes.putExtra("eventid", session.get("eventid"));
                    notes.putExtra("displayTitle",
                            session.get("name"));

                    Navigator.open(K(), notes,
                            Navigator.NOTES, session
                                    .getOrDefault("name", ""));
                    Analytics.instance.trackEvent("notes", "session", sessionId);
                } else{
                    requestLogin();
                }
                break;
        }
        return super.g1(item);
    }

	@Override
	public Loader<Object> onCreateLoader(int loaderId, Bundle arg1) {

		AsyncInputOperations data = null;
		// The loader id is not read here. The operation id travels inside the parcel, so every
		// loader id builds the same kind of loader. With no args the loader gets null.
		if (null != arg1) {
			data = (AsyncInputOperations) arg1
					.getParcelable("agendaRequestObject");
		}

		return new RequestLoader<Object>(K(),
				new AgendaTimeUtils(K()), data);
	}

	private static interface Options {

		/**
		 * Menu item ids matched in g1.
		 */
		public static final int SHARE = 498;
		public static final int NOTES = 5344;

	}

	public View createSessionView(final PostData session) {

		View cell = LayoutInflater.from(K()).inflate(R.layout.cell_session,
				null);
		int textColor = StringResources.getColor("textcolor");
		cell.findViewById(R.id.sep).setBackgroundColor(
				Color.parseColor("#22222222"));
		cell.findViewById(R.id.sep).setVisibility(View.VISIBLE);

		final TextView title = (TextView) cell.findViewById(R.id.text);
		final TextView time = (TextView) cell.findViewById(R.id.sub1);
		final TextView speakers = (TextView) cell.findViewById(R.id.sub2);
		title.setTextColor(textColor);
		time.setTextColor(textColor);
		speakers.setTextColor(textColor);
		// Single quotes in the id are doubled so the id cannot end the SQL string literal early.
		List<PostData> spks = Database.query("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '"
				+ String.valueOf(session.get("id")).replace("'", "''") + "' ORDER BY name;");

		String speakersName = "";
		if (spks.size() > 0) {
			int len = spks.size();
			for (int i = 0; i < len; i++) {

				PostData speaker = spks.get(i);
                String fullName = StringUtils.concat(speaker.get("firstname"),
                        speaker.get("name"));
                speakersName += fullName;
				// A separator goes only between names: two speakers give "A B, C D", with no
				// trailing comma.
				if (i != len - 1) {
					speakersName += ", ";
				}
			}
		}
		if (speakersName.equals("")) {
			speakersName = "";
		}

		String sessionTime = StringUtils.concat(
                TimeFormatter.formatTime(K(),
						session.getOrDefault("starttime", "").replace(
								"h", ":"), "HH:mm"),
                "-", TimeFormatter.formatTime(K(),
						session.getOrDefault("endtime", "")
								.replace("h", ":"), "HH:mm"),
                TimeZoneHelper.getTimeZoneLabel(EventSession.getInstance().getEventId()));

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
			LinearLayout tagContainer = (LinearLayout) cell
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

			// A session that needs no registration itself still gets the "registration required"
			// tag when any child session needs it. This happens only while registration is enabled
			// and the agenda has not been loaded yet.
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
					tagContainer.addView(new LabelView(ctx, strreq, -1,
							textcolorreq));
				}

			} else {

				tagContainer.setVisibility(View.VISIBLE);

				// The session counts as registered when any persprog row holds its id.
				boolean registered = Database.count(
						"persprog",
                        "sessionid", session
                        .getOrDefault("id", "")) > 0;
				boolean isClosed = session.get("isclosed")
                        .equals("1");
				boolean isFull = session.get("isfull")
                        .equals("1");
				if (isFull) {
					tagContainer.addView(new LabelView(ctx, strfull, -1,
							textcolorfull));
				}

				if (isClosed) {
					tagContainer.addView(new LabelView(ctx, strclosed, -1,
							textcolorclosed));
				}

				// The "registration required" tag is shown only when the user is not registered
				// and the session is neither full nor closed. Full and closed tags can appear
				// together.
				if (registered) {
					tagContainer.addView(new LabelView(ctx, strreg, -1,
							textcolorreg));
				} else if (!isFull && !isClosed) {
					tagContainer.addView(new LabelView(ctx, strreq, -1,
							textcolorreq));
				}

			}

		}

		cell.setBackgroundDrawable(ViewUtils2.getCellBackground());

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putExtra("id", session.get("id"));

				Navigator.open(K(),
						intent,
						Navigator.SESSION_DETAIL,
                        StringResources.getString("session_title_detail"));
			}
		};

		cell.setOnClickListener(listener);
		// Set after the cell background drawable, so premium sessions replace it with a flat
		// color.
		if (null != session.get("premium")) {
			cell.setBackgroundColor(StringResources
					.getColor("premiumCellBgColor"));
		}
		return cell;
	}

	public void loadAgendaSession(Object obj) {

		PostData session = (PostData) obj;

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

		final Loader<Object> inTask = (Loader<Object>) K()
				.urwoiwwqwpeowwx()
				.wergergesddfbwq(LOADER_AGENDA_SESSION_GET);
		if (null != inTask) {
			K().urwoiwwqwpeowwx().kvnkasjvnaksdsj(LOADER_AGENDA_SESSION_GET,
					args, this).skjfnskeroirteq();
		} else {
			K().urwoiwwqwpeowwx().wergeegkjgrgern(LOADER_AGENDA_SESSION_GET, args,
					this).skjfnskeroirteq();
		}

	}

	public void loadAgendaForEvent() {
		final boolean canProceed = NetworkUtils
				.isConnected(K());
		// No request is made offline, after the agenda is already loaded, or when sync or
		// registration is off. In those cases the method does nothing.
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

			final Loader<Object> inTask = (Loader<Object>) K()
					.urwoiwwqwpeowwx()
					.wergergesddfbwq(LOADER_AGENDA_SESSION_EVENT);
			if (null != inTask) {
				K().urwoiwwqwpeowwx().kvnkasjvnaksdsj(
						LOADER_AGENDA_SESSION_EVENT, args, this)
						.skjfnskeroirteq();
			} else {
				K().urwoiwwqwpeowwx().wergeegkjgrgern(
						LOADER_AGENDA_SESSION_EVENT, args, this).skjfnskeroirteq();
			}

		}
	}
}
