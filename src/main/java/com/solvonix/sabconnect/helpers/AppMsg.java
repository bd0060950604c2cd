/*
 * Turns AppMsg styles into Snackbar messages. Alert uses the error color and an explicit 5000
 * duration, confirm and info each get their own background color, and any other style gets the
 * builder's default look. The two Show overloads use the same mapping but attach the snackbar to
 * an Activity or to a View.
 */
package com.solvonix.sabconnect.helpers;

import android.app.Activity;
import android.view.View;

import com.github.evrivel.snackbarbuilder.SnackbarBuilder;
import com.solvonix.sabconnect.R;

public class AppMsg extends com.devspark.appmsg.AppMsg {
    public AppMsg(Activity context) {
        super(context);
    }

    public static void Show(Activity context, String text, Style type) {

        // Styles are compared with equals on the argument, so a null type throws
        // NullPointerException before anything is shown.
        if (type.equals(STYLE_ALERT)) {
            // Only the alert branch sets a duration; the other branches keep whatever default
            // SnackbarBuilder uses.
            new SnackbarBuilder(context)
                    .message(text)
                    .backgroundColorRes(R.color.error_color)
                    .duration(5000)
                    .build()
                    .show();

        }
        else if (type.equals(STYLE_CONFIRM)) {
            new SnackbarBuilder(context)
                    .message(text)
                    .backgroundColorRes(R.color.sabnzbd_color)
                    .build()
                    .show();
        }
        else if (type.equals(STYLE_INFO)) {
            new SnackbarBuilder(context)
                    .message(text)
                    .backgroundColorRes(R.color.search_color)
                    .build()
                    .show();
        }
        else {
            // Reached by any style that is not one of the three constants, including custom
            // styles, so the message still shows, just without a color.
            new SnackbarBuilder(context)
                    .message(text)
                    .build()
                    .show();
        }
    }

    /**
     * The overload that ActivitiesBridge.showNotification uses. Anchoring to a View lets callers
     * without an Activity reference show a message.
     */
    public static void Show(View view, String message, Style style) {
        if (style.equals(STYLE_ALERT)) {
            new SnackbarBuilder(view)
                    .message(message)
                    .backgroundColorRes(R.color.error_color)
                    .duration(5000)
                    .build()
                    .show();

        }
        else if (style.equals(STYLE_CONFIRM)) {
            new SnackbarBuilder(view)
                    .message(message)
                    .backgroundColorRes(R.color.sabnzbd_color)
                    .build()
                    .show();
        }
        else if (style.equals(STYLE_INFO)) {
            new SnackbarBuilder(view)
                    .message(message)
                    .backgroundColorRes(R.color.search_color)
                    .build()
                    .show();
        }
        else {
            new SnackbarBuilder(view)
                    .message(message)
                    .build()
                    .show();
        }
    }
}
