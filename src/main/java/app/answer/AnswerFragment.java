/*
 * Shows one question from the local database with its asker and the speaker it was put to, and
 * lets a speaker write and send an answer. onCreateView reads the question id, event id and role
 * from the arguments, loads the stored question and binds the views. It then either renders at
 * once through showQuestion or, for an unanswered question opened from a notification while
 * online, first refreshes it through a loader. The answer menu item is shown only for an
 * unanswered question in the speaker role; tapping it runs submitAnswer, and onLoadFinished then
 * either closes the screen through the handler or clears the submitting flag. The fields answered,
 * answerText, registrantRole and submitting carry state between these steps.
 */
package app.answer;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.FragmentUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app81358135.R;
import database.Database;
import account.CurrentUser;
import localization.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Both the fetch loader and the send-answer loader report back to this fragment, and
 * onLoadFinished tells them apart by loader id.
 */
public class AnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>{

    private RelativeLayout answerFromSpeakerLayout;
    private RelativeLayout questionTypeAnswerLayout;
    private RoundedImageView attendeeImage;
    private TextView speakerNameCenter;
    private ImageView anonymousImage;
    private RoundedImageView speakerImage;
    private TextView questionerName;
    private TextView questionerCompany;
    private TextView questionToSpeaker;
    private TextView answerView;
    private EditText answerInput;
    private TextView anonymousName;
    private TextView speakerName;
    private TextView speakerCompany;
    private TextView profileInitial;
    private TextView speakerInitial;
    private String eventId;
    private String questionId;
    /**
     * True when the stored flag is anything other than "0" (case ignored). A missing flag leaves
     * the value it already had.
     */
    private boolean answered;
    /**
     * A null value on an answered question makes showQuestion show the no-answer hint instead of
     * answer text.
     */
    private String answerText;
    /**
     * Comes from the arguments, but showQuestion may lower it to DEFAULT_ROLE, and every later
     * check sees the lowered value.
     */
    private String registrantRole;
    /**
     * Blocks a second send while one is running. It is set before submitAnswer and cleared only by
     * a not-yet-answered result or an error string.
     */
    private boolean submitting;
    private View rootView;
    /**
     * Stored question record, read again from the database after a fetch.
     */
    private PostData question;
    /**
     * Kept as a field because the speaker image error callback reads it later, so it sees the
     * speaker that showQuestion set last.
     */
    private PostData speaker = null;
    private boolean fromNotification;
    private MenuItem answerMenuItem;



