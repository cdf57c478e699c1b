/*
 * Holds string constants only. Most of them are keys for StringResources rather than the texts
 * themselves, so changing one changes which text is looked up.
 */
package com.melvovio.app.utils;

/** Key names and fixed values the screens use. */
public final class Constants {

    /** Registrant roles (the first of registrant.reg_roles). */
    public static final String DEFAULT_ROLE = "attendee";
    /**
     * Role values are plain text compared against registrant data, not StringResources keys.
     */
    public static final String SPEAKER_ROLE = "speaker";

    /** Text keys read through StringResources. */
    public static final String QUESTIONS_TITLE_KEY = "questions_title";
    public static final String NO_NETWORK_MESSAGE = "general_alert_message_no_network";
    public static final String SPEAKERS_LABEL_KEY = "general_label_speakers";

    /** Questions: text keys read through StringResources, and the view type sent when a question is fetched. */
    public static final String MENU_ANSWER = "questions_action_answer";
    public static final String EMPTY_ANSWER_MESSAGE = "questions_alert_empty_answer";
    public static final String NOT_LOGGED_IN_MESSAGE = "questions_alert_not_logged_in";
    public static final String ALREADY_ANSWERED_MESSAGE = "questions_alert_answered";
    public static final String ANONYMOUS_NAME = "questions_label_anonymous";
    public static final String ANSWER_HINT = "questions_hint_answer";
    public static final String NO_ANSWER_HINT = "questions_hint_no_answer";
    /**
     * VIEW_TYPE is the only value in this group that is sent as it stands; the others are text
     * keys.
     */
    public static final String VIEW_TYPE = "detail";
    public static final String ACTION_SEND = "questions_action_send";
    public static final String ERROR_NAME_AND_COMPANY_REQUIRED = "questions_alert_name_and_company";
    public static final String ERROR_NAME_REQUIRED = "questions_alert_name";
    public static final String ERROR_COMPANY_REQUIRED = "questions_alert_company";
    public static final String ERROR_IDENTITY_REQUIRED = "questions_alert_identity";
    public static final String ERROR_QUESTION_EMPTY = "questions_alert_empty_question";
    public static final String LABEL_NAME = "questions_label_name";
    public static final String LABEL_COMPANY = "questions_label_company";
    public static final String LABEL_NAME_ANONYMOUS = "questions_label_name_anonymous";
    public static final String LABEL_COMPANY_ANONYMOUS = "questions_label_company_anonymous";
    public static final String LABEL_SPEAKER = "questions_label_speaker";
    public static final String LABEL_POST_ANONYMOUSLY = "questions_label_post_anonymously";
    public static final String LABEL_NO_SPEAKER = "questions_label_no_speaker";
    public static final String HINT_QUESTION = "questions_hint_question";
    public static final String TITLE_SELECT_SPEAKER = "questions_title_select_speaker";

    /**
     * The private constructor means the class is used only for its constants.
     */
    private Constants() {
    }
}
