package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.Navigator;

import localization.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens' base class. The screens call several Fragment members under short names: each real callback calls
 * its short name and each short name calls the real member of Fragment, so a screen may override either name.
 */
public class BaseFragment extends Fragment {

    /** The screen's inflated root, kept by screens that reuse it. */
    protected View rootView;
    protected boolean viewReused;
    /** The view a screen's messages (e.g. a report's answer) are anchored to; null shows them as a toast. */
    protected View contentView;

    public FragmentActivity K() {
        return getActivity();
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public FragmentActivity getBaseActivity() {
        return getActivity();
    }

    public Bundle P() {
        return getArguments();
    }

    public Resources m0() {
        return getResources();
    }

    public View v0() {
        return getView();
    }

    public void c2(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    public void enableMenu(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    @SuppressWarnings("deprecation")
    public void k2(boolean retain) {
        setRetainInstance(retain);
    }

    public void n2(Intent intent) {
        startActivity(intent);
    }

    /** The screen's title, as Navigator put it into the arguments. */
    public String getTitle() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(Navigator.EXTRA_TITLE);
    }

    public String s2() {
        return getTitle();
    }

    public void enableBackButton(boolean enabled) {
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null) bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** Sign-in belongs to the larger program: this opens its login screen. */
    public void showLoginPrompt() {
        Navigator.open(getActivity(), new Intent(), Navigator.LOGIN, StringResources.getString("login_title"));
    }

    /** Called by TCActivity on Back; true when the screen has handled it. */
    public boolean onBackPressed() {
        return t2();
    }

    public boolean t2() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        S0(savedInstanceState);
    }

    public void S0(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return W0(inflater, container, savedInstanceState);
    }

    public View W0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        contentView = view;
        r1(view, savedInstanceState);
    }

    public void r1(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        M0(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    public void M0(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        N0(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    public void N0(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        V0(menu, inflater);
    }

    @SuppressWarnings("deprecation")
    public void V0(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return g1(item);
    }

    @SuppressWarnings("deprecation")
    public boolean g1(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        m1(requestCode, permissions, grantResults);
    }

    @SuppressWarnings("deprecation")
    public void m1(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        n1();
    }

    public void n1() {
        super.onResume();
    }

    @Override
    public void onPause() {
        i1();
    }

    public void i1() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Z0();
    }

    public void Z0() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        X0();
    }

    public void X0() {
        super.onDestroy();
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

    /** The screen's waiting requests; {@code pendingRequests} and {@code callbacks} are one list. */
    public final List<ResultCallback> pendingRequests = new ArrayList<>();
    public final List<ResultCallback> callbacks = pendingRequests;

    /** The loading dialog a screen shows while a request runs; made when the fragment is attached. */
    public ProgressDialog progressDialog;

    /** The screen's content view, when the screen keeps one. */
    public View baseView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(StringResources.getString("general_alert_message_loading"));
        progressDialog.setCancelable(false);
    }

    /** Hands a result to the fragment that started this one for a result, if there is one. */
    @SuppressWarnings("deprecation")
    public void sendResult(int resultCode, Intent data) {
        Fragment target = getTargetFragment();
        if (target != null) target.onActivityResult(getTargetRequestCode(), resultCode, data);
    }
}
