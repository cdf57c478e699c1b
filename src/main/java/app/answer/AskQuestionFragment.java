/*
 * Builds a screen where the user writes a question, can pick a speaker and can post anonymously,
 * then sends the question through a loader. onCreateView reads the fragment arguments and the
 * login state, binds and styles the views, then either fixes the speaker from the local database
 * or starts a speakers loader whose result fills the speaker list in onLoadFinished. Pressing the
 * send action validates the input in onOptionsItemSelected, sets isSubmitting and calls
 * sendQuestion, which builds name/value pairs and starts the send loader. onLoadFinished parses
 * the JSON reply and either posts message 2 to the handler, which leaves the screen, or clears
 * isSubmitting and shows the error text.
 */
package app.answer;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.ActivityMonitor;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.Logging;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app81358135.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import account.CurrentUser;
import database.Database;
import localization.StringResources;

/**
 * The fragment is its own loader callback for both the speakers loader and the send loader. It is
 * also the click listener for the anonymous checkbox and the speaker arrow, and onClick tells them
 * apart by view id.
 */
public class AskQuestionFragment extends BaseFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {

    /**
     * Tag used when logging a reply that cannot be parsed in onLoadFinished.
     */
    private static final String TAG = "TC : ADD_QUESTION";
    /**
     * All three are read from the arguments in onCreateView. speakerId fixes the speaker, and
     * sessionId narrows the speaker query and adds "sessionid" to the request. eventId is always
     * sent, even when it is null.
     */
    private String speakerId, eventId, sessionId;
    /**
     * isSubmitting blocks a second send until a failed or unparsable reply clears it.
     * nameFieldsShown is set only by updateAnonymousState when logged out, and it drives both
     * validation and whether typed name and company are sent. sessionTracked limits analytics to
     * one event per send press.
     */
    private boolean isAnonymous, isSubmitting, nameFieldsShown, isLoggedIn,
            showAnonymousRow, sessionTracked;

    private EditText questionInput,
            companyInput, nameInput;
    private ImageView anonymousCheckBox, arrowDown;
    private RelativeLayout speakersLayout, detailLayout, dataInputLayout, anonymousRow;
    /**
     * selectedSpeaker is the speaker that sendQuestion sends. currentSpeaker is only set when a
     * speakerId argument is given.
     */
    private PostData selectedSpeaker, currentSpeaker = null;
    private TextView speakerNameView, nameLabel, questionerNameCenter, companyLabel;
    /**
     * Replaced by a copy of the loader result, which may gain a "none" placeholder at index 0. The
     * dialog adapter receives this same list object, and view holder clicks index into it.
     */
    private List<PostData> speakers = new ArrayList<PostData>();

    /**
     * A new dialog is built on every showSpeakerDialog call and dismissed when a speaker row is
     * clicked.
     */
    private Dialog speakerDialog;
    /**
     * Kept as the anchor view for every Snackbar on this screen.
     */
    private View rootView;