    /**
     * Tracking needs the question id before any view exists, so it is read here as well as in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        questionId = getArguments().getString("questionid");
        FragmentUtils.setTracking(this, FragmentUtils.trackingInfo("102", "detail", questionId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu is requested here, after onCreateView, so registrantRole and answerInput, which
        // onCreateOptionsMenu dereferences, are already set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 9012 must match the check in onOptionsItemSelected. The item starts hidden and
        // becomes visible only for an unanswered question viewed in the speaker role. showQuestion
        // may already have lowered registrantRole to DEFAULT_ROLE, and this check sees whatever
        // value it holds when the menu is built.
        answerMenuItem = menu.add(Menu.NONE, 9012, 0, StringResources.getString(Constants.MENU_ANSWER));
        answerMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        answerMenuItem.setVisible(false);
        if (answered) {
            answerMenuItem.setVisible(false);
        } else if (registrantRole.equalsIgnoreCase(Constants.SPEAKER_ROLE)) {
            answerMenuItem.setVisible(true);
            answerInput.setEnabled(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    
    
    // Message 2 closes the screen once the answer has been stored
    private Handler handler= new Handler()
    {
          public void handleMessage(Message msg) 
          {
                if(msg.what == 2)
                {
                     getActivity().onBackPressed();
                }
         }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent and attachToRoot false, the inflated layout is returned unattached,
        // and the fragment framework adds it to the container.
        this.rootView = inflater.inflate(R.layout.fragment_answer, null, false);
        Bundle inputArguments = getArguments();
        questionId = inputArguments.getString("questionid");
        eventId = inputArguments.getString("eventid");
        registrantRole = inputArguments.getString("registrant_role");
        // answered and answerText are first taken from the stored copy, so they are known even
        // when the fetch below runs.
        question = Database.findFirst("question", "id", questionId);
        fromNotification = inputArguments.getBoolean("FROM_NOIFICATION");
        if (question != null) {
            String answeredFlag = question.get("question_isanswered");
            answerText = question.get("question_answer");
            // Worked example: flag "1" gives answered true, flag "0" gives false, and a null flag
            // keeps the earlier value.
            if (answeredFlag != null) {
                answered = !answeredFlag.equalsIgnoreCase("0");
            }
        }
        // Views must be bound before showQuestion runs, whether it runs now or later from
        // onLoadFinished.
        bindViews(rootView);

       // Only an unanswered question from a notification is refreshed, and only while online. In
       // that case rendering waits for onLoadFinished; in every other case the stored copy is
       // shown now.
       if (!answered && fromNotification && NetworkUtils.isOnline()) {
            fetchQuestion(questionId);
        } else {
            showQuestion();
        }
        return this.rootView;
    }

    /**
     * Drops the view references so the fragment does not hold the destroyed hierarchy. The image
     * callbacks check their views for null, so a load that fails after this point leaves them
     * alone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.anonymousImage = null;
        this.answerInput = null;
        this.answerFromSpeakerLayout = null;
        this.questionTypeAnswerLayout = null;
        this.attendeeImage = null;
        this.speakerImage = null;
        this.answerMenuItem = null;
        this.speakerNameCenter = null;
        this.answerView = null;
        this.questionerCompany = null;
        this.questionerName = null;
        this.speakerCompany = null;
        this.speakerName = null;
        this.questionToSpeaker = null;
        this.profileInitial = null;
        this.speakerInitial = null;
        this.rootView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reacts only to the answer item and only while no send is running; every item still goes
        // on to the superclass handler.
        if (item.getItemId() == 9012 && !this.submitting) {
            if (NetworkUtils.isOnline(getActivity())) {
                // The text is trimmed, so input of only spaces has length 0 and produces the
                // empty-answer message rather than a send.
                String answer = this.answerInput.getText().toString().trim();
                if (answer.length() > 0) {
                    // The flag is raised before the request starts, so repeated taps are ignored
                    // until onLoadFinished clears it.
                    this.submitting = true;
                    this.submitAnswer(answer);
                } else {
                    Snackbar.make(rootView, StringResources.getString(Constants.EMPTY_ANSWER_MESSAGE), Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(rootView, StringResources.getString(Constants.NOT_LOGGED_IN_MESSAGE), Snackbar.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the loader for either operation. The bundle carries the AsyncInputOperations made by
     * fetchQuestion or submitAnswer under "addQuestionRequestObject"; without a bundle, the input
     * is null.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle bundle) {
        AsyncInputOperations input = null;
        if (bundle != null) {
            input = bundle.getParcelable("addQuestionRequestObject");
        }
        return new QuestionLoader<Object>(getActivity(), new SpeakerDataSource(getActivity()), input);

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case QuestionLoader.FETCH_QUESTION:
                // On a non-null result, the question, answered and answerText are read again from
                // the database rather than taken from data.
                if (data != null) {
                    question = Database.findFirst("question", "id", questionId);
                    if (question != null) {
                        String answeredFlag = question.get("question_isanswered");
                        answerText = question.get("question_answer");

                        if (answeredFlag != null) {
                            answered = !answeredFlag.equalsIgnoreCase("0");
                        }
                    }

                }
                // When the fetch gave nothing and no stored copy was loaded earlier, the database
                // is tried once more before rendering.
                if (this.question == null) {
                    this.question = Database.findFirst("question", "id", questionId);
                }
                showQuestion();
                // The menu was built before the fetch: it is built again for the fetched state,
                // which also enables the input again for the speaker.
                getActivity().invalidateOptionsMenu();
                break;

            case QuestionLoader.SEND_ANSWER:
                if (data != null) {
                    if (data instanceof PostData) {
                        PostData result = (PostData) data;
                        // The result is applied only when its id equals the shown question's id,
                        // ignoring case; a result for any other id changes nothing.
                        if ((result.get("id") != null && result.get("id").equalsIgnoreCase(question.get("id")))) {
                            
                            // A returned flag of "1" shows the already-answered message and closes
                            // the screen; any other flag lets the user send again.
                            if (result.get("question_isanswered").equalsIgnoreCase("1")) {
                                Snackbar
                                        .make(rootView, StringResources.getString(Constants.ALREADY_ANSWERED_MESSAGE),
                                                Snackbar.LENGTH_LONG).show();
                                
                                handler.sendEmptyMessage(2);
                            } else {
                                submitting = false;
                            }

                        }
                    } else if (data instanceof String) {
                        Snackbar.make(rootView, (String) data, Snackbar.LENGTH_LONG).show();
                        submitting = false;
                    }
                }
                break;
        }
    }

    /**
     * The fragment keeps no reference to loader data, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
        
    }

    /**
     * Asks for the current copy of the question, passing the question id, event id, device id and
     * view type as URL parameters.
     */
    private void fetchQuestion(String questionId) {
        List<ParcelableNameValuePair> urlParams = new ArrayList<ParcelableNameValuePair>();
        ParcelableNameValuePair paramQuestionId = new ParcelableNameValuePair("qId", questionId);
        urlParams.add(paramQuestionId);

        ParcelableNameValuePair paramEventId = new ParcelableNameValuePair("eventid", eventId);
        urlParams.add(paramEventId);

        ParcelableNameValuePair paramDeviceUdid = new ParcelableNameValuePair("udid", DeviceUtils.getUdid(getContext()));
        urlParams.add(paramDeviceUdid);

        ParcelableNameValuePair paramViewType = new ParcelableNameValuePair("viewtype", Constants.VIEW_TYPE);
        urlParams.add(paramViewType);

        // The second argument is false here and true in submitAnswer.
        QuestionRequestObject inputObject = new QuestionRequestObject(urlParams, false);
        AsyncInputOperations input = new AsyncInputOperations(QuestionLoader.FETCH_QUESTION, inputObject);
        Bundle args = new Bundle();
        args.putParcelable("addQuestionRequestObject", input);
        // An existing loader with this id is restarted so the new args are used; otherwise one is
        // created. Both paths call forceLoad to start the request at once.
        Loader<Object> loader = this.getActivity().getSupportLoaderManager()
                .getLoader(QuestionLoader.FETCH_QUESTION);
        if (loader != null) {
            this.getActivity().getSupportLoaderManager()
                    .restartLoader(QuestionLoader.FETCH_QUESTION, args, this).forceLoad();
        } else {
            this.getActivity().getSupportLoaderManager().initLoader(QuestionLoader.FETCH_QUESTION, args, this)
                    .forceLoad();
        }
    }

