/*
 * Stand-in for App Invites (com.google.android.gms:play-services-appinvite), which is not on the
 * class path here. It only lets the app's code run: the ids are read from the result intent, where
 * the invite screen puts them.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public class AppInviteInvitation {

    public static String[] getInvitationIds(int resultCode, Intent result) {
        if (resultCode != Activity.RESULT_OK || result == null) {
            return null;
        }
        return result.getStringArrayExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS");
    }
}
