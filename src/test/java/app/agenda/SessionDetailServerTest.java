/*
 * Exercises the session detail screen's server-backed actions against an EventServer whose JSON
 * data holds sessions, agenda entries, meetings and ratings. Each test inserts matching local and
 * server sessions and opens the screen either directly or as the agenda view. It taps buttons,
 * then waits with await until the main looper and the server threads have settled. Assertions
 * compare the star's description, labels, toasts and dialogs with both the local tables and the
 * server's agenda array, so every change must land in both places.
 */
package app.agenda;

import static app.agenda.SessionDetailTestSupport.context;
import static app.agenda.SessionDetailTestSupport.currentEvent;
import static app.agenda.SessionDetailTestSupport.insert;
import static app.agenda.SessionDetailTestSupport.open;
import static app.agenda.SessionDetailTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.Cell;
import com.melvovio.app81358135.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import account.CurrentUser;
import database.Database;
import server.EventServer;

/** The session detail screen's server jobs: My Agenda, capacity, registration, meetings and ratings. */
@RunWith(RobolectricTestRunner.class)
public class SessionDetailServerTest {

    /**
     * A new server per test keeps agenda and rating data from carrying over between tests; it is
     * stopped after each one.
     */
    private EventServer server;

    @Before
    public void event() throws Exception {
        currentEvent();
        server = EventServer.start(0, new JSONObject().put("sessions", new JSONArray()).put("agenda", new JSONArray())
                .put("meetings", new JSONArray()).put("ratings", new JSONArray()));
        // Saving the base URL in HttpClient's preferences sends the app's requests to this server.
        prefs(HttpClient.PREFERENCES, HttpClient.KEY_BASE_URL, server.getBaseUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The session on 16/12/2026 from start to end, locally and on the server, with the extra local columns. */
    private void session(String id, String start, String end, int capacity, String... more) throws Exception {
        // The sixteen fixed entries are eight column/value pairs, and any extra pairs follow them.
        // The server copy gets only id, event, date, times and maximumcapacity, so capacity is
        // known to the server alone.
        String[] row = new String[16 + more.length];
        System.arraycopy(new String[]{"id", id, "eventid", "e1", "name", "Talk " + id, "isfull", "0", "date",
                "16/12/2026", "starttime", start, "endtime", end, "meeting", "0"}, 0, row, 0, 16);
        System.arraycopy(more, 0, row, 16, more.length);
        insert("sessions", row);
        server.data.getJSONArray("sessions").put(new JSONObject().put("id", id).put("eventid", "e1")
                .put("date", "16/12/2026").put("starttime", start).put("endtime", end).put("maximumcapacity", capacity));
    }

    private static void signIn(String registrantId) {
        prefs(CurrentUser.PREFERENCES, CurrentUser.KEY_REGISTRANT_ID, registrantId);
    }

    /**
     * The isFromAgenda extra opens the agenda variant, which has the star and the loading
     * indicator these tests wait on.
     */
    private static TCActivity agendaView(String id) {
        return open(new Intent().putExtra("id", id).putExtra("isFromAgenda", true));
    }

    /** Runs the main looper until {@code done} holds, while the server answers on its own threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Checks up to 2000 times, sleeping 5 ms between checks (about ten seconds), and idles the
        // looper after each sleep so posted callbacks run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String serverAgenda() {
        StringBuilder held = new StringBuilder();
        // Reads under the same lock the tests take when changing server.data. Entries become
        // "registrant:session" pairs separated by spaces, such as "r1:s2"; an empty agenda gives
        // an empty string.
        synchronized (server) {
            JSONArray agenda = server.data.optJSONArray("agenda");
            for (int i = 0; i < agenda.length(); i++) {
                held.append(agenda.optJSONObject(i).optString("registrantid")).append(':')
                        .append(agenda.optJSONObject(i).optString("sessionid")).append(' ');
            }
        }
        return held.toString().trim();
    }

    private static String star(TCActivity activity) {
        // The star's content description is either "Add to My Agenda" or "Remove from My Agenda",
        // which tells whether the session is in My Agenda.
        return String.valueOf(activity.findViewById(R.id.iv_agenda).getContentDescription());
    }

    private static void confirm() {
        // Clicks the positive button of the newest dialog, then runs whatever that click posted to
        // the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a missing dialog returns null; a dialog without a message gives the text "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static boolean inMyAgenda(String sessionId) {
        // has("id") is true only when findFirst returned a row carrying an id.
        return Database.findFirst("myagenda", "sessionid", sessionId).has("id");
    }

    /**
     * With the default local agenda, starring and unstarring change only the myagenda table.
     * Removal asks for confirmation, and the server agenda stays empty.
     */
    @Test
    public void starAddsAndRemovesWithALocalAgenda() throws Exception {
        session("s1", "09:00", "10:00", 0);
        TCActivity activity = agendaView("s1");

        activity.findViewById(R.id.iv_agenda).performClick();
        assertTrue(inMyAgenda("s1"));
        assertEquals("Remove from My Agenda", star(activity));

        activity.findViewById(R.id.iv_agenda).performClick();
        confirm();
        assertFalse(inMyAgenda("s1"));
        assertEquals("Add to My Agenda", star(activity));
        assertEquals("", serverAgenda());
    }

    @Test
    public void starWithAServerAgendaReplacesTheOverlappingSessionAndRemovesIt() throws Exception {
        // Turning off the local agenda makes the star go through the server. r1 already holds s1,
        // which overlaps s2 from 09:30 to 10:00.
        prefs("agenda", "local", false);
        signIn("r1");
        session("s1", "09:00", "10:00", 0);
        session("s2", "09:30", "11:00", 0);
        server.data.getJSONArray("agenda").put(new JSONObject().put("registrantid", "r1").put("sessionid", "s1"));
        TCActivity activity = agendaView("s2");
        // Waiting for the loading indicator to hide lets the opening sync copy the server agenda
        // into myagenda, which is why s1 is present locally.
        await(() -> activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertTrue(inMyAgenda("s1"));

        activity.findViewById(R.id.iv_agenda).performClick();
        assertEquals("You already have a session at this time. Replace it with this one?",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        confirm();
        // The whole agenda reloads after each answer: wait until the local rows have settled as well.
        await(() -> "Remove from My Agenda".equals(star(activity)) && inMyAgenda("s2") && !inMyAgenda("s1")
                && !activity.getSupportLoaderManager().hasRunningLoaders());
        assertEquals("r1:s2", serverAgenda());

        // Removing also needs confirmation and must leave the server agenda empty.
        activity.findViewById(R.id.iv_agenda).performClick();
        confirm();
        await(() -> "Add to My Agenda".equals(star(activity)) && !inMyAgenda("s2"));
        assertEquals("", serverAgenda());
    }

    @Test
    public void starAsksForLoginThenShowsFullAndLockedMessages() throws Exception {
        // s3 is full locally and has capacity 1 on the server. Nobody is signed in yet, so the
        // first tap only opens the login screen.
        prefs("agenda", "local", false);
        session("s3", "09:00", "10:00", 1, "isfull", "1");
        TCActivity activity = agendaView("s3");

        activity.findViewById(R.id.iv_agenda).performClick();
        assertEquals(Navigator.LOGIN, shadowOf(activity).getNextStartedActivity().getStringExtra(Navigator.EXTRA_SCREEN));

        signIn("r1");
        activity.findViewById(R.id.iv_agenda).performClick();
        assertEquals("Full", ShadowToast.getTextOfLatestToast());
        // The Full toast appears without any loader being created under id 100020.
        assertNull(activity.getSupportLoaderManager().getLoader(100020));

        // With the agenda locked, the same tap must leave the locked message as the latest toast.
        prefs("agenda", "locked", true);
        activity.findViewById(R.id.iv_agenda).performClick();
        assertEquals("Your agenda cannot be changed.", ShadowToast.getTextOfLatestToast());
        assertEquals("", serverAgenda());
    }

    @Test
    public void offlineTheAgendaViewOpensWithTouchesAllowed() throws Exception {
        signIn("r1");
        session("s1", "09:00", "10:00", 0);
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TCActivity activity = agendaView("s1");

        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * In the agenda view with registration on, registering and unregistering follow the server's
     * agenda. Then another registrant takes the single place, and both the register button and the
     * star must discover that from the server.
     */
    @Test
    public void registeringInTheAgendaFollowsTheServerAndASessionItReportsAtCapacityIsMarkedFull() throws Exception {
        prefs("agenda", "local", false);
        prefs("agenda", "registration", true);
        signIn("r1");
        session("s5", "09:00", "10:00", 1, "registrationrequired", "1", "isclosed", "0");
        TCActivity activity = agendaView("s5");
        await(() -> activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        LinearLayout labels = activity.findViewById(R.id.tag_container);
        // The first child of tag_container is the status label, which moves between Registration
        // required, Registered and Full.
        assertEquals("Registration required", ((TextView) labels.getChildAt(0)).getText().toString());

        activity.findViewById(R.id.session_register_button).performClick();
        await(() -> "Registered".equals(((TextView) labels.getChildAt(0)).getText().toString()));
        assertEquals("r1:s5", serverAgenda());
        activity.findViewById(R.id.session_unregister_button).performClick();
        confirm();
        // The whole-agenda reload after the answer also stores isfull: let it finish before the next step.
        await(() -> serverAgenda().isEmpty() && !inMyAgenda("s5") && !activity.getSupportLoaderManager().hasRunningLoaders());
        assertEquals("Registration required", ((TextView) labels.getChildAt(0)).getText().toString());

        // r2 takes the only place on the server while the screen still shows the session as open.
        // The next attempt must store isfull "1", hide the register button and show the capacity
        // toast.
        synchronized (server) {
            server.data.getJSONArray("agenda").put(new JSONObject().put("registrantid", "r2").put("sessionid", "s5"));
        }

        activity.findViewById(R.id.session_register_button).performClick();
        await(() -> "1".equals(Database.findFirst("sessions", "id", "s5").get("isfull")));
        assertEquals("Full", ((TextView) labels.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.session_register_button).getVisibility());
        assertEquals("This session has reached its maximum capacity.", ShadowToast.getTextOfLatestToast());
        assertEquals("r2:s5", serverAgenda());

        // Without registration: free on opening, then taken by another registrant before the star is tapped.
        session("N1", "11:00", "12:00", 1);
        TCActivity free = agendaView("N1");
        await(() -> free.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        // r3 takes N1 after the screen has loaded it as free, so the star tap learns about the
        // capacity only from the server's answer.
        synchronized (server) {
            server.data.getJSONArray("agenda").put(new JSONObject().put("registrantid", "r3").put("sessionid", "N1"));
        }
        // Clearing earlier toasts makes sure the awaited capacity message comes from this tap.
        ShadowToast.reset();
        free.findViewById(R.id.iv_agenda).performClick();
        await(() -> "This session has reached its maximum capacity.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", Database.findFirst("sessions", "id", "N1").get("isfull"));
        assertEquals("Full", label(free));
    }

    /**
     * The direct screen uses the _prev buttons. Each successful answer finishes the activity and
     * starts it again, and the test opens that started intent to see the new state.
     */
    @Test
    public void registerAndUnregisterFollowTheServer() throws Exception {
        prefs("agenda", "registration", true);
        signIn("r1");
        session("s6", "09:00", "10:00", 5, "registrationrequired", "1", "isclosed", "0");
        TCActivity activity = open(new Intent().putExtra("id", "s6"));
        assertEquals("Registration required", label(activity));

        activity.findViewById(R.id.session_register_button_prev).performClick();
        await(activity::isFinishing);
        assertEquals("r1:s6", serverAgenda());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        TCActivity registered = open(new Intent().putExtras(restart));
        assertEquals("Registered", label(registered));
        assertEquals(View.VISIBLE, registered.findViewById(R.id.session_unregister_button_prev).getVisibility());

        registered.findViewById(R.id.session_unregister_button_prev).performClick();
        await(registered::isFinishing);
        assertEquals("", serverAgenda());
        // Unregistering also removes the local persprog row for s6.
        assertEquals(0, Database.count("persprog", "sessionid", "s6"));

        synchronized (server) {
            // Closing s6 only on the server must still produce the closed alert, although the
            // local row keeps isclosed "0".
            server.data.getJSONArray("sessions").getJSONObject(0).put("isclosed", "1");
        }
        TCActivity closed = open(new Intent().putExtra("id", "s6"));
        closed.findViewById(R.id.session_register_button_prev).performClick();
        await(() -> "Registration for this session is closed.".equals(alertMessage()));
        assertEquals("", serverAgenda());

        // Full on the server only: OK on the capacity alert restarts the screen, which shows Full.
        session("P2", "11:00", "12:00", 1, "registrationrequired", "1", "isclosed", "0");
        synchronized (server) {
            server.data.getJSONArray("agenda").put(new JSONObject().put("registrantid", "r2").put("sessionid", "P2"));
        }
        TCActivity full = open(new Intent().putExtra("id", "P2"));
        full.findViewById(R.id.session_register_button_prev).performClick();
        await(() -> "This session has reached its maximum capacity.".equals(alertMessage()));
        confirm();
        TCActivity restarted = open(new Intent().putExtras(shadowOf(full).getNextStartedActivity()));
        assertEquals("Full", label(restarted));
        assertEquals(View.GONE, restarted.findViewById(R.id.session_register_button_prev).getVisibility());
    }

    private static String label(TCActivity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.tag_container)).getChildAt(0)).getText().toString();
    }

    /**
     * Accepting m1 must set both the server invite and the local persprog row to confirmed and
     * hide the buttons, while declining opens the decline screen for a result. m2 has no server
     * invite, so the server's error becomes the alert, and the buttons and local status stay as
     * they were.
     */
    @Test
    public void meetingAcceptTellsTheServerDeclineOpensTheDeclineScreenAndErrorsKeepTheButtons() throws Exception {
        signIn("r1");
        session("m1", "12:00", "12:30", 0, "meeting", "1");
        session("m2", "13:00", "13:30", 0, "meeting", "1");
        insert("attendees", "id", "r1", "firstname", "Ann", "name", "Lee");
        insert("persprog", "sessionid", "m1", "attendeeid", "r1", "meetingstatus", "awaiting response");
        insert("persprog", "sessionid", "m2", "attendeeid", "r1", "meetingstatus", "awaiting response");
        JSONObject invite = new JSONObject().put("sessionid", "m1").put("attendeeid", "r1")
                .put("meetingstatus", "awaiting response");
        server.data.getJSONArray("meetings").put(invite);
        TCActivity activity = open(new Intent().putExtra("id", "m1"));
        View buttons = activity.findViewById(R.id.confirmationbuttons);
        assertEquals(View.VISIBLE, buttons.getVisibility());

        activity.findViewById(R.id.decline).performClick();
        Intent decline = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Navigator.REQUEST_DECLINE, decline.getStringExtra(Navigator.EXTRA_SCREEN));

        activity.findViewById(R.id.accept).performClick();
        await(() -> buttons.getVisibility() == View.GONE);
        // invite is the object placed in the server's meetings array, so the server's update can
        // be read through this reference.
        assertEquals("confirmed", invite.getString("meetingstatus"));
        assertEquals("confirmed", Database.findFirst("persprog", "sessionid", "m1").get("meetingstatus"));
        Spanned attendees = (Spanned) SessionDetailTestSupport.row(activity.findViewById(R.id.contentbox1),
                "  Ann Lee").title.getText();
        assertEquals(R.drawable.meeting_accepted, shadowOf(attendees.getSpans(0, 1, ImageSpan.class)[0]
                .getDrawable()).getCreatedFromResId());

        TCActivity uninvited = open(new Intent().putExtra("id", "m2"));
        uninvited.findViewById(R.id.accept).performClick();
        await(() -> "You are not invited to this meeting.".equals(alertMessage()));
        assertEquals(View.VISIBLE, uninvited.findViewById(R.id.confirmationbuttons).getVisibility());
        assertEquals("awaiting response", Database.findFirst("persprog", "sessionid", "m2").get("meetingstatus"));
    }

    /**
     * The server already holds a 5 from r2 and the user rates 3. The expected average is (5 + 3) /
     * 2 = 4.0 over 2 ratings, and the new rating is stored second in the server's array.
     */
    @Test
    public void ratingCellShowsTheServersRatingAfterTheUserRatesThenTheOverviewOrTheRatedMessage() throws Exception {
        signIn("r1");
        session("s7", "09:00", "10:00", 0, "allowSessionRating", "1");
        insert("launchers", "id", "l106", "eventid", "e1", "moduletypeid", "106", "title", "Ratings");
        insert("ratingsnreviewssettings", "eventid", "e1", "showratings", "1", "allowsessionratings", "1",
                "showreviews", "1", "allowsessionreviews", "0");
        TCActivity activity = open(new Intent().putExtra("id", "s7"));
        TextView description = activity.findViewById(R.id.tv_rating_description);
        await(() -> "No ratings yet".equals(description.getText().toString()));
        synchronized (server) {
            server.data.getJSONArray("ratings").put(new JSONObject().put("sessionid", "s7").put("registrantid", "r2")
                    .put("rating", 5).put("review", "Clear").put("name", "Alan Turing"));
        }

        activity.findViewById(R.id.view_rating).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The popup's content view holds the RatingBar as its first child.
        RatingBar stars = (RatingBar) ((ViewGroup) shadowOf(popup).getView()).getChildAt(0);
        stars.setRating(3);
        confirm();
        await(() -> "2 ratings · You rated 3.0".equals(description.getText().toString()));
        assertEquals("4.0", ((TextView) activity.findViewById(R.id.tv_rating_value)).getText().toString());
        assertEquals(4.0f, ((RatingBar) activity.findViewById(R.id.rb_speaker)).getRating(), 0.01f);
        assertEquals(3.0, server.data.getJSONArray("ratings").getJSONObject(1).getDouble("rating"), 0.01);

        activity.findViewById(R.id.view_rating).performClick();
        // Once the user has rated, a tap shows the overview: average, count, then each review
        // followed by its author's name in brackets.
        await(() -> "4.0 · 2 ratings\nClear (Alan Turing)".equals(alertMessage()));

        // With ratings and reviews both hidden, the tap instead toasts that the session was
        // already rated.
        ContentValues hidden = new ContentValues();
        hidden.put("showratings", "0");
        hidden.put("showreviews", "0");
        Database.update("ratingsnreviewssettings", hidden, "eventid = ?", new String[]{"e1"});
        activity.findViewById(R.id.view_rating).performClick();
        assertEquals("You have already rated this session.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The server holds 5, 3 and the user's own 2, sent from another device. The count is 3, the
     * average (5 + 3 + 2) / 3 = 3.33 shows as 3.3, and the own rating is matched by registrant id
     * even though the device differs.
     */
    @Test
    public void ratingCellShowsTheServersRatingsAndOwnRatingWhenTheScreenOpens() throws Exception {
        signIn("r1");
        session("V4", "09:00", "10:00", 0, "allowSessionRating", "1");
        insert("launchers", "id", "l106", "eventid", "e1", "moduletypeid", "106", "title", "Ratings");
        insert("ratingsnreviewssettings", "eventid", "e1", "showratings", "1", "allowsessionratings", "1");
        JSONArray ratings = server.data.getJSONArray("ratings");
        ratings.put(new JSONObject().put("sessionid", "V4").put("registrantid", "r2").put("rating", 5));
        ratings.put(new JSONObject().put("sessionid", "V4").put("registrantid", "r3").put("rating", 3));
        ratings.put(new JSONObject().put("sessionid", "V4").put("registrantid", "r1").put("rating", 2)
                .put("deviceid", "another device"));
        TCActivity activity = open(new Intent().putExtra("id", "V4"));
        TextView description = activity.findViewById(R.id.tv_rating_description);
        await(() -> "3 ratings · You rated 2.0".equals(description.getText().toString()));

        activity.findViewById(R.id.view_rating).performClick();
        await(() -> "3.3 · 3 ratings".equals(alertMessage()));
    }
}
