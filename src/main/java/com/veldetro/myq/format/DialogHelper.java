/*
 * Shows one modal message or error dialog at a time from a single shared instance. Every showError
 * overload funnels into showErrorDialog. That method first dismisses whatever dialog is still
 * tracked, then builds an AlertDialog with an optional title and a single OK button. The dialog
 * stays in the dialog field until OK is pressed or dismiss is called, and a click on OK runs the
 * caller's listener before the dialog closes.
 */
package com.veldetro.myq.format;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.WindowManager;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.logging.AppLog;
import com.veldetro.myq.logging.AppLog.LogLevel;

public class DialogHelper {
    private static DialogHelper instance;

    /**
     * Created on first call; every later call returns that same object, so the tracked dialog is
     * shared by all callers.
     */
    public static DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }

        return instance;
    }

    private AlertDialog dialog;
    private DialogInterface.OnClickListener pendingListener;

    /**
     * Default OK listener for the overloads that take none. It forwards the click to
     * pendingListener when one is set and then clears it, so a stored listener runs at most once.
     */
    final DialogInterface.OnClickListener clickRelay = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (pendingListener != null) {
                pendingListener.onClick(dialog, which);
                pendingListener = null;
            }

        }
    };

    /**
     * A null activity is ignored, since the string lookup needs it.
     */
    public void showError(Activity activity, int messageId) {
        if (activity != null) {
            showError(activity, activity.getString(messageId));
        }
    }

    public void showError(Activity activity, String message) {
        showErrorDialog(activity, message, null, clickRelay, true);
    }

    public void showError(Activity activity, String message, OnClickListener clicker) {
        showErrorDialog(activity, message, null, clicker, true);
    }

    public void showError(Activity activity, String message, String title) {
        showErrorDialog(activity, message, title, clickRelay, true);
    }

    public void showErrorDialog(Activity activity, String message, String
            title, final OnClickListener positiveListener, Boolean
            allowCancel) {

        // Dismissing a dialog whose window is gone throws IllegalArgumentException. The error is
        // logged and the reference is dropped either way, so no stale dialog stays tracked.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                AppLog.log(LogLevel.ERROR, this, "Attempted to remove dialog that was not attached to a window");
            }
            dialog = null;
        }

        boolean isDestroyed = false;
        // With a null activity this call throws and isDestroyed stays false; the null check below
        // then skips showing anything.
        try {
            isDestroyed = activity.isDestroyed();
        } catch (Exception e) {
            // activity may be null here
        }
        if (activity != null && !isDestroyed) {
            AppLog.debug(this, "displaying error dialog.");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (title != null && !title.isEmpty()) {
                builder.setTitle(title);
            }
            AlertDialog.Builder b = builder.setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                    // The field is cleared only while it still holds this dialog, so a newer
                    // dialog opened from inside positiveListener stays tracked.
                    if (DialogHelper.this.dialog == dialog) {
                        DialogHelper.this.dialog = null;
                    }
                }
            });
            b.setCancelable(allowCancel);
            dialog = b.create();

            // show throws BadTokenException when the activity's window is no longer valid. The
            // created dialog then stays in the field until the next showErrorDialog overwrites it.
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                // The activity's window is no longer valid; nothing is shown.
            }
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                AppLog.log(LogLevel.ERROR, this, "Attempted to remove dialog that was not attached to a window");
            }
            dialog = null;
        }
    }


}