    /**
     * Must run after the arguments are read in onCreateView, because the logged-in branch below depends on
     * isLoggedIn. It must also run before loadSpeakers, which uses the views bound here.
     */
    private void bindViews(View view) {
        // The avatar either loads from "imageurl" or is hidden in favour of the initials text
        // view.
        RoundedImageView avatarImage =
                view.findViewById(R.id.rounded_image_attendee);
        avatarImage.setContentDescription("general_label_image");

        final TextView nameTextView = view.findViewById(R.id.tv_name_attendee);
        final TextView companyTextView = view.findViewById(R.id.tv_company_name_attendee);
        nameInput = view.findViewById(R.id.et_name_attendee);
        companyInput = view.findViewById(R.id.et_company_attendee);

        anonymousCheckBox =
                view.findViewById(R.id.image_button_checked_anonymous);
        arrowDown = view.findViewById(R.id.iv_arrow_down);
        speakerNameView = view.findViewById(R.id.tv_speaker_name);
        dataInputLayout =
                view.findViewById(R.id.rel_attendee_data_input);
        detailLayout = view.findViewById(R.id.rel_attendee_detail);
        anonymousRow = view.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = view.findViewById(R.id.tv_label_name);
        companyLabel = view.findViewById(R.id.tv_label_company);
        TextView speakerLabel = view.findViewById(R.id.tv_speaker);
        TextView anonymousLabel =
                view.findViewById(R.id.tv_post_question_anonymously);
        questionInput = view.findViewById(R.id.tv_question);
        speakersLayout = view.findViewById(R.id.rel_show_speakers);
        questionerNameCenter =
                view.findViewById(R.id.tv_questioner_name_center);

        // Every visible text view and input gets the shared text style, and then the same
        // "textcolor" colour by id.
        ViewUtils2.applyTextStyle(nameTextView);
        ViewUtils2.applyTextStyle(companyTextView);
        ViewUtils2.applyTextStyle(nameInput);
        ViewUtils2.applyTextStyle(companyInput);
        ViewUtils2.applyTextStyle(speakerNameView);
        ViewUtils2.applyTextStyle(nameLabel);
        ViewUtils2.applyTextStyle(companyLabel);
        ViewUtils2.applyTextStyle(speakerLabel);
        ViewUtils2.applyTextStyle(anonymousLabel);
        ViewUtils2.applyTextStyle(questionInput);
        ViewUtils2.applyTextStyle(questionerNameCenter);

        ViewUtils2.setTextColor(R.id.tv_name_attendee, StringResources.getColor("textcolor"), view);
        ViewUtils2.setTextColor(R.id.tv_company_name_attendee, StringResources.getColor("textcolor"), view);
        ViewUtils2.setTextColor(R.id.et_name_attendee, StringResources.getColor("textcolor"), view);
        ViewUtils2.setTextColor(R.id.et_company_attendee, StringResources.getColor("textcolor"), view);
        ViewUtils2.setTextColor(R.id.tv_speaker_name, StringResources.getColor("textcolor"), view);
        ViewUtils2.setTextColor(R.id.tv_label_name, StringResources.getColor("textcolor"), view);
        ViewUtils2.setTextColor(R.id.tv_label_company, StringResources.getColor("textcolor"), view);
        ViewUtils2.setTextColor(R.id.tv_post_question_anonymously, StringResources.getColor("textcolor"), view);
        ViewUtils2.setTextColor(R.id.tv_question, StringResources.getColor("textcolor"), view);
        ViewUtils2.setTextColor(R.id.tv_questioner_name_center, StringResources.getColor("textcolor"), view);

        // Labels come from localized strings. updateAnonymousState may later swap the name and
        // company labels for their anonymous variants.
        nameLabel.setText(StringResources.getString(Constants.LABEL_NAME));
        companyLabel.setText(StringResources.getString(Constants.LABEL_COMPANY));
        speakerLabel.setText(StringResources.getString(Constants.LABEL_SPEAKER));
        anonymousLabel.setText(StringResources.getString(Constants.LABEL_POST_ANONYMOUSLY));
        questionInput.setHint(StringResources.getString(Constants.HINT_QUESTION));
        // Transparent, so the parent's background shows through.
        view.setBackgroundColor(Color.TRANSPARENT);

        // Both listeners are this fragment, and onClick switches on the view id.
        anonymousCheckBox.setOnClickListener(this);
        arrowDown.setOnClickListener(this);
        arrowDown.setContentDescription("general_action_filter");

        // Only logged-in users get the profile header filled in. Logged-out users see the input
        // layout chosen by updateAnonymousState.
        if (isLoggedIn) {
            final PostData attendeeData = CurrentUser.getUser(getActivity());
            // If the image load fails, onError falls back to the initials view, the same way the
            // branch without an image does.
            if (attendeeData.has("imageurl")) {
                ImageLoader.ImageLoadCallback imgCallBack =
                        new ImageLoader.ImageLoadCallback() {
                            @Override
                            public void onError() {
                                avatarImage.setVisibility(View.GONE);
                                TextView initialsTv =
                                        view
                                                .findViewById(R.id.tv_profile_initial);
                                initialsTv.setVisibility(View.VISIBLE);

                                // Initials join the firstLetter results for "firstname" and then
                                // "name".
                                String shortname = InitialsFormatter.firstLetter(attendeeData.get("firstname")) +
                                        InitialsFormatter.firstLetter(attendeeData.get("name"));
                                initialsTv.setText(shortname);
                            }

                            @Override
                            public void onSuccess() {
                            }
                        };
                ImageLoader.load(
                        attendeeData.get("imageurl"), avatarImage, imgCallBack);
            } else {
                avatarImage.setVisibility(View.GONE);
                TextView initialsTv =
                        view.findViewById(R.id.tv_profile_initial);
                initialsTv.setVisibility(View.VISIBLE);
                String shortname = InitialsFormatter.firstLetter(attendeeData.get("firstname")) +
                        InitialsFormatter.firstLetter(attendeeData.get("name"));
                initialsTv.setText(shortname);
            }

            // Missing keys become empty strings, so the result always contains the separating
            // space. For example, only firstname "Ada" gives "Ada ", and no names at all gives "
            // ".
            String name = attendeeData.getOrDefault("firstname", "") + " " +
                    attendeeData.getOrDefault("name", "");
            nameTextView.setText(name);
            name = attendeeData.getOrDefault("firstname", "")
                    + " "
                    + attendeeData.getOrDefault("name", "");

            // A name that is only the space fails the trim check, so the name, company and centred
            // views keep their layout visibility.
            if (name != null && name.trim().length() > 0) {
                nameTextView.setVisibility(View.VISIBLE);
                companyTextView.setVisibility(View.VISIBLE);
                nameTextView.setText(name);
                questionerNameCenter.setVisibility(View.GONE);
                // With a company, the name and company show on two lines. Without one, both are
                // hidden and the name appears alone in the centred view.
                if (attendeeData.has("company")) {
                    companyTextView.setText(attendeeData.get("company"));
                } else {
                    nameTextView.setVisibility(View.GONE);
                    companyTextView.setVisibility(View.GONE);
                    questionerNameCenter.setVisibility(View.VISIBLE);
                    questionerNameCenter.setText(name);
                }
            }
        }
    }

