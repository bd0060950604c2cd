// Stand-in for Crashlytics Answers' custom event: a named event for the log.
package com.crashlytics.android.answers;

public class CustomEvent {
    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
