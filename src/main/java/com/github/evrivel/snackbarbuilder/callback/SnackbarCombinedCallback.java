/*
 * Forwards Snackbar show and dismiss events to two listeners: first to the base Snackbar.Callback
 * through the wrapper superclass, then to an optional SnackbarCallback. On dismissal it turns the
 * dismiss event constant into one event-specific SnackbarCallback method, then calls the general
 * dismissed method. When the SnackbarCallback is null, only the base callback hears events.
 */
package com.github.evrivel.snackbarbuilder.callback;

import android.support.design.widget.Snackbar;

/**
 * Snackbar callback used internally to allow for multiple Snackbar callback methods to be used.
 *
 * Defines a callback that combines the base callback provided by the Snackbar API and the SnackbarCallback.
 */
public class SnackbarCombinedCallback extends SnackbarCallbackWrapper {

    /**
     * Second listener; may be null, and each handler checks for that before calling it.
     */
    protected SnackbarCallback snackbarCallback;

    public SnackbarCombinedCallback(SnackbarCallback snackbarCallback, Snackbar.Callback snackbarBaseCallback) {
        super(snackbarBaseCallback);
        this.snackbarCallback = snackbarCallback;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {

        // The base callback is notified before the SnackbarCallback for every event.
        super.onDismissed(snackbar, event);

        if (snackbarCallback != null) {

            // Handle dismiss event
            switch (event) {
                case DISMISS_EVENT_SWIPE:
                    snackbarCallback.onSnackbarSwiped(snackbar);
                    break;
                case DISMISS_EVENT_ACTION:
                    snackbarCallback.onSnackbarActionPressed(snackbar);
                    break;
                case DISMISS_EVENT_TIMEOUT:
                    snackbarCallback.onSnackbarTimedOut(snackbar);
                    break;
                case DISMISS_EVENT_MANUAL:
                    snackbarCallback.onSnackbarManuallyDismissed(snackbar);
                    break;
                case DISMISS_EVENT_CONSECUTIVE:
                    snackbarCallback.onSnackbarDismissedAfterAnotherShown(snackbar);
                    break;
            }

            // Runs after the event-specific method for every dismissal, including an event value
            // that matches no case, which skips the switch entirely.
            snackbarCallback.onSnackbarDismissed(snackbar);
        }
    }

    @Override
    public void onShown(Snackbar snackbar) {

        super.onShown(snackbar);

        if (snackbarCallback != null) {
            snackbarCallback.onSnackbarShown(snackbar);
        }
    }
}
