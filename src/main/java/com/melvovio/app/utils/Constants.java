package com.melvovio.app.utils;

/** Key names and fixed values the screens use. */
public final class Constants {

    /** Registrant roles (the first of registrant.reg_roles). */
    public static final String DEFAULT_ROLE = "attendee";
    public static final String SPEAKER_ROLE = "speaker";

    /** Text keys read through StringResources. */
    public static final String QUESTIONS_TITLE_KEY = "questions_title";
    public static final String NO_NETWORK_MESSAGE = "general_alert_message_no_network";
    public static final String SPEAKERS_LABEL_KEY = "general_label_speakers";

    private Constants() {
    }
}
