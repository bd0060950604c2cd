// Stand-in for the SnackbarBuilder library's callback (not served by any registry here):
// one overridable method per Snackbar event.
package com.github.evrivel.snackbarbuilder.callback;

import android.support.design.widget.Snackbar;

public class SnackbarCallback {
    public void onSnackbarShown(Snackbar snackbar) {
    }

    public void onSnackbarDismissed(Snackbar snackbar) {
    }

    public void onSnackbarSwiped(Snackbar snackbar) {
    }

    public void onSnackbarActionPressed(Snackbar snackbar) {
    }

    public void onSnackbarTimedOut(Snackbar snackbar) {
    }

    public void onSnackbarManuallyDismissed(Snackbar snackbar) {
    }

    public void onSnackbarDismissedAfterAnotherShown(Snackbar snackbar) {
    }
}
