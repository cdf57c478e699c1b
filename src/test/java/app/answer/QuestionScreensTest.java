/*
 * Robolectric tests of the ask-question and answer screens, driven through TCActivity against a
 * local EventServer whose JSON data the app's requests read and change. Each test seeds the server
 * and its base URL, the signed-in user in shared preferences and local database rows. It then
 * opens a screen with Navigator's intent, clicks its menu items and checks both what the screen
 * shows and what reached the server's data. Background loaders are waited for with await, which
 * sleeps and idles the main looper until a condition holds, and snackbar reads the message shown
 * and then lets it time out. startServer must run before openAnswer, which builds picture URLs
 * from the server's base URL.
 */
package app.answer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app81358135.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import account.CurrentUser;
import database.Database;
import localization.StringResources;
import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by startServer and stopped after each test; it stays null in the test that opens its own
     * socket, so stopServer skips it there.
     */
    private EventServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** The server stand-in with registrant r2 (login "alan"), speaker sp1 (registrant r2) and question 1 to sp1. */
    private void startServer() throws Exception {
        // Registrant r2 with secret s2 is the account the answer tests sign in as; question 1 is
        // the server's only question at the start, so a newly asked one lands at index 1 of the
        // questions array.
        JSONObject data = new JSONObject()
                .put("registrants", new JSONArray().put(new JSONObject().put("id", "r2").put("login", "alan")
                        .put("secret", "s2")))
                .put("speakers", new JSONArray().put(new JSONObject().put("id", "sp1").put("registrantid", "r2"))
                        .put(new JSONObject().put("id", "sp2")))
                .put("questions", new JSONArray().put(new JSONObject().put("id", "1").put("eventid", "e1")
                        .put("question_speakerid", "sp1").put("question_description", "Why?")
                        .put("question_isanswered", "0")));
        server = EventServer.start(0, data);
        // Saving the base URL under HttpClient's preferences sends the app's requests to this
        // server.
        context.getSharedPreferences(HttpClient.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(HttpClient.KEY_BASE_URL, server.getBaseUrl()).commit();
    }

    private void signIn(String registrantId, String login, String secret) {
        // commit writes the credentials at once; the refused-answer test signs in again on an
        // already open screen and the next send uses the new secret.
        context.getSharedPreferences(CurrentUser.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CurrentUser.KEY_REGISTRANT_ID, registrantId).putString(CurrentUser.KEY_LOGIN, login)
                .putString(CurrentUser.KEY_SECRET, secret).commit();
    }

    private static void insert(String table, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        Database.getDatabase().insert(table, null, row);
    }

    private static void speaker(String id, String firstName, String name, String allowQandA, String sessionId) {
        // Each speaker gets its own registrant id r-<id> and a speaker_session row linking it to
        // sessionId; allowQandA is the string 1 or 0.
        insert("speakers", "id", id, "eventid", "e1", "firstname", firstName, "name", name, "company", "Lab",
                "registrantid", "r-" + id, "allowQandA", allowQandA);
        insert("speaker_session", "speakerid", id, "sessionid", sessionId);
    }

    private TCActivity open(String screen, Intent extras) {
        // Keynote is the title handed to the screen; the first test checks that it appears in the
        // action bar.
        Intent intent = Navigator.intentFor(context, extras, screen, "Keynote");
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Waits for the loaders' background work and runs what they post to the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checked once before any wait, so a condition that already holds costs no sleep.
        boolean reached = done.getAsBoolean();
        // At most 1000 rounds of 5 ms, about five seconds of real time, for background threads to
        // finish; each round idles the main looper to run what they posted, and the assertion
        // fails if the condition never holds.
        for (int i = 0; i < 1000 && !reached; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
            reached = done.getAsBoolean();
        }
        assertTrue(reached);
    }

    private JSONArray questions() throws Exception {
        // Reads the server's live data, so it includes questions the app has added or changed.
        return server.data.getJSONArray("questions");
    }

    /** The text of the Snackbar shown; "" when none is. Then lets it time out, so the next one shows at once. */
    private static String snackbar(TCActivity activity) {
        // Half a second of looper time lets the Snackbar come up before the tree is searched.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        // Five more seconds of looper time let it time out and go; the TextView found keeps its
        // text, which is read afterwards.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // When more than one snackbar_text view is in the tree, the last one found in pre-order is
        // used.
        return found.isEmpty() ? "" : ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    private static void collect(View view, List<View> found) {
        // Matches by the Material library's snackbar_text id anywhere under the decor view.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * The found view is cast to TextView, so the id must name one; an EditText qualifies.
     */
    private static void type(TCActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(TCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void askListsTheSessionsSpeakersAndSendsTheQuestionToThePickedOne() throws Exception {
        startServer();
        signIn("r1", "ada", "s1");
        insert("registrant", "id", "r1", "firstname", "Ada", "name", "Lovelace", "company", "Analytical");
        // sp3 has Q&A turned off and sp4 belongs to session s2, so the picker for s1 should offer
        // rows only for sp1 and sp2.
        speaker("sp1", "Alan", "Turing", "1", "s1");
        speaker("sp2", "Grace", "Hopper", "1", "s1");
        speaker("sp3", "Edsger", "Dijkstra", "0", "s1");
        speaker("sp4", "Barbara", "Liskov", "1", "s2");
        TCActivity activity = open(Navigator.ASK_QUESTION,
                new Intent().putExtra("sessionid", "s1").putExtra("eventid", "e1").putExtra("anonymous", false));
        // The speaker name reads None once the loader has finished; waiting for it keeps the later
        // clicks from racing the load.
        await(() -> text(activity, R.id.tv_speaker_name).equals("None"));
        assertEquals("Ada Lovelace", text(activity, R.id.tv_name_attendee));
        assertEquals("Keynote", activity.getSupportActionBar().getTitle().toString());

        activity.findViewById(R.id.iv_arrow_down).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycle_view_speakers);
        // Three rows with sp3 and sp4 left out; row 1 shows sp2, and clicking row 2 picks sp1, so
        // the rows are not in insertion order.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Grace Hopper",
                ((TextView) list.getChildAt(1).findViewById(R.id.text_view_speaker_name)).getText().toString());
        list.getChildAt(2).performClick();
        assertEquals("Alan Turing", text(activity, R.id.tv_speaker_name));

        // The outer spaces and the angle brackets check that the sent text is trimmed and
        // HTML-escaped.
        type(activity, R.id.tv_question, "  Can machines <think>?  ");
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(9000));
        // Menu item 9000 sends the question, and the screen finishes only after the send has gone
        // through.
        shadowOf(activity).clickMenuItem(9000);
        await(activity::isFinishing);

        // Index 1, because index 0 is the question the server started with; registrant r1 comes
        // from signIn and anonymous is 0 from the extra.
        JSONObject sent = questions().getJSONObject(1);
        assertEquals("Can machines &lt;think&gt;?", sent.getString("question_description"));
        assertEquals("sp1", sent.getString("question_speakerid"));
        assertEquals("r1", sent.getString("question_registrantid"));
        assertEquals("0", sent.getString("question_anonymous"));
        assertEquals("s1", sent.getString("sessionid"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void eachValidationMessageShowsAndNothingIsSent() throws Exception {
        startServer();
        // Session s9 has no speakers, so the speaker row ends up hidden; no one is signed in, and
        // the typed name and company are validated.
        TCActivity activity = open(Navigator.ASK_QUESTION,
                new Intent().putExtra("sessionid", "s9").putExtra("eventid", "e1").putExtra("anonymous", true));
        await(() -> activity.findViewById(R.id.rel_show_speakers).getVisibility() == View.GONE);

        // Each case holds name, company, question and the string key of the expected message; a
        // company of one space counts as empty, as does a question of two spaces, and with name
        // and company both empty the combined message shows rather than either single one.
        String[][] cases = {
                {"", "", "Q?", "questions_alert_name_and_company"},
                {"", "Navy", "Q?", "questions_alert_name"},
                {"Grace", " ", "Q?", "questions_alert_company"},
                {"Grace", "Navy", "  ", "questions_alert_empty_question"}};
        for (String[] c : cases) {
            type(activity, R.id.et_name_attendee, c[0]);
            type(activity, R.id.et_company_attendee, c[1]);
            type(activity, R.id.tv_question, c[2]);
            // Every case leaves the screen open; snackbar's time-out keeps one message from hiding
            // the next one.
            shadowOf(activity).clickMenuItem(9000);
            shadowOf(getMainLooper()).idle();
            assertEquals(StringResources.getString(c[3]), snackbar(activity));
        }
        type(activity, R.id.tv_question, "Q?");
        // With a valid form but no active network, the no-network message shows instead of a send;
        // setActiveNetworkInfo is deprecated, hence the suppression.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(9000);
        shadowOf(getMainLooper()).idle();
        assertEquals(StringResources.getString(Constants.NO_NETWORK_MESSAGE), snackbar(activity));
        // Only the seeded question is on the server and the screen stays open, so none of the five
        // clicks sent anything.
        assertEquals(1, questions().length());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void askingAnonymouslySwitchesIconAndLabelsAndSendsAnonymous() throws Exception {
        startServer();
        speaker("sp2", "Grace", "Hopper", "1", "s1");
        // A speakerid extra preselects that speaker, so the picker arrow is hidden.
        TCActivity activity = open(Navigator.ASK_QUESTION, new Intent().putExtra("speakerid", "sp2")
                .putExtra("sessionid", "s1").putExtra("eventid", "e1").putExtra("anonymous", true));
        assertEquals("Grace Hopper", text(activity, R.id.tv_speaker_name));
        assertEquals(View.GONE, activity.findViewById(R.id.iv_arrow_down).getVisibility());
        ImageView checkBox = activity.findViewById(R.id.image_button_checked_anonymous);

        // The click checks the box, swapping its drawable and relabelling name and company as not
        // shown.
        checkBox.performClick();
        assertEquals(R.drawable.checkbox_checked, shadowOf(checkBox.getDrawable()).getCreatedFromResId());
        assertEquals("Name (not shown)", text(activity, R.id.tv_label_name));
        assertEquals("Company (not shown)", text(activity, R.id.tv_label_company));
        type(activity, R.id.tv_question, "Who reads this?");
        shadowOf(activity).clickMenuItem(9000);
        await(activity::isFinishing);

        JSONObject sent = questions().getJSONObject(1);
        assertEquals("1", sent.getString("question_anonymous"));
        assertEquals("sp2", sent.getString("question_speakerid"));
        // An anonymous question goes out with question_anonymous 1 and no question_askedbyname
        // field.
        assertFalse(sent.has("question_askedbyname"));
    }

    /** Local rows of question 1 (asked by r3 to sp1, the speaker registrant r2) and the answer screen for it. */
    private TCActivity openAnswer(String role) {
        return openAnswer(role, false);
    }

    private TCActivity openAnswer(String role, boolean fromNotification) {
        // The stored description is already HTML-escaped; the answer screen shows it unescaped, as
        // Why & how?.
        insert("question", "id", "1", "question_isanswered", "0", "question_registrantid", "r3",
                "question_speakerid", "sp1", "question_description", "Why &amp; how?");
        // Both picture URLs point at a file on the server that cannot be loaded, so the speaker
        // test expects initials in their place.
        insert("registrant", "id", "r3", "firstname", "Grace", "name", "Hopper", "company", "Navy",
                "imageurl", server.getBaseUrl() + "no-picture.png");
        insert("speakers", "id", "sp1", "firstname", "Alan", "name", "Turing", "company", "Princeton",
                "registrantid", "r2", "imageurl", server.getBaseUrl() + "no-picture.png");
        // registrant_role and FROM_NOIFICATION are passed as given; only with FROM_NOIFICATION
        // true does the screen fetch the question from the server.
        return open(Navigator.ANSWER, new Intent().putExtra("questionid", "1").putExtra("eventid", "e1")
                .putExtra("registrant_role", role).putExtra("FROM_NOIFICATION", fromNotification));
    }

    @Test
    public void theSpeakerAnswersTheQuestionAndTheScreenCloses() throws Exception {
        startServer();
        // Signed in as r2, the registrant of speaker sp1, which is what enables the answer field
        // and menu item 9012.
        signIn("r2", "alan", "s2");
        TCActivity activity = openAnswer("speaker");
        assertEquals("Grace Hopper", text(activity, R.id.tv_name_questioner));
        assertEquals("Navy", text(activity, R.id.tv_company_name_questioner));
        assertEquals("Why & how?", text(activity, R.id.tv_question_to_speaker));
        assertEquals("Alan Turing", text(activity, R.id.tv_name_speaker));
        // Their pictures cannot be loaded: initials instead.
        await(() -> activity.findViewById(R.id.tv_profile_initial).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.tv_profile_initial_speaker).getVisibility() == View.VISIBLE);
        // Initials are the first letters of first name and name: r3's row gives GH and sp1's gives
        // AT.
        assertEquals("GH", text(activity, R.id.tv_profile_initial));
        assertEquals("AT", text(activity, R.id.tv_profile_initial_speaker));
        assertEquals(View.GONE, activity.findViewById(R.id.rounded_image_speaker).getVisibility());
        assertTrue(activity.findViewById(R.id.edit_text_answer).isEnabled());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(9012).isVisible());

        // Sending an empty answer only shows a prompt and leaves the screen open.
        shadowOf(activity).clickMenuItem(9012);
        shadowOf(getMainLooper()).idle();
        assertEquals("Please write an answer.", snackbar(activity));

        type(activity, R.id.edit_text_answer, "Because <science>.");
        shadowOf(activity).clickMenuItem(9012);
        await(activity::isFinishing);
        // The confirmation is still read from the finishing activity's views.
        assertEquals("This question has been answered.", snackbar(activity));
        // The server keeps the answer HTML-escaped and marks question 1 as answered.
        assertEquals("Because &lt;science&gt;.", questions().getJSONObject(0).getString("question_answer"));
        assertEquals("1", questions().getJSONObject(0).getString("question_isanswered"));
    }

    @Test
    public void aRefusedAnswerShowsTheServersErrorAndASecondTrySendsTheNewText() throws Exception {
        startServer();
        // The secret stale does not match the server's s2, so the first send is refused.
        signIn("r2", "alan", "stale");
        TCActivity activity = openAnswer("speaker");
        type(activity, R.id.edit_text_answer, "First");
        shadowOf(activity).clickMenuItem(9012);
        String[] shown = {""};
        // Each round calls snackbar, which also moves the looper on five and a half seconds; the
        // first non-empty text is kept in shown.
        await(() -> !(shown[0] = snackbar(activity)).isEmpty());
        assertEquals("Your sign-in could not be checked. Please sign in again.", shown[0]);
        assertFalse(questions().getJSONObject(0).has("question_answer"));

        // New credentials and new text on the same open screen: the second send carries both.
        signIn("r2", "alan", "s2");
        type(activity, R.id.edit_text_answer, "Second");
        shadowOf(activity).clickMenuItem(9012);
        await(activity::isFinishing);
        assertEquals("Second", questions().getJSONObject(0).getString("question_answer"));
    }

    @Test
    public void anotherRegistrantSeesTheQuestionReadOnlyWithoutTheAnswerAction() throws Exception {
        startServer();
        // r5 is not the registrant of sp1, so the question shows read-only even with the speaker
        // role.
        signIn("r5", "barbara", "s5");
        TCActivity activity = openAnswer("speaker");
        assertFalse(activity.findViewById(R.id.edit_text_answer).isEnabled());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(9012).isVisible());
    }

    @Test
    public void openedFromANotificationTheQuestionIsFetchedAndTheSpeakerCanAnswer() throws Exception {
        startServer();
        signIn("r2", "alan", "s2");
        TCActivity activity = openAnswer("speaker", true);
        // The server's description Why? replaces the local Why &amp; how? both on screen and in
        // the local question row.
        await(() -> text(activity, R.id.tv_question_to_speaker).equals("Why?"));
        assertEquals("Why?", Database.findFirst("question", "id", "1").get("question_description"));
        assertTrue(activity.findViewById(R.id.edit_text_answer).isEnabled());

        type(activity, R.id.edit_text_answer, "Because.");
        shadowOf(activity).clickMenuItem(9012);
        await(activity::isFinishing);
        assertEquals("Because.", questions().getJSONObject(0).getString("question_answer"));
    }

    @Test
    public void leavingBeforeTheSpeakersPictureFailsDoesNotCrash() throws Exception {
        String picture;
        // A picture server that holds the request until it closes.
        try (ServerSocket pictures = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Bound to loopback with a backlog of 1 and never accepted, so the picture request
            // waits without a reply until the socket closes at the end of the try block.
            picture = "http://127.0.0.1:" + pictures.getLocalPort() + "/turing.png";
            insert("question", "id", "1", "question_isanswered", "0", "question_registrantid", "r3",
                    "question_speakerid", "sp1", "question_description", "Why?");
            // The speaker row has no registrant id and no one is signed in; only the picture URL
            // matters here.
            insert("speakers", "id", "sp1", "firstname", "Alan", "name", "Turing", "imageurl", picture);
            ActivityController<TCActivity> screen = Robolectric.buildActivity(TCActivity.class,
                    Navigator.intentFor(context, new Intent().putExtra("questionid", "1").putExtra("eventid", "e1")
                            .putExtra("registrant_role", "speaker"), Navigator.ANSWER, "Keynote")).setup();
            // The screen is torn down while the picture request is still pending, so its failure
            // arrives after destroy.
            screen.pause().stop().destroy();
        }
        // The failed fetch is logged just before its callback is posted: a few more rounds run that callback.
        int[] rounds = {0};
        // Short-circuit: rounds only counts once this URL's failure is logged, so three more
        // looper rounds run after it, and the test passes if none of them throws.
        await(() -> ShadowLog.getLogsForTag("HttpClient").stream().anyMatch(log -> log.msg.startsWith(picture))
                && ++rounds[0] > 2);
    }
}
