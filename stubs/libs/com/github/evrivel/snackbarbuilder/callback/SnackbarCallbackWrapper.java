// Stand-in for the SnackbarBuilder library's wrapper (not served by any registry here): passes
// Snackbar events on to the wrapped callback.
package com.github.evrivel.snackbarbuilder.callback;

import android.support.design.widget.Snackbar;

public class SnackbarCallbackWrapper extends Snackbar.Callback {
    protected Snackbar.Callback callback;

    public SnackbarCallbackWrapper(Snackbar.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        if (callback != null) {
            callback.onDismissed(snackbar, event);
        }
    }

    @Override
    public void onShown(Snackbar snackbar) {
        if (callback != null) {
            callback.onShown(snackbar);
        }
    }
}
