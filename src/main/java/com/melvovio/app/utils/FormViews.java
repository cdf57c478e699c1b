/*
 * Turns form rows from the local database into action rows on a screen. addForm selects the forms
 * attached to an item that are active and not deleted, and hands them to addLinkedForms, which
 * adds one tinted row per form. Clicking a row opens the form screen through Navigator, with the
 * form id as the "id" extra.
 */
package com.melvovio.app.utils;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app81358135.R;

import java.util.List;

import database.Database;
import localization.StringResources;

/** Rows that open the event's forms. */
public final class FormViews {

    private FormViews() {
    }

    /** The item's own active forms (forms whose itemtable and tableid name it). */
    public static void addForm(Fragment fragment, View root, String type, String id) {
        addLinkedForms(fragment, root, Database.query("SELECT forms.id AS destinationitemid, forms.title FROM forms WHERE "
                + "itemtable = ? AND tableid = ? AND isactive = '1' AND isdeleted = '0'", type, String.valueOf(id)), false);
    }

    /** One row per form (its destinationitemid and title) that opens the form. */
    public static void addLinkedForms(final Fragment fragment, View root, List<PostData> forms, boolean agendaStyle) {
        // An empty list adds no rows, and each listener captures its own form.
        for (final PostData form : forms) {
            View.OnClickListener open = v -> {
                Intent intent = new Intent();
                intent.putExtra("id", form.get("destinationitemid"));
                Navigator.open(fragment.getActivity(), intent, Navigator.FORM, form.get("title"));
            };
            String title = form.getOrDefault("title", "");
            int color = StringResources.getColor("actionImageOverlayColor");
            // agendaStyle picks the agenda variant of the action row; both variants use the same
            // icon tinted in actionImageOverlayColor.
            View row = agendaStyle
                    ? ViewUtils2.addAgendaAction(root, title, open, ViewUtils2.getTintedDrawable(fragment.getContext(), R.drawable.icon_notes_agenda, color))
                    : ViewUtils2.addAction(root, title, open, ViewUtils2.getTintedDrawable(fragment.getContext(), R.drawable.icon_notes_agenda, color));
            row.setBackground(ViewUtils2.cellBackground());
        }
    }
}
