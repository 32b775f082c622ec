package com.facebook;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quarera.common.enums.APP;

import java.util.Arrays;

/**
 * The app's Facebook login helper: one CallbackManager for the whole app (activities hand it their
 * results), native login with the read permissions of APP.FACEBOOK, and logout.
 */
public class FacebookLogin {

    private static CallbackManager callbackManager;

    public static synchronized CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    /**
     * Starts the native login; callback gets the result once the activity has passed its
     * onActivityResult to getCallbackManager().
     */
    public static void logIn(Activity activity, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(getCallbackManager(), callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(APP.FACEBOOK.getoAuth2().getScope().split(",")));
    }

    public static void logOut() {
        LoginManager.getInstance().logOut();
    }
}
