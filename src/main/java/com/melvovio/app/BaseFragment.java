/*
 * Gives every screen fragment shared state and helpers: its title from the arguments, the action
 * bar's up button, the login screen, a loading dialog made in onAttach, and passing a result to a
 * target fragment. TCActivity calls onBackPressed on the fragment in its content box before its
 * own Back handling, so a subclass returns true to consume Back. onViewCreated records the created
 * view as contentView for message anchoring. pendingRequests pairs request codes with the payload
 * to use when the matching result comes back.
 */
package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.Navigator;

import localization.StringResources;

import java.util.ArrayList;
import java.util.List;

/** The screens' base class: their title, back and login helpers, and the views their messages are anchored to. */
public class BaseFragment extends Fragment {

    /** The screen's inflated root, kept by screens that reuse it. */
    protected View rootView;
    protected boolean viewReused;
    /** The view a screen's messages (e.g. a report's answer) are anchored to; null shows them as a toast. */
    protected View contentView;

    /** The screen's title, as Navigator put it into the arguments. */
    public String getTitle() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(Navigator.EXTRA_TITLE);
    }

    public void enableBackButton(boolean enabled) {
        // Only an AppCompatActivity has a support action bar; other hosts, or no host at all, are
        // left unchanged.
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null) bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** Sign-in belongs to the larger program: this opens its login screen. */
    public void showLoginPrompt() {
        // Opens Navigator.LOGIN with an empty intent and the localized login title.
        Navigator.open(getActivity(), new Intent(), Navigator.LOGIN, StringResources.getString("login_title"));
    }

    /** Called by TCActivity on Back; true when the screen has handled it. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Set before super, so the anchor already exists when a subclass's own onViewCreated reads
        // it after calling super.
        contentView = view;
        super.onViewCreated(view, savedInstanceState);
    }

    /** A result a screen waits for, such as the link to open once a permission is granted. */
    public interface ResultCallback {
        int getRequestCode();

        String getResult();
    }

    /** A request code and the payload to use when its result arrives. */
    public static class PendingRequest implements ResultCallback {
        private final int requestCode;
        private final String payload;

        public PendingRequest(int requestCode, String payload) {
            this.requestCode = requestCode;
            this.payload = payload;
        }

        @Override
        public int getRequestCode() {
            return requestCode;
        }

        @Override
        public String getResult() {
            return payload;
        }
    }

    /** The screen's waiting requests. */
    public final List<ResultCallback> pendingRequests = new ArrayList<>();

    /** The loading dialog a screen shows while a request runs; made when the fragment is attached. */
    public ProgressDialog progressDialog;

    /** The screen's content view, when the screen keeps one. */
    public View baseView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A new dialog is made on each attach, bound to the current context. It cannot be
        // cancelled, so Back does not dismiss it while a request runs.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(StringResources.getString("general_alert_message_loading"));
        progressDialog.setCancelable(false);
    }

    /** Hands a result to the fragment that started this one for a result, if there is one. */
    @SuppressWarnings("deprecation")
    public void sendResult(int resultCode, Intent data) {
        // The target is the fragment set through setTargetFragment. With none, the result is
        // dropped; otherwise the target's request code is passed along unchanged.
        Fragment target = getTargetFragment();
        if (target != null) target.onActivityResult(getTargetRequestCode(), resultCode, data);
    }
}
