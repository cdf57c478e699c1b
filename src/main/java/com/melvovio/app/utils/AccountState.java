/*
 * Answers the signed-in check through CurrentUser with the app-wide context, so callers need no
 * context of their own.
 */
package com.melvovio.app.utils;

import com.melvovio.app.App;

import account.CurrentUser;

/** Whether somebody is signed in to the app. */
public final class AccountState {

    private AccountState() {
    }

    public static boolean isSignedIn() {
        return CurrentUser.isLoggedIn(App.getContext());
    }
}