    /**
     * Calls updateAnonymousState first, so the identity layouts match the login state before any
     * speaker data arrives.
     */
    private void loadSpeakers() {
        updateAnonymousState();
        // When a speakerId is given, the speaker is read synchronously and the arrow is hidden. No
        // loader starts and the dialog cannot be opened.
        if (speakerId != null) {
            currentSpeaker =
                    Database.findFirst("speakers", "id", speakerId);
            selectedSpeaker = currentSpeaker;
            speakerNameView
                    .setText(StringUtils.fullName(currentSpeaker.get("firstname"),
                            currentSpeaker.get("name")));
            arrowDown.setVisibility(View.GONE);
            return;
        }

        // With a session, the query lists Q&A-enabled speakers linked through speaker_session,
        // sorted case-insensitively by name and then firstname. Otherwise it lists Q&A-enabled
        // speakers of the event. sqlEscapeString turns an id such as 42 into the quoted literal
        // '42'.
        String query = "";
        if (sessionId != null) {
            query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers" +
                    " JOIN speaker_session ON speakers.id = speaker_session.speakerid" + "\n" +
                    " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " +
                    DatabaseUtils.sqlEscapeString(sessionId) +
                    " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
        } else {
            // A null eventId is written as the SQL literal null, and "eventid= null" matches no
            // row in SQL, so the list comes back empty.
            query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND "
                    + "eventid= " + (eventId != null ? DatabaseUtils.sqlEscapeString(eventId) : "null");

        }
        // The query travels inside a parcelable wrapper in the loader bundle. Its result arrives
        // in onLoadFinished under QuestionLoader.SPEAKERS.
        QuestionRequestObject requestData = new QuestionRequestObject(query);

        AsyncInputOperations<QuestionRequestObject> asyncOp =
                new AsyncInputOperations<QuestionRequestObject>(QuestionLoader.SPEAKERS, requestData);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncOp);
        // initLoader reuses an existing loader with this id together with its earlier arguments.
        // forceLoad makes it fetch again in either case.
        getActivity().getSupportLoaderManager().initLoader(QuestionLoader.SPEAKERS, bundle, this).forceLoad();
    }

    /**
     * Reached only through the handler after a successful send, and it behaves like a back press.
     */
    private void closeScreen() {
        getActivity().onBackPressed();
    }

    /**
     * Each request field is added as a name/value pair. Optional fields are left out rather than
     * sent empty, except eventid, which is always present.
     */
    private void sendQuestion(String questionDescription) {
        ActivityMonitor.onUserInteraction();
        List<ParcelableNameValuePair> nameValuePair = new ArrayList<ParcelableNameValuePair>();
        nameValuePair.add(new ParcelableNameValuePair("eventid", eventId));
        if (sessionId != null) {
            nameValuePair.add(new ParcelableNameValuePair("sessionid", sessionId));

            // onOptionsItemSelected resets sessionTracked before every send, so analytics is recorded at most once
            // per press. The session event takes precedence, and the speaker event is only tracked
            // when there is no session.
            if (!sessionTracked) {
                Analytics.instance.trackEvent("addquestion", "session", sessionId);
                sessionTracked = true;
            }

        }
        // The "none" placeholder built in onLoadFinished has only a "name" entry. It is recognised
        // here by a case-insensitive match of its full name against the same label, so no
        // speakerid is sent for it.
        if (selectedSpeaker != null) {
            String speakerName = StringUtils
                    .fullName(selectedSpeaker.get("firstname"),
                            selectedSpeaker.get("name"));
            if (speakerName.equalsIgnoreCase(
                    StringResources.getString(Constants.LABEL_NO_SPEAKER))) {
                // i.e user has selected "none"
            } else {
                nameValuePair
                        .add(new ParcelableNameValuePair("speakerid",
                                selectedSpeaker.get("id")
                        ));
                // The speaker event is recorded only when there is no session, and it shares the
                // sessionTracked flag so one press records at most one event.
                if (sessionId == null && !sessionTracked) {
                    Analytics.instance
                            .trackEvent("addquestion", "speaker", selectedSpeaker.get("id"));
                    sessionTracked = true;
                }
            }
        }

        // The question text is escaped before being sent; the trimming happens earlier in onOptionsItemSelected.
        nameValuePair.add(new ParcelableNameValuePair("description",
                StringUtils.encodeHtml(questionDescription)));
        // The anonymous flag is sent as the string "1" or "0".
        String anonymous;
        if (isAnonymous) {
            anonymous = "1";
        } else {
            anonymous = "0";
        }
        nameValuePair.add(new ParcelableNameValuePair("anonymous", anonymous));

        // The current user is refreshed before it is read, so the registrant id, name and company
        // below come from refreshed data.
        CurrentUser.refresh(getContext());
        PostData attendeeData = CurrentUser.getUser(getActivity());
        /**
         * If user is logged in and has not chosen to post anonymously , send his registrant id
         */
        if (!isAnonymous) {
            if (attendeeData != null &&
                    !StringUtils.isEmpty(attendeeData.get("id"))) {
                // The registrant id is sent in both branches whenever the user has a non-empty id.
                // Only the anonymous branch also sends the stored name and company.
                nameValuePair
                        .add(new ParcelableNameValuePair("registrant", attendeeData.get("id")));
            }
        } else {
            /**
             * If user has chosen to post anonymously : send his registrant id , name , company
             */
            if (attendeeData != null &&
                    !StringUtils.isEmpty(attendeeData.get("id"))) {
                nameValuePair
                        .add(new ParcelableNameValuePair("registrant", attendeeData.get("id")));
                nameValuePair
                        .add(new ParcelableNameValuePair("askbyname", attendeeData.get("name")));
                nameValuePair.add(
                        new ParcelableNameValuePair("askbycompany", attendeeData.get("company")));
            }
        }

        /**
         * If user has manually entered Name and Company in the questioner section : send name and
         * company
         */
        if (nameFieldsShown) {
            // nameFieldsShown is true only when logged out and not anonymous, so the branch above
            // that adds askbyname never runs together with this one. Typed values are trimmed, and
            // blank fields are skipped.
            if (nameInput.getText() != null) {
                if (!StringUtils.isEmpty(nameInput.getText().toString())) {
                    nameValuePair.add(
                            new ParcelableNameValuePair("askbyname", nameInput.getText().toString()
                                    .trim()));
                }
            }

            if (companyInput.getText() != null) {
                if (!StringUtils.isEmpty(companyInput.getText().toString())) {
                    nameValuePair.add(
                            new ParcelableNameValuePair("askbycompany", companyInput.getText()
                                    .toString().trim()));
                }
            }
        }

        QuestionRequestObject requestData = new QuestionRequestObject(nameValuePair, false);
        AsyncInputOperations<QuestionRequestObject> asyncOp =
                new AsyncInputOperations<QuestionRequestObject>(QuestionLoader.SEND_QUESTION, requestData);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", asyncOp);
        // If a send loader remains from an earlier attempt, restartLoader replaces it so the new
        // bundle is used, because initLoader would keep the old arguments. forceLoad starts the
        // work in both cases.
        Loader<Object> loader = getActivity()
                .getSupportLoaderManager().getLoader(QuestionLoader.SEND_QUESTION);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(QuestionLoader.SEND_QUESTION, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(QuestionLoader.SEND_QUESTION, bundle, this).forceLoad();
        }
    }

    /**
     * When logged out, the input fields show and the anonymous state picks the labels and
     * nameFieldsShown. For example, ticking anonymous sets nameFieldsShown to false, so name and
     * company are neither validated nor sent. When logged in, only the profile header shows and
     * nameFieldsShown keeps its false default.
     */
    private void updateAnonymousState() {
        /**
         * If user is not logged in
         */
        if (!isLoggedIn) {
            detailLayout.setVisibility(View.GONE);
            dataInputLayout.setVisibility(View.VISIBLE);
            if (!isAnonymous) {
                nameLabel.setText(StringResources.getString(Constants.LABEL_NAME));
                companyLabel.setText(StringResources.getString(Constants.LABEL_COMPANY));
                nameFieldsShown = true;
            } else {
                nameLabel.setText(StringResources.getString(Constants.LABEL_NAME_ANONYMOUS));
                companyLabel.setText(StringResources.getString(Constants.LABEL_COMPANY_ANONYMOUS));
                nameFieldsShown = false;
            }
        } else {// user is logged in
            detailLayout.setVisibility(View.VISIBLE);
            dataInputLayout.setVisibility(View.GONE);
        }
        // Whether the anonymous row shows depends only on the "anonymous" argument, not on login
        // state.
        if (!showAnonymousRow) {// anonymous posting is not offered
            anonymousRow.setVisibility(View.GONE);
        } else {            // anonymous posting is offered
            anonymousRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the current speakers, including the "none" placeholder at index 0 when there is more
     * than one speaker.
     */
    private void showSpeakerDialog() {
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(StringResources.getString(Constants.TITLE_SELECT_SPEAKER));
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(dialogView);

        speakerDialog.setCancelable(true);
        RecyclerView recycleView =
                speakerDialog.findViewById(R.id.recycle_view_speakers);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycleView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(recycleView.getContext(),
                        layoutManager.getOrientation());
        GradientDrawable gradientDrawable = new GradientDrawable();
        // DividerItemDecoration takes the divider thickness from the drawable's intrinsic height,
        // so this 2×2 rectangle draws a 2-pixel line in the cellSeparator colour.
        gradientDrawable.setSize(2, 2);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(StringResources.getColor("cellSeparator"));
        dividerItemDecoration.setDrawable(gradientDrawable);
        recycleView.addItemDecoration(dividerItemDecoration);

        // The adapter gets the speakers list itself, so row positions match indexes into the field
        // used by the click handler.
        SpeakerListAdapter adapter = new SpeakerListAdapter(speakers);
        recycleView.setAdapter(adapter);

        speakerDialog.show();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the send action is added to the menu.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 9000 is the send action handled in onOptionsItemSelected. SHOW_AS_ACTION_ALWAYS keeps it in the bar
        // rather than the overflow.
        menu.add(Menu.NONE, 9000, 0,
                StringResources.getString(Constants.ACTION_SEND))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The send item is added before the superclass gets to add its own items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments bundle must be present, since getArguments is dereferenced directly.
        // Missing keys give null strings and a false anonymous flag.
        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);
        Bundle bundle = getArguments();
        speakerId = bundle.getString("speakerid");
        eventId = bundle.getString("eventid");
        sessionId = bundle.getString("sessionid");
        showAnonymousRow = bundle.getBoolean("anonymous");

        // The login state must be known before bindViews and loadSpeakers, because both branch on
        // it.
        isLoggedIn = CurrentUser.isLoggedIn(getActivity());

        bindViews(rootView);
        loadSpeakers();

        return rootView;
    }

    /**
     * Message 2 is posted from onLoadFinished after a successful send. The handler runs
     * closeScreen on a later pass of the looper of the thread that created the fragment, not
     * inside the loader callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                closeScreen();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Below API 24 the one-argument Html.fromHtml is used. From API 24 on, the variant with
        // FROM_HTML_MODE_LEGACY is used.
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            ((TCActivity) getActivity()).getSupportActionBar()
                    .setTitle(Html.fromHtml(getTitle()));
        } else {
            ((TCActivity) getActivity()).getSupportActionBar()
                    .setTitle(Html.fromHtml(getTitle(),
                            Html.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    public void onDestroyView() {
        // View references are dropped when the view is destroyed. The speakers list and
        // selectedSpeaker are kept.
        super.onDestroyView();
        questionInput = null;
        companyInput = null;
        nameInput = null;
        anonymousCheckBox = null;
        arrowDown = null;
        detailLayout = null;
        speakersLayout = null;
        anonymousRow = null;
        dataInputLayout = null;
        companyLabel = null;
        nameLabel = null;
        speakerNameView = null;
        questionerNameCenter = null;
        speakerDialog = null;
        rootView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the send item with id 9000 is handled. Each check shows a Snackbar and returns
        // early, in this order: a send in progress, network, name and company fields, the identity
        // fields, and an empty question.
        switch (item.getItemId()) {
            case 9000:
                if (isSubmitting)
                    return super.onOptionsItemSelected(item);
                // Cleared on every press that gets past the isSubmitting check, so sendQuestion
                // can record one analytics event for this press.
                sessionTracked = false;
                if (NetworkUtils.isOnline(getActivity())) {
                    // The question is trimmed here, so a question of only spaces counts as empty
                    // in the check further down.
                    String message = questionInput.getText().toString().trim();
                    if (nameFieldsShown) {

                        // For example, name "Ada" with an empty company passes the first two
                        // checks and stops at ERROR_COMPANY_REQUIRED. Both fields empty gives the
                        // combined message instead.
                        if (nameInput.getText().toString().trim().length() == 0 &&
                                companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView,
                                    StringResources.getString(Constants.ERROR_NAME_AND_COMPANY_REQUIRED),
                                    Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }
                        if (nameInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView,
                                    StringResources.getString(
                                            Constants.ERROR_NAME_REQUIRED),
                                    Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }
                        if (companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView,
                                    StringResources.getString(Constants.ERROR_COMPANY_REQUIRED),
                                    Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);

                        }
                    }
                    // Applies when anonymous posting is offered but not ticked, and the input
                    // layout is visible, which happens only when logged out.
                    if (!isAnonymous && showAnonymousRow) {
                        if (dataInputLayout.getVisibility() == View.VISIBLE) {
                            if (nameInput.getText().toString().trim().length() == 0 &&
                                    companyInput.getText().toString().trim()
                                            .length() == 0) {
                                Snackbar.make(rootView,
                                        StringResources.getString(Constants.ERROR_IDENTITY_REQUIRED),
                                        Snackbar.LENGTH_LONG)
                                        .show();
                                return super.onOptionsItemSelected(item);
                            }
                            if (nameInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView,
                                        StringResources.getString(
                                                Constants.ERROR_NAME_REQUIRED),
                                        Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            }
                            if (companyInput.getText().toString().trim().length() == 0) {
                                Snackbar.make(rootView,
                                        StringResources.getString(Constants.ERROR_COMPANY_REQUIRED),
                                        Snackbar.LENGTH_LONG).show();
                                return super.onOptionsItemSelected(item);
                            }
                        }
                    }

                    // isSubmitting is set before sending. It is cleared only by a failed or
                    // unparsable reply, because a successful reply closes the screen.
                    if (message.length() > 0) {
                        isSubmitting = true;
                        sendQuestion(message);
                    } else {
                        Snackbar.make(rootView,
                                StringResources.getString(Constants.ERROR_QUESTION_EMPTY),
                                Snackbar.LENGTH_LONG).show();
                    }

                } else {
                    Snackbar.make(rootView, StringResources.getString(Constants.NO_NETWORK_MESSAGE),
                            Snackbar.LENGTH_LONG).show();
                }
        }
        // Every path ends by returning the superclass result, not true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        final AsyncInputOperations<QuestionRequestObject> input;
        if (args != null) {
            input = args.getParcelable("addQuestionRequestObject");
        } else {
            input = null;
        }
        return new QuestionLoader<Object>(getActivity(),
                new SpeakerDataSource(getActivity()), input);
    }

    @Override
    public void onClick(View v) {
        // The checkbox flips isAnonymous, swaps its image and reapplies the layout rules. The
        // arrow opens the dialog only when the list has more than one entry, so a tap does nothing
        // before the speakers loader returns.
        switch (v.getId()) {
            case R.id.image_button_checked_anonymous:
                if (!isAnonymous) {
                    isAnonymous = true;
                    anonymousCheckBox.setImageResource(R.drawable.checkbox_checked);
                    updateAnonymousState();
                } else {
                    isAnonymous = false;
                    anonymousCheckBox.setImageResource(R.drawable.checkbox_unchecked);
                    updateAnonymousState();
                }
                break;

            case R.id.iv_arrow_down:
                if (speakers.size() > 1) {
                    showSpeakerDialog();
                }
                break;
        }
    }

    /**
     * Shows one row per speaker, and row clicks write the choice back into the fragment's fields.
     */
    private class SpeakerListAdapter
            extends RecyclerView.Adapter<SpeakerListAdapter.SpeakerViewHolder> {
        private List<PostData> speakerList;

        SpeakerListAdapter(List<PostData> speakerList) {
            this.speakerList = speakerList;
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            PostData speakerData = speakerList.get(position);
            String speakerName =
                    StringUtils.fullName(speakerData.get("firstname"), speakerData.get("name"));
            // The full name goes through Html.fromHtml so HTML entities show as text, and is then
            // passed through InitialsFormatter.normalize.
            holder.nameView.setText(InitialsFormatter.normalize(Html.fromHtml(speakerName).toString()));

        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new SpeakerViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return speakerList.size();
        }

        class SpeakerViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;

            SpeakerViewHolder(View speakerView) {
                super(speakerView);

                speakerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition indexes the outer speakers field, which is the same
                        // list the adapter shows. Picking index 0 while the placeholder is present
                        // selects "none".
                        selectedSpeaker = speakers.get(getAdapterPosition());
                        speakerNameView.setText(StringUtils.fullName(selectedSpeaker
                                        .get("firstname"),
                                selectedSpeaker.get("name")));
                        // The dialog is dismissed here; showSpeakerDialog builds a new one on
                        // the next open.
                        speakerDialog.dismiss();
                    }
                });
                nameView =
                        speakerView.findViewById(R.id.text_view_speaker_name);
                ViewUtils2.applyTextStyle(nameView);
                ViewUtils2.setTextColor(R.id.text_view_speaker_name, StringResources.getColor("textcolor"), speakerView);

                // A transparent background lets the dialog's own background show behind each row.
                speakerView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case QuestionLoader.SEND_QUESTION:
                String status = "";
                String error = "";
                if (data != null) {
                    JSONObject responseJson = (JSONObject) data;
                    // If a key is missing, getString throws, isSubmitting is cleared and the
                    // strings not yet read keep their initial values for the check below.
                    try {
                        status = responseJson.getString("status");
                        error = responseJson.getString("error");
                    } catch (JSONException e) {
                        isSubmitting = false;
                        Logging.Logger.error(TAG, "Error while parsing response of send question ");
                    }

                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {

                        handler.sendEmptyMessage(2);
                    } else {
                        isSubmitting = false;
                        Snackbar.make(rootView, error,
                                Snackbar.LENGTH_LONG).show();
                    }
                }

                break;
            case QuestionLoader.SPEAKERS:
                if (data != null) {
                    // Copied so that inserting the placeholder does not change the list the loader
                    // returned.
                    speakers = new ArrayList<PostData>((ArrayList<PostData>) data);
                    // Zero speakers hides the whole speaker row. One speaker hides the arrow and
                    // preselects that speaker. Three speakers get the placeholder inserted, giving
                    // four entries with "none" preselected and the dialog available.
                    if (speakers.size() == 0) {
                        speakersLayout.setVisibility(View.GONE);
                    } else if (speakers.size() == 1) {
                        arrowDown.setVisibility(View.GONE);
                    }

                    if (speakers.size() > 0) {
                        selectedSpeaker = speakers.get(0);// speakers.get(0) is the default speaker
                        String defaultSpeakerName =
                                StringUtils
                                        .fullName(selectedSpeaker.get("firstname"),
                                                selectedSpeaker.get("name")
                                        );

                        speakerNameView.setText(defaultSpeakerName);
                        if (speakers.size() > 1) {
                            // The placeholder has only a "name" value, and sendQuestion detects it
                            // by that label.
                            PostData noneSpeaker = new PostData();
                            String none = StringResources.getString(Constants.LABEL_NO_SPEAKER);
                            noneSpeaker.values.put("name", none);
                            speakers.add(0, noneSpeaker);
                            selectedSpeaker = speakers.get(0);// speakers.get(0) is the default speaker
                            speakerNameView.setText(none);
                        }

                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
}
