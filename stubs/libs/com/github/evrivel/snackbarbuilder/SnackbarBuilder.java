// Stand-in for the SnackbarBuilder library (not served by any registry here): builds a design
// library Snackbar with the message, duration and background colour it is given.
package com.github.evrivel.snackbarbuilder;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class SnackbarBuilder {
    private final View parentView;
    private CharSequence message = "";
    private int duration = Snackbar.LENGTH_LONG;
    private int backgroundColor;
    private boolean hasBackgroundColor;

    public SnackbarBuilder(Activity activity) {
        this(activity.findViewById(android.R.id.content));
    }

    public SnackbarBuilder(View view) {
        this.parentView = view;
    }

    public SnackbarBuilder message(CharSequence message) {
        this.message = message;
        return this;
    }

    public SnackbarBuilder duration(int duration) {
        this.duration = duration;
        return this;
    }

    public SnackbarBuilder backgroundColorRes(int colorResId) {
        this.backgroundColor = ContextCompat.getColor(parentView.getContext(), colorResId);
        this.hasBackgroundColor = true;
        return this;
    }

    public Snackbar build() {
        Snackbar snackbar = Snackbar.make(parentView, message, duration);
        if (hasBackgroundColor) {
            snackbar.getView().setBackgroundColor(backgroundColor);
        }
        return snackbar;
    }
}