    /**
     * Looks up each view once and styles it. The rest of the class then works only through these
     * fields.
     */
    private void bindViews(View rootView) {

        this.attendeeImage = rootView.findViewById(R.id.rounded_image_attendee);
        this.questionerName = rootView.findViewById(R.id.tv_name_questioner);
        this.questionerCompany = rootView.findViewById(R.id.tv_company_name_questioner);
        this.questionToSpeaker = rootView.findViewById(R.id.tv_question_to_speaker);
        this.answerView = rootView.findViewById(R.id.tv_answer);
        this.answerInput = rootView.findViewById(R.id.edit_text_answer);
        this.anonymousName = rootView.findViewById(R.id.tv_questioner_name_anonymous);
        this.profileInitial = rootView.findViewById(R.id.tv_profile_initial);
        this.answerFromSpeakerLayout = rootView.findViewById(R.id.rel_answer_from_speaker);
        this.questionTypeAnswerLayout = rootView.findViewById(R.id.rel_question_type_answer);
        this.speakerImage = rootView.findViewById(R.id.rounded_image_speaker);
        this.speakerName = rootView.findViewById(R.id.tv_name_speaker);
        this.speakerCompany = rootView.findViewById(R.id.tv_company_name_speaker);
        this.speakerInitial = rootView.findViewById(R.id.tv_profile_initial_speaker);
        this.speakerNameCenter = rootView.findViewById(R.id.tv_speaker_name_center);
        this.anonymousImage = rootView.findViewById(R.id.image_view_anonymous);
        
        ViewUtils2.applyTextStyle(this.questionerName);
        ViewUtils2.applyTextStyle(this.questionToSpeaker);
        ViewUtils2.applyTextStyle(this.answerView);
        ViewUtils2.applyTextStyle(this.answerInput);
        ViewUtils2.applyTextStyle(this.anonymousName);
        ViewUtils2.applyTextStyle(this.speakerName);
        ViewUtils2.applyTextStyle(this.speakerNameCenter);
        
        // setting text colors
        ViewUtils2.setTextColor(R.id.tv_name_questioner, StringResources.getColor("textcolor"), rootView);
        ViewUtils2.setTextColor(R.id.tv_company_name_questioner, StringResources.getColor("textcolor"), rootView);
        ViewUtils2.setTextColor(R.id.tv_question_to_speaker, StringResources.getColor("textcolor"), rootView);
        ViewUtils2.setTextColor(R.id.tv_answer, StringResources.getColor("textcolor"), rootView);
        ViewUtils2.setTextColor(R.id.edit_text_answer, StringResources.getColor("textcolor"), rootView);
        ViewUtils2.setTextColor(R.id.tv_name_speaker, StringResources.getColor("textcolor"), rootView);
        ViewUtils2.setTextColor(R.id.tv_company_name_speaker, StringResources.getColor("textcolor"), rootView);
        ViewUtils2.setTextColor(R.id.tv_questioner_name_anonymous, StringResources.getColor("textcolor"), rootView);
        ViewUtils2.setTextColor(R.id.tv_speaker_name_center, StringResources.getColor("textcolor"), rootView);

        // The same string serves as hint and content description, so screen readers announce the
        // field. showQuestion may clear both for a speaker.
        answerInput.setHint(StringResources.getString(Constants.ANSWER_HINT));
        answerInput.setContentDescription(StringResources.getString(Constants.ANSWER_HINT));

        rootView.setBackgroundColor(Color.TRANSPARENT);


        // The four avatar views, photos and initials alike, share one generic image label for
        // accessibility.
        attendeeImage.setContentDescription(StringResources.getString("general_label_image"));
        speakerImage.setContentDescription(StringResources.getString("general_label_image"));
        profileInitial.setContentDescription(StringResources.getString("general_label_image"));
        speakerInitial.setContentDescription(StringResources.getString("general_label_image"));

    }

