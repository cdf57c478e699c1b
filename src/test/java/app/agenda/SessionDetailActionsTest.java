/*
 * Drives the session detail screen under Robolectric and checks what its rows and menu start: the
 * attendee list with meeting-status icons, sharing, calendar export, question rows, the chat row
 * and the polls strip. Each test inserts database rows through the shared support helpers and
 * opens the screen with an id extra. It then finds rows by their displayed text and inspects the
 * intents the shadow activity records. The polls test opens the screen before and after inserting
 * a launcher row, to show that the strip depends on it.
 */
package app.agenda;

import static app.agenda.SessionDetailTestSupport.context;
import static app.agenda.SessionDetailTestSupport.currentEvent;
import static app.agenda.SessionDetailTestSupport.insert;
import static app.agenda.SessionDetailTestSupport.open;
import static app.agenda.SessionDetailTestSupport.prefs;
import static app.agenda.SessionDetailTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.Cell;
import com.melvovio.app81358135.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import account.CurrentUser;
import database.Database;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailActionsTest {

    /**
     * Runs before each test so every screen opens with a current event.
     */
    @Before
    public void event() {
        currentEvent();
    }

    /**
     * Inserts a session with its id, eventid e1, name "Talk <id>" and meeting "0", then appends
     * any extra column/value pairs. Passing "meeting", "1" therefore repeats the meeting column
     * after the default.
     */
    private static void session(String id, String... more) {
        String[] row = new String[8 + more.length];
        System.arraycopy(new String[]{"id", id, "eventid", "e1", "name", "Talk " + id, "meeting", "0"}, 0, row, 0, 8);
        System.arraycopy(more, 0, row, 8, more.length);
        insert("sessions", row);
    }

    /**
     * Both helpers look in contentbox1, where the opened screen's fragment and views are found.
     */
    private static Fragment fragment(TCActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    private static View screen(TCActivity activity) {
        return activity.findViewById(R.id.contentbox1);
    }

    /**
     * Meeting m1 has three invitees with different statuses and m2 has one. With several attendees
     * the row opens the attendee list; with one it opens that attendee's detail.
     */
    @Test
    public void meetingAttendeesShowTheirResponseIconsAndOpenTheListOrTheAttendee() {
        session("m1", "meeting", "1");
        session("m2", "meeting", "1");
        insert("attendees", "id", "a1", "firstname", "Ann", "name", "Lee");
        insert("attendees", "id", "a2", "firstname", "Bob", "name", "Stone");
        insert("attendees", "id", "a3", "firstname", "Cid", "name", "Moe");
        insert("persprog", "sessionid", "m1", "attendeeid", "a1", "meetingstatus", "confirmed");
        insert("persprog", "sessionid", "m1", "attendeeid", "a2", "meetingstatus", "declined");
        insert("persprog", "sessionid", "m1", "attendeeid", "a3", "meetingstatus", "awaiting response");
        insert("persprog", "sessionid", "m2", "attendeeid", "a2", "meetingstatus", "confirmed");

        TCActivity activity = open(new Intent().putExtra("id", "m1"));
        // Names are joined by newlines, each prefixed with two spaces. The icons are expected in
        // the same order as the names: confirmed, declined, awaiting response.
        Cell attendees = row(screen(activity), "  Ann Lee\n  Bob Stone\n  Cid Moe");
        Spanned text = (Spanned) attendees.title.getText();
        ImageSpan[] icons = text.getSpans(0, text.length(), ImageSpan.class);
        int[] expected = {R.drawable.meeting_accepted, R.drawable.meeting_declined, R.drawable.meeting_pending};
        for (int i = 0; i < 3; i++) {
            // getCreatedFromResId tells which drawable resource each span was built from.
            assertEquals(expected[i], shadowOf(icons[i].getDrawable()).getCreatedFromResId());
        }
        attendees.performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.SESSION_ATTENDEES, list.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("m1", list.getStringExtra("sessionid"));

        TCActivity single = open(new Intent().putExtra("id", "m2"));
        row(screen(single), "  Bob Stone").performClick();
        Intent attendee = shadowOf(single).getNextStartedActivity();
        assertEquals(Navigator.DETAIL, attendee.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("a2", attendee.getStringExtra("id"));
    }

    @Test
    public void shareMenuSharesTheSessionName() {
        session("s1");
        insert("launchers", "id", "l10", "eventid", "e1", "moduletypeid", "10", "title", "Agenda");
        TCActivity activity = open(new Intent().putExtra("id", "s1"));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(498));

        shadowOf(activity).clickMenuItem(498);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Talk s1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The first tap only requests permissions with code 82 and inserts nothing. Once the
     * permissions are granted and the result is delivered, a calendar event is inserted and its
     * positive id is stored in exported_calendar_id.
     */
    @Test
    public void calendarRowAddsAndRemovesTheEventOnceAllowed() {
        session("s1", "startdate", "2026-12-16 09:30:00", "enddate", "2026-12-16 10:30:00", "locationname", "Hall A");
        TCActivity activity = open(new Intent().putExtra("id", "s1"));
        String[] permissions = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_COARSE_LOCATION};

        row(screen(activity), "Add to calendar").performClick();
        assertEquals(82, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(82, permissions, new int[]{0, 0});
        assertEquals(CalendarContract.Events.CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        String stored = Database.findFirst("sessions", "id", "s1").get("exported_calendar_id");
        assertTrue(Long.parseLong(stored) > 0);

        // Removing deletes the event whose URI ends with the stored id and resets the column to
        // "0". A second add must insert again and flip the row back.
        row(screen(activity), "Remove from calendar").performClick();
        assertEquals(stored, shadowOf(activity.getContentResolver()).getDeleteStatements().get(0).getUri().getLastPathSegment());
        assertEquals("0", Database.findFirst("sessions", "id", "s1").get("exported_calendar_id"));

        row(screen(activity), "Add to calendar").performClick();
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertNotNull(row(screen(activity), "Remove from calendar"));
        assertTrue(Long.parseLong(Database.findFirst("sessions", "id", "s1").get("exported_calendar_id")) > 0);
    }

    /**
     * Ordinary users see an Ask row and the native Speaker Q&A launcher row. A registrant with the
     * moderator role sees Questions instead of Ask.
     */
    @Test
    public void questionRowsOpenTheAskScreenTheListOrTheLauncherPages() {
        session("s1", "allowQandA", "1", "allowSessionRating", "1");
        insert("launchers", "id", "l102", "eventid", "e1", "moduletypeid", "102", "title", "Ask");
        insert("launchers", "id", "l61", "eventid", "e1", "moduletypeid", "61", "title", "Speaker Q&A", "displaytype", "native");
        // This launcher's mobileurl already has a query, so the screen is expected to append
        // rateobject and rateobjectid with an ampersand.
        insert("launchers", "id", "l60", "eventid", "e1", "moduletypeid", "60", "title", "Rate", "mobileurl", "https://rate.example/?e=1");
        // allowanonymous "1" is expected to reach the ask intent as the anonymous extra, and
        // displayquestions "0" keeps the Questions row hidden.
        insert("questionsettings", "eventid", "e1", "allowanonymous", "1", "displayquestions", "0");

        TCActivity activity = open(new Intent().putExtra("id", "s1"));
        assertNull(row(screen(activity), "Questions"));
        row(screen(activity), "Ask").performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.ASK_QUESTION, ask.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("s1", ask.getStringExtra("sessionid"));
        assertEquals("e1", ask.getStringExtra("eventid"));
        assertTrue(ask.getBooleanExtra("anonymous", false));
        row(screen(activity), "Speaker Q&A").performClick();
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.launcher, launcher.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("l61", launcher.getStringExtra("launcherid"));
        row(screen(activity), "Rate").performClick();
        assertEquals("https://rate.example/?e=1&rateobject=session&rateobjectid=s1",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Signing in as u1, whose roles include moderator, changes which question row is shown.
        prefs(CurrentUser.PREFERENCES, CurrentUser.KEY_REGISTRANT_ID, "u1");
        insert("registrant", "id", "u1", "reg_roles", "moderator,attendee");
        TCActivity moderator = open(new Intent().putExtra("id", "s1"));
        assertNull(row(screen(moderator), "Ask"));
        row(screen(moderator), "Questions").performClick();
        assertEquals(Navigator.QUESTION_LIST, shadowOf(moderator).getNextStartedActivity().getStringExtra(Navigator.EXTRA_SCREEN));
    }

    /**
     * Twelve unread messages display as "9+". The launcher-update broadcast makes the open screen
     * reread the count, and tapping the row hides the badge before opening the conversation.
     */
    @Test
    public void chatRowShowsTheUnreadCountCappedAtNine() {
        session("s1", "enablesessionchat", "1", "sessionChatConversationId", "c1", "pubnubchannelid", "ch1");
        insert("launchers", "id", "l101", "eventid", "e1", "moduletypeid", "101", "title", "Chat");
        insert("messagingsettings", "eventid", "e1", "enablechat", "1");
        insert("conversation", "id", "c1", "unreadcount", "12");

        TCActivity activity = open(new Intent().putExtra("id", "s1"));
        Cell chat = row(screen(activity), "Session Chat");
        assertEquals("9+", chat.badgeView.getText().toString());
        assertEquals(View.VISIBLE, chat.badgeView.getVisibility());

        Database.getDatabase().execSQL("UPDATE conversation SET unreadcount = '4'");
        // The action is the package name followed by ACTION_UPDATE_LAUNCHER, limited to this
        // package. Idling the main looper delivers it.
        activity.sendBroadcast(new Intent(activity.getPackageName() + "ACTION_UPDATE_LAUNCHER").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", chat.badgeView.getText().toString());

        chat.performClick();
        assertEquals(View.GONE, chat.badgeView.getVisibility());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.chat, opened.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("c1", opened.getStringExtra("id"));
    }

    /**
     * Depth-first search for the first RecyclerView in the tree. It returns null when there is
     * none, which is how the polls test detects a missing strip.
     */
    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        // The instanceof check in the loop condition ends the loop at once for plain views, so the
        // cast is reached only for ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only s1's visible poll counts: p2 is hidden and p3 belongs to s2. Without a polls launcher
     * (module type 110) the screen has no RecyclerView at all.
     */
    @Test
    public void pollsStripShowsTheSessionsVisiblePolls() {
        session("s1");
        session("s2");
        insert("votingpolls", "id", "p1", "eventid", "e1", "sessionid", "s1", "title", "Best talk?", "visible", "1");
        insert("votingpolls", "id", "p2", "eventid", "e1", "sessionid", "s1", "title", "Hidden", "visible", "0");
        insert("votingpolls", "id", "p3", "eventid", "e1", "sessionid", "s2", "title", "Other", "visible", "1");
        assertNull(recycler(screen(open(new Intent().putExtra("id", "s1")))));

        insert("launchers", "id", "l110", "eventid", "e1", "moduletypeid", "110", "title", "Polls");
        RecyclerView polls = recycler(screen(open(new Intent().putExtra("id", "s1"))));
        assertEquals(1, polls.getAdapter().getItemCount());
        // Creating and binding a holder directly checks the card title without depending on the
        // list having laid out its children.
        RecyclerView.ViewHolder card = polls.getAdapter().createViewHolder(polls, 0);
        polls.getAdapter().bindViewHolder(card, 0);
        assertEquals("Best talk?", ((android.widget.TextView) card.itemView).getText().toString());
    }
}
