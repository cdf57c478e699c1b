/*
 * Builds one clickable Cell inside the screen's confbag layout and keeps its label in step with
 * the confbagitems table. A bind call must come first: it stores the launcher id, creates the row
 * and calls refresh, and before it refresh does nothing. Each click asks the database again
 * whether the item, keyed by type name, item id and event id, is present, then deletes or inserts
 * the row, relabels the cell and runs onChange.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.melvovio.app.views.Cell;
import com.melvovio.app81358135.R;

import database.Database;
import localization.StringResources;

/**
 * The confbag (the user's bag of saved items) control of a detail screen: one row in the screen's {@code confbag}
 * view that adds the item to the bag or removes it, kept in the confbagitems table.
 */
public class ConfigStore {

    /**
     * name() is stored as itemtype, so renaming a constant changes the value written to and
     * matched in the table.
     */
    public enum ItemType { session }

    private final Fragment fragment;
    private final View root;
    private final ItemType type;
    private final String itemId;
    private final String eventId;
    private final Runnable onChange;
    /**
     * Set by bind, and written to the table only when an item is added.
     */
    private String launcherId;
    private Cell row;

    public ConfigStore(Fragment fragment, View root, ItemType type, String itemId, String eventId, Runnable onChange) {
        this.fragment = fragment;
        this.root = root;
        this.type = type;
        this.itemId = itemId;
        this.eventId = eventId;
        this.onChange = onChange;
    }

    private boolean isInBag() {
        // Presence is judged by the returned row having an itemid, and nothing is cached between
        // clicks.
        return Database.getRowWithArgs("confbagitems", "itemtype = ? AND itemid = ? AND eventid = ?",
                new String[]{type.name(), itemId, String.valueOf(eventId)}).has("itemid");
    }

    private void toggle() {
        if (isInBag()) {
            Database.getDatabase().delete("confbagitems", "itemtype = ? AND itemid = ? AND eventid = ?",
                    new String[]{type.name(), itemId, String.valueOf(eventId)});
        } else {
            ContentValues values = new ContentValues();
            values.put("itemtype", type.name());
            values.put("itemid", itemId);
            values.put("eventid", eventId);
            values.put("launcherid", launcherId);
            Database.insert("confbagitems", values);
        }
        refresh();
        // This runs after the label is updated, so the callback sees the new state.
        if (onChange != null) onChange.run();
    }

    private void bind(String launcherId, int padding) {
        this.launcherId = launcherId;
        LinearLayout box = (LinearLayout) root.findViewById(R.id.confbag);
        // Clearing the layout first lets bind run again without stacking rows.
        box.removeAllViews();
        row = new Cell(fragment.getContext(), "", ViewUtils2.getTintedDrawable(fragment.getContext(),
                R.drawable.icon_attachment, StringResources.getColor("actionImageOverlayColor")));
        // The horizontal padding is the given dp, 12 for the plain row and 24 for the agenda row,
        // and the vertical padding is always 12 dp.
        row.setPadding(InitialsFormatter.dpToPixels(padding), InitialsFormatter.dpToPixels(12), InitialsFormatter.dpToPixels(padding), InitialsFormatter.dpToPixels(12));
        row.setBackground(ViewUtils2.cellBackground());
        row.setOnClickListener(v -> toggle());
        box.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.setVisibility(View.VISIBLE);
        refresh();
    }

    public void bind(String launcherId) {
        bind(launcherId, 12);
    }

    public void bindForAgenda(String launcherId) {
        bind(launcherId, 24);
    }

    /** Shows the row's label for the item's current state. */
    public void refresh() {
        if (row != null) {
            row.title.setText(StringResources.getString(isInBag() ? "confbag_action_remove" : "confbag_action_add"));
        }
    }
}