    /**
     * Does nothing while question is null. Otherwise it checks the role, fills the asker block,
     * the question text and the speaker block, and sets up the answer area, in that order.
     */
    private void showQuestion() {

        if (question != null) {
            // The asker is looked up by the question's registrant id. The branch further down
            // treats a record with no values as not found.
            PostData asker = Database.findFirst("registrant", "id", question.get("question_registrantid"));
            // A speaker keeps the speaker role only when the logged-in user is the registrant
            // linked to this question's speaker. The change to DEFAULT_ROLE lasts for the rest of
            // the fragment's life and hides the answer controls.
            if (registrantRole.equalsIgnoreCase(Constants.SPEAKER_ROLE)) {
                String speakerId = question.get("question_speakerid");
                // The role check needs a speaker id on the question; without one, the speaker role
                // stays.
                if (!StringUtils.isEmpty(speakerId)) {
                    PostData speaker = Database.findFirst("speakers", "id", speakerId);
                    // The role is lowered only when the user has a registrant id, the speaker has
                    // a registrantid, and the two differ ignoring case. Example: user "r1" and
                    // speaker "R1" keep the speaker role.
                    if (!StringUtils.isEmpty(CurrentUser.getRegistrantId(getActivity())) &&
                            speaker.has("registrantid") && !CurrentUser.getRegistrantId(getActivity()).equalsIgnoreCase(speaker.get("registrantid"))) {
                        registrantRole = Constants.DEFAULT_ROLE;
                    }
                }
            }

            // A missing question_anonymous counts as "0", so only an explicit "1" hides the asker.
            boolean isAnonymous = question.getOrDefault("question_anonymous", "0").equalsIgnoreCase("1");
            String askedByName = question.get("question_askedbyname");
            String askedByCompany = question.get("question_askedbycompany");

            if (isAnonymous) {
                this.questionerName.setVisibility(View.GONE);
                this.questionerCompany.setVisibility(View.GONE);
                anonymousName.setVisibility(View.VISIBLE);
                anonymousName.setText(StringResources.getString(Constants.ANONYMOUS_NAME));
                attendeeImage.setVisibility(View.GONE);
                anonymousImage.setVisibility(View.VISIBLE);
                profileInitial.setVisibility(View.GONE);
            } else if (asker.values.size() == 0) {
                // With no saved name either, the question is shown as anonymous, as in the branch
                // above.
                if (askedByName != null) {
                    questionerName.setText(askedByName);
                    if (askedByCompany != null) {
                        questionerCompany.setText(askedByCompany);
                    }
                    attendeeImage.setVisibility(View.GONE);
                    anonymousImage.setVisibility(View.VISIBLE);
                } else {
                    this.questionerName.setVisibility(View.GONE);
                    this.questionerCompany.setVisibility(View.GONE);
                    anonymousName.setVisibility(View.VISIBLE);
                    anonymousName.setText(StringResources.getString(Constants.ANONYMOUS_NAME));
                    attendeeImage.setVisibility(View.GONE);
                    anonymousImage.setVisibility(View.VISIBLE);
                    profileInitial.setVisibility(View.GONE);
                }
            } else {

                // With an image URL, the photo is shown first and replaced by initials only if
                // loading fails.
                if (asker.has("imageurl")) {
                    this.attendeeImage.setVisibility(View.VISIBLE);
                    this.profileInitial.setVisibility(View.GONE);
                    
                    ImageLoader.ImageLoadCallback loadCallback = new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onError() {
                             // The callback can run after onDestroyView has nulled these fields,
                             // so it does nothing in that case.
                             if(attendeeImage != null && profileInitial != null){
                                attendeeImage.setVisibility(View.GONE);
                                profileInitial.setVisibility(View.VISIBLE);
                                
                                // First name and last name are formatted separately and joined,
                                // unlike the speaker initials, which come from the combined full
                                // name.
                                StringBuilder initials = new StringBuilder();
                                initials.append(InitialsFormatter.format(asker.get("firstname")));
                                initials.append(InitialsFormatter.format(asker.get("name")));
                                profileInitial.setText(initials.toString());
                             }
                            
                        }

                        @Override
                        public void onSuccess() {}
                    };
                    
                    ImageLoader.load(asker.get("imageurl"), attendeeImage,loadCallback);

                } else {
                    // Without an image URL, initials are shown straight away.
                    this.attendeeImage.setVisibility(View.GONE);
                    this.profileInitial.setVisibility(View.VISIBLE);
                    StringBuilder initials = new StringBuilder();
                    initials.append(InitialsFormatter.format(asker.get("firstname")));
                    initials.append(InitialsFormatter.format(asker.get("name")));
                    this.profileInitial.setText(initials.toString());
                }

                // Missing parts default to "", so a record with neither gives " ". That trims to
                // length 0 and takes the anonymous branch.
                String fullName = asker.getOrDefault("firstname", "") + " " + asker.getOrDefault("name", "");
                if (fullName != null) {
                    if (fullName.trim().length() > 0) {
                        questionerName.setVisibility(View.VISIBLE);
                        questionerCompany.setVisibility(View.VISIBLE);
                        questionerName.setText(fullName);
                        anonymousName.setVisibility(View.GONE);
                        // With a company, the name and company lines are both shown; without one,
                        // only the name is shown, in the anonymousName view.
                        if (asker.has("company")) {
                            questionerCompany.setText(asker.get("company"));
                        } else {
                            questionerName.setVisibility(View.GONE);
                            questionerCompany.setVisibility(View.GONE);
                            anonymousName.setVisibility(View.VISIBLE);
                            anonymousName.setText(fullName);
                        }
                    } else {
                        this.questionerName.setVisibility(View.GONE);
                        this.questionerCompany.setVisibility(View.GONE);
                        anonymousName.setVisibility(View.VISIBLE);
                        anonymousName.setText(StringResources.getString(Constants.ANONYMOUS_NAME));
                        attendeeImage.setVisibility(View.GONE);
                        anonymousImage.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The description is decoded from HTML and the decoded text is what linkify scans, so
            // links in it become tappable and show in blue.
            String questionDescription = StringUtils.decodeHtml(question.get("question_description"));
            this.questionToSpeaker.setText(questionDescription);
            ViewUtils2.linkify(questionToSpeaker, questionDescription);
            questionToSpeaker.setLinkTextColor(Color.BLUE);
            // The speaker block is filled only when the question has a speaker id.
            String speakerId = question.get("question_speakerid");
            if (speakerId != null) {
                // Stored in the field, not a local, so the error callback below reads this record.
                this.speaker = Database.findFirst("speakers", "id", speakerId);
                if (speaker.has("imageurl")) {
                    speakerImage.setVisibility(View.VISIBLE);
                    speakerInitial.setVisibility(View.GONE);
                    
                    ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onError() {
                            // The same null check as for the asker image, for a failure that
                            // arrives after the views are released.
                            if (speakerImage != null && speakerInitial != null) {
                                speakerImage.setVisibility(View.GONE);
                                speakerInitial.setVisibility(View.VISIBLE);

                                String fullName = StringUtils.fullName(speaker.get("firstname"), speaker.get("name"));
                                speakerInitial.setText(InitialsFormatter.format(fullName));
                            }
                        }

                        @Override
                        public void onSuccess() {}
                    };
                    
                    ImageLoader.load(speaker.get("imageurl"), speakerImage, callback);

                } else {
                    this.speakerImage.setVisibility(View.GONE);
                    this.speakerInitial.setVisibility(View.VISIBLE);
                    
                    // Without a speaker image, initials from the combined full name are shown at
                    // once.
                    String fullName = StringUtils.fullName(speaker.get("firstname"), speaker.get("name"));
                    speakerInitial.setText(InitialsFormatter.format(fullName));
                    
                }

                // An empty speaker name shows the anonymous label and the anonymous drawable. A
                // name without a company is shown alone in the centred view.
                String speakerName = StringUtils.fullName(speaker.get("firstname"), speaker.get("name"));
                if (speakerName != null) {
                    if (speakerName.trim().length() > 0) {
                        this.speakerName.setVisibility(View.VISIBLE);
                        speakerCompany.setVisibility(View.VISIBLE);
                        this.speakerName.setText(speakerName);
                        if (speaker.has("company")) {
                            speakerCompany.setText(speaker.get("company"));
                        } else {
                            this.speakerName.setVisibility(View.GONE);
                            speakerCompany.setVisibility(View.GONE);
                            speakerNameCenter.setVisibility(View.VISIBLE);
                            speakerNameCenter.setText(speakerName);
                        }
                    } else {
                        this.speakerName.setVisibility(View.GONE);
                        speakerCompany.setVisibility(View.GONE);
                        speakerNameCenter.setVisibility(View.VISIBLE);
                        speakerNameCenter.setText(StringResources.getString(Constants.ANONYMOUS_NAME));
                        this.speakerImage.setImageResource(R.drawable.profile_anonymous);
                    }

                }
            }
            // The input always starts disabled here; onCreateOptionsMenu enables it again only for
            // an unanswered question in the speaker role.
            answerInput.setEnabled(false);

            // Answered with text shows the answer block. Answered with a null answerText shows the
            // input area instead, with the no-answer hint and no key listener, so it cannot be
            // typed into.
            if (answered) {
                answerFromSpeakerLayout.setVisibility(View.VISIBLE);
                questionTypeAnswerLayout.setVisibility(View.GONE);
                if (answerText == null) {
                    answerFromSpeakerLayout.setVisibility(View.GONE);
                    questionTypeAnswerLayout.setVisibility(View.VISIBLE);
                    answerInput.setHint(StringResources.getString(Constants.NO_ANSWER_HINT));
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                } else {
                    // The answer text is decoded from HTML like the description; submitAnswer
                    // encodes outgoing answers with encodeHtml.
                    answerView.setText(StringUtils.decodeHtml(question.get("question_answer")));
                }
            } else {
                // Unanswered questions always show the input area with the answer hint.
                answerFromSpeakerLayout.setVisibility(View.GONE);
                questionTypeAnswerLayout.setVisibility(View.VISIBLE);
                answerInput.setHint(StringResources.getString(Constants.ANSWER_HINT));
                answerInput.setContentDescription(StringResources.getString(Constants.ANSWER_HINT));
                // For a speaker, the hint and description are cleared. Any other role loses the
                // key listener, so the field cannot take typing.
                if (registrantRole.equalsIgnoreCase(Constants.SPEAKER_ROLE)) {
                    answerInput.setHint("");
                    answerInput.setContentDescription("");
                } else {
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                }
            }
        }
    }

    private void submitAnswer(String answer) {
        // One timestamp is used for both the hash and the currenttimestamp parameter, so the two
        // values sent always match.
        String currentTimestamp = TimeUtils.getTimestamp();
        List<ParcelableNameValuePair> urlParams = new ArrayList<ParcelableNameValuePair>();

        ParcelableNameValuePair paramEventId = new ParcelableNameValuePair("eventid", this.eventId);
        urlParams.add(paramEventId);

        ParcelableNameValuePair paramQuestionId = new ParcelableNameValuePair("questionid", question.get("id"));
        urlParams.add(paramQuestionId);

        // The answer is HTML-encoded before it is sent; showQuestion decodes stored answers for
        // display.
        ParcelableNameValuePair paramAnswer = new ParcelableNameValuePair("answer", StringUtils.encodeHtml(answer));
        urlParams.add(paramAnswer);

        ParcelableNameValuePair paramLogin = new ParcelableNameValuePair("login", CurrentUser.getLogin(getContext()));
        urlParams.add(paramLogin);

        ParcelableNameValuePair paramHashversion = new ParcelableNameValuePair("hashversion", "2");
        urlParams.add(paramHashversion);
        

        // The hash is computed for the current user from the same timestamp sent alongside it.
        ParcelableNameValuePair paramHash = new ParcelableNameValuePair("hash", CurrentUser.getHash(getContext(),currentTimestamp));
        urlParams.add(paramHash);

        ParcelableNameValuePair paramCurrentTimestamp = new ParcelableNameValuePair("currenttimestamp", currentTimestamp);
        urlParams.add(paramCurrentTimestamp);

        // The second argument is true here, where fetchQuestion passes false.
        QuestionRequestObject inputObject = new QuestionRequestObject(urlParams, true);
        AsyncInputOperations input = new AsyncInputOperations(QuestionLoader.SEND_ANSWER, inputObject);
        Bundle args = new Bundle();
        args.putParcelable("addQuestionRequestObject", input);

        // The loader is restarted so that a second try sends these new args, as in fetchQuestion.
        // forceLoad starts the request at once. The result arrives in onLoadFinished under case
        // 100014.
        this.getActivity().getSupportLoaderManager().restartLoader(QuestionLoader.SEND_ANSWER, args, this)
                .forceLoad();

    }

}
