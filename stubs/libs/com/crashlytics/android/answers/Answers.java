// Stand-in for Crashlytics Answers (analytics is a remote service): events go to the log only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static Answers instance = new Answers();

    public Answers() {
        instance = this;
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.getName());
    }
}
