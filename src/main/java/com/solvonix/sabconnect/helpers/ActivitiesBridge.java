/*
 * Passes data from one screen to the next through static fields. One side calls setObject or
 * queueNotification, and a later screen reads the object with getObject or shows the message with
 * showNotification(View). needsUpdate and reloadNavBar are public flags for other code.
 */
package com.solvonix.sabconnect.helpers;

import android.view.View;

public class ActivitiesBridge {
    private static Object object;
    public static Boolean needsUpdate = false;
    public static Boolean reloadNavBar = false;
    private static String notificationText;
    private static com.devspark.appmsg.AppMsg.Style notificationStyle;
    private static Boolean showNotification = false;

    public static void setObject(Object value) {
        object = value;
    }
    /**
     * The hand-off works once: the field is cleared on read, so a second call returns null until
     * setObject runs again.
     */
    public static Object getObject() {
        Object value = object;
        object = null;
        return value;
    }

    public static void queueNotification(String text, com.devspark.appmsg.AppMsg.Style style) {
        notificationText = text;
        notificationStyle = style;
        showNotification = true;
    }

    public static void showNotification(View view) {
        // Does nothing unless a message is queued. Resetting the flag makes the queued message
        // appear once; the style stays stored until the next queueNotification.
        if (showNotification == true) {
            AppMsg.Show(view, notificationText, notificationStyle);
            notificationText = "";
            showNotification = false;
        }
    }
}
