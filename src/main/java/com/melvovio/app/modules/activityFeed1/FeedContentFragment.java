/*
 * refreshContent opens a multi-choice dialog over five sources. On OK it stores the choice and
 * calls the inherited applyFilters with it. The first call seeds the choice from the arguments,
 * with organizers, attendees and speakers on and twitter and facebook off by default; later calls
 * start from the last accepted choice.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.AlertDialog;
import android.os.Bundle;

import localization.StringResources;

/**
 * A topic's feed (Navigator.ACTIVITY_FEED) with its source filter: refreshContent, the feed's filter item, lets the
 * user choose the sources shown and reloads the feed with them.
 */
public class FeedContentFragment extends ActivityFeedFragment {

    /** Organizers, attendees, speakers, twitter, facebook: the defaults of the feed's arguments. */
    private boolean[] sources;

    public void refreshContent() {
        if (getActivity() == null) return;
        if (sources == null) {
            Bundle args = getArguments() == null ? new Bundle() : getArguments();
            sources = new boolean[]{args.getBoolean("organizer", true), args.getBoolean("attendee", true),
                    args.getBoolean("speaker", true), args.getBoolean("twitter", false),
                    args.getBoolean("facebook", false)};
        }
        // The dialog edits a clone, so Cancel leaves sources as they were.
        final boolean[] chosen = sources.clone();
        String[] labels = {StringResources.getString("activityfeed_label_organizers"),
                StringResources.getString("activityfeed_label_attendees"),
                StringResources.getString("activityfeed_label_speakers"),
                StringResources.getString("activityfeed_label_twitter"),
                StringResources.getString("activityfeed_label_facebook")};
        new AlertDialog.Builder(getActivity()).setTitle(StringResources.getString("general_action_filter"))
                .setMultiChoiceItems(labels, chosen, (dialog, which, checked) -> chosen[which] = checked)
                .setPositiveButton(StringResources.getString("general_action_ok"), (dialog, which) -> {
                    sources = chosen;
                    // The flags go in the array's order (organizers, attendees, speakers, twitter,
                    // facebook), with false as the last argument.
                    applyFilters(chosen[0], chosen[1], chosen[2], chosen[3], chosen[4], false);
                })
                .setNegativeButton(StringResources.getString("general_action_cancel"), null).show();
    }
}
