/*
 * Stand-in for the Facebook SDK's app invite dialog: it prints the invite and keeps the last one,
 * so that a run can see what would have been sent.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    private static AppInviteContent lastShown;

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        lastShown = content;
        System.out.println("App invite: link " + content.getApplinkUrl() + ", preview " + content.getPreviewImageUrl());
    }

    public static AppInviteContent getLastShown() {
        return lastShown;
    }
}
