/*
 * Wraps one activity with shortcuts for toasts, alert dialogs, progress dialogs and a spinner,
 * taking either resource ids or strings. Simple messages and errors go through the shared
 * DialogHelper, so at most one such message is tracked across all helpers. progressDialog and
 * spinnerDialog belong to this instance; dismissAll closes them before each new one is shown.
 * Other dialogs are built and shown at once without being kept. Many public methods only forward
 * to another overload, and similar names reach different targets.
 */
package com.veldetro.myq.format;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.dialog.ProgressSpinnerDialog;
import com.veldetro.myq.logging.AppLog;

public class MessageHelper {
    /**
     * Current progress dialog. It keeps its reference after a dismiss that throws, or while no
     * longer showing, and setProgressMessage writes to whatever it holds.
     */
    private ProgressDialog progressDialog;
    /**
     * Spinner from showSpinner, tracked apart from progressDialog but closed by the same
     * dismissAll.
     */
    private ProgressSpinnerDialog spinnerDialog;
    private Activity activity;

    public MessageHelper(Activity activity) {
        AppLog.debug(this, "Creating a new message helper class.");
        this.activity = activity;
    }

    // Give the positive and negative buttons of the AlertDialog the same
    // layout weight so they share the row.
    private void styleButtons(AlertDialog alertDialog) {
        // Must run after the dialog is shown, since getButton returns null until then.
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Assumes the buttons sit in a LinearLayout. The same params object goes to both buttons,
        // so their weights match.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        params.weight = 10;
        positiveButton.setLayoutParams(params);
        negativeButton.setLayoutParams(params);
    }

    /**
     * Ids of 0 or below yield null instead of a lookup, so callers can pass 0 for absent text.
     * param fills the placeholders of the resource string, e.g. a string Door %1$s with param A
     * gives Door A.
     */
    public String formatString(int id, Object... param) {
        if (id > 0) {
            return activity.getString(id, param);
        } else {
            return null;
        }
    }

    public void dismissAlert() {
        DialogHelper.getInstance().dismiss();
    }

    public void showMessage(int resId) {
        showMessage(getString(resId));
    }

    /**
     * Shows a cancelable progress dialog with the two texts, not an alert, via
     * showCancelableMessage.
     */
    public void showTitledMessage(int titleId, int messageId) {
        showCancelableMessage(getString(titleId), getString(messageId));
    }

    public void showTwoButtonDialog(int titleId, int messageId, int buttonNeg, int buttonPos, OnClickListener onNegativeListener,
                                    OnClickListener onPositiveListener, Object... param) {
        if (activity != null) {
            AlertDialog.Builder dialog;

            // A titleId of 0 leaves the dialog without a title.
            if (titleId != 0) {
                dialog = new AlertDialog.Builder(activity).setTitle(titleId);
            } else {
                dialog = new AlertDialog.Builder(activity);
            }

            // Not cancelable, so only the two buttons close it. The dialog is not stored, so
            // neither dismissAll nor dismissAlert touches it.
            dialog.setMessage(formatString(messageId, param)).setNegativeButton(buttonNeg, onNegativeListener)
                    .setPositiveButton(buttonPos, onPositiveListener).setCancelable(false).show();
        }
    }

    public void showPositiveDialog(int titleId, int messageId, int buttonPos, OnClickListener onPositiveListener, Object... param) {
        // A failure while building or showing is sent to Crashlytics at priority 6, the value of
        // Log.ERROR, instead of propagating.
        try {
            new AlertDialog.Builder(activity).setTitle(titleId).setMessage(formatString(messageId, param)).setPositiveButton(buttonPos,
                    onPositiveListener).show();
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.log(6, "", e.getMessage());
        }
    }

    public void showProgressWithTask(int textTitle, int textBody, Runnable task) {
        showProgressWithTask(getString(textTitle), getString(textBody), task);
    }

    public void showProgress(int textTitle, int textBody, boolean flag) {
        showProgress(getString(textTitle), getString(textBody), flag);
    }

    public void showMessage(int messageId, OnClickListener positiveListener) {
        showMessage(getString(messageId), positiveListener);
    }

    /**
     * Goes straight to showErrorDialog so allowCancel can be chosen; the showMessage overloads
     * that reach DialogHelper by other paths pass true.
     */
    public void showMessage(int messageId, OnClickListener positiveListener, Boolean allowCancel) {
        DialogHelper.getInstance().showErrorDialog(activity, getString(messageId), null, positiveListener, allowCancel);
    }

    /**
     * Opens an indeterminate progress dialog, not an alert, on the given activity, leaving its
     * cancel settings at their defaults.
     */
    public void showMessage(Activity activity, int title, int message) {
        showProgress(activity, getString(title), getString(message));
    }

    public void showProgress(Activity activity, String title, String message) {
        // Closes any tracked progress or spinner first, so the fields hold only the new one. The
        // given activity, not the stored one, hosts the new dialog.
        dismissAll();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        Drawable drawable = activity.getResources().getDrawable(
                R.drawable.custom_progress_spinner);
        progressDialog.setIndeterminateDrawable(drawable);
        progressDialog.show();
    }

    public void showToast(Context context, int messageId) {
        showToast(context, getString(messageId));
    }

    public void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Inflates the custom_toast layout and puts the text in its text_toast view. toastLength goes
     * to setDuration, normally Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public void showToast(Context context, String message, int toastLength) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast, null);
        TextView text = (TextView) layout.findViewById(R.id.text_toast);
        text.setText(message);
        Toast toast = new Toast(context);
        toast.setDuration(toastLength);
        toast.setView(layout);
        toast.show();
    }

    public void showEditDialog(EditText input, int dialogTitle, int message, int positiveButtonText,
                               int negativeButtonText, OnClickListener positiveListener, OnClickListener negativeListener,
                               Object... param) {
        // The EditText becomes the dialog body, so it must not already have a parent view, or
        // adding it fails when the dialog is shown. param formats the message.
        new AlertDialog.Builder(activity).setTitle(dialogTitle).setMessage(formatString(message, param)).setView(input)
                .setPositiveButton(positiveButtonText, positiveListener).setNegativeButton(negativeButtonText, negativeListener).show();
    }

    public void showSpinner(final Runnable runnable) {
        dismissAll();
        spinnerDialog = new ProgressSpinnerDialog(activity, R.style.ProgressSpinnerDialog);
        spinnerDialog.setCancelable(true);
        // Cancelling runs the runnable, which therefore must not be null. Closing through
        // dismissAll is a dismiss, not a cancel, so the runnable does not run then.
        spinnerDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                runnable.run();
            }
        });
        spinnerDialog.show();
    }

    public void showMessage(String message) {
        // Uses the shared DialogHelper with its default OK listener, replacing any message it
        // still shows.
        DialogHelper.getInstance().showError(activity, message);
    }

    public void showMessage(String message, OnClickListener positiveListener) {
        DialogHelper.getInstance().showError(activity, message, positiveListener);
    }

    public void showMessage(String message, String title) {
        DialogHelper.getInstance().showError(activity, message, title);
    }

    public void showMessage(String message, String title, OnClickListener positiveListener) {
        DialogHelper.getInstance().showErrorDialog(activity, message, title, positiveListener, true);
    }

    public void showTwoButtonDialog(String title, String message, int buttonNeg, int buttonPos, OnClickListener onNegativeListener,
                                    OnClickListener onPositiveListener, boolean cancel) {
        if (activity != null) {
            // Here title and message are plain strings, and cancel decides whether back press
            // closes the dialog.
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNegativeButton(buttonNeg, onNegativeListener)
                    .setPositiveButton(buttonPos, onPositiveListener).setCancelable(cancel).show();
        }
    }

    public void showPositiveDialog(String title, String message, int buttonPos, OnClickListener onPositiveListener) {
        try {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(buttonPos,
                    onPositiveListener).show();
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.log(6, "", e.getMessage());
        }
    }

    public void showProgressWithTask(String textTitle, String textBody, Runnable task) {
        // Touching outside does not close it, but back press does and runs task as the cancel
        // action.
        dismissAll();
        showCancelableProgress(textTitle, textBody, false, true, task);
    }

    public void showProgress(String textTitle, String textBody, boolean cancelable) {
        // One flag sets both ways of cancelling: touching outside and pressing back.
        showProgress(textTitle, textBody, cancelable, cancelable);
    }
    public void showProgress(String textTitle, String textBody, boolean outsideTouch, boolean pressBack) {
        dismissAll();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(textTitle);
        progressDialog.setMessage(textBody);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(outsideTouch);
        progressDialog.setCancelable(pressBack);
        Drawable drawable = activity.getResources().getDrawable(
                R.drawable.custom_progress_spinner);
        progressDialog.setIndeterminateDrawable(drawable);
        progressDialog.show();
    }

    public void showCancelableProgress(String textTitle, String textBody, boolean outsideTouch, boolean pressBack,
                                       final Runnable cancelTask) {
        dismissAll();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(textTitle);
        progressDialog.setMessage(textBody);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(outsideTouch);
        progressDialog.setCancelable(pressBack);
        // Runs cancelTask only on a user cancel; dismissAll does not trigger it.
        progressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                cancelTask.run();
            }
        });
        Drawable drawable = activity.getResources().getDrawable(
                R.drawable.custom_progress_spinner);
        progressDialog.setIndeterminateDrawable(drawable);
        progressDialog.show();
    }

    public void showChoiceDialog(String title, String[] items, int selectedItem, String positiveButton,
                                 String negativeButton, OnClickListener onClickListener, OnClickListener positiveOnClickListener,
                                 OnClickListener negativeOnClickListener) {
        // A tap on a list item reaches onClickListener with its index. selectedItem marks the
        // preset choice, with -1 for none.
        new AlertDialog.Builder(activity).setTitle(title).setSingleChoiceItems(items, selectedItem, onClickListener)
                .setPositiveButton(positiveButton, positiveOnClickListener).setNegativeButton(negativeButton, negativeOnClickListener)
                .show();
    }

    public void dismissAll() {
        // Each field is nulled only after a successful dismiss. A dialog that is no longer
        // showing, or whose dismiss throws, keeps its reference until the next show overwrites it.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (IllegalArgumentException e) {
                // The dialog may no longer be attached to a window
                e.printStackTrace();
            }
        }
        if (spinnerDialog != null && spinnerDialog.isShowing()) {
            try {
                spinnerDialog.dismiss();
                spinnerDialog = null;
            } catch (Exception e) {
                // The dialog may no longer be attached to a window
                e.printStackTrace();
            }
        }
    }

    /**
     * Resource-id variant; an id of 0 or below passes null as the message.
     */
    public void setProgressMessage(int resId) {
        setProgressMessage(getString(resId));
    }

    public void setProgressMessage(String message) {
        // Changes the text of the tracked progress dialog in place; nothing happens while the
        // field is null.
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public void showCancelableMessage(String title, String message) {
        // Cancelable both by outside touch and by back press.
        showProgress(title, message, true);
    }

    public void showCustomTitleDialog(int titleId, int messageId, int buttonNeg, int buttonPos, OnClickListener onNegativeListener,
                                      OnClickListener onPositiveListener, Object... param) {
        if (activity != null) {
            AlertDialog.Builder dialog;
            if (titleId != 0) {
                // The title text is set on the text_alert_title view of the custom_alert_title
                // layout, and that view is passed as the custom title.
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.custom_alert_title, null);
                TextView title = (TextView) layout.findViewById(R.id.text_alert_title);
                title.setText(titleId);
                dialog = new AlertDialog.Builder(activity).setCustomTitle(title);
            } else {
                dialog = new AlertDialog.Builder(activity);
            }

            AlertDialog alert = dialog.setMessage(formatString(messageId, param)).setNegativeButton(buttonNeg, onNegativeListener)
                    .setPositiveButton(buttonPos, onPositiveListener).setCancelable(false).show();

            // The message view and buttons exist only after show, so the text size of 15 sp, the
            // centring and the button weights are applied to the live dialog afterwards.
            TextView message = (TextView) alert.findViewById(android.R.id.message);
            message.setTextSize(15);
            message.setGravity(Gravity.CENTER_HORIZONTAL);
            styleButtons(alert);
        }
    }

    public String getString(int messageId) {
        // Ids of 0 or below give null, which showProgress(int) relies on to mean no title.
        if (messageId > 0) {
            return activity.getString(messageId);
        } else {
            return null;
        }
    }

    /**
     * clearDialogs and reset close only the shared DialogHelper message; progress and spinner
     * dialogs stay open.
     */
    public void clearDialogs() {
        dismissAlert();
    }

    public void reset() {
        dismissAlert();
    }

    /**
     * dismiss, dismissProgress, hideLoading and hideProgress all reach dismissAll. They close the
     * progress and spinner dialogs but not the shared message.
     */
    public void dismiss() {
        dismissAll();
    }

    public void dismissProgress() {
        dismissAll();
    }

    public void hideLoading() {
        dismissAll();
    }

    public void hideProgress() {
        dismissAll();
    }

    public void showAlert(int messageId) {
        showMessage(messageId);
    }

    public void showAlert(String message) {
        showMessage(message);
    }

    public void showAlert(String message, OnClickListener positiveListener) {
        showMessage(message, positiveListener);
    }

    public void showAlert(String message, String title, OnClickListener positiveListener) {
        showMessage(message, title, positiveListener);
    }

    /**
     * showAlert, showDialog and showErrorDialog with these arguments all open the same untracked,
     * titled one-button dialog via showPositiveDialog.
     */
    public void showAlert(int titleId, int messageId, int buttonPos, OnClickListener onPositiveListener, Object... param) {
        showPositiveDialog(titleId, messageId, buttonPos, onPositiveListener, param);
    }

    public void showDialog(int titleId, int messageId, int buttonPos, OnClickListener onPositiveListener, Object... param) {
        showPositiveDialog(titleId, messageId, buttonPos, onPositiveListener, param);
    }

    public void showErrorDialog(int titleId, int messageId, int buttonPos, OnClickListener onPositiveListener, Object... param) {
        showPositiveDialog(titleId, messageId, buttonPos, onPositiveListener, param);
    }

    public void showMessageDialog(String title, String message, int buttonPos, OnClickListener onPositiveListener) {
        showPositiveDialog(title, message, buttonPos, onPositiveListener);
    }

    /**
     * The confirm, confirmation, dialog and formatted variants here all forward unchanged to the
     * int-based showTwoButtonDialog, which back press cannot close.
     */
    public void showConfirm(int titleId, int messageId, int buttonNeg, int buttonPos, OnClickListener onNegativeListener,
                            OnClickListener onPositiveListener, Object... param) {
        showTwoButtonDialog(titleId, messageId, buttonNeg, buttonPos, onNegativeListener, onPositiveListener, param);
    }

    public void showConfirmDialog(int titleId, int messageId, int buttonNeg, int buttonPos, OnClickListener onNegativeListener,
                                  OnClickListener onPositiveListener, Object... param) {
        showTwoButtonDialog(titleId, messageId, buttonNeg, buttonPos, onNegativeListener, onPositiveListener, param);
    }

    public void showConfirmation(int titleId, int messageId, int buttonNeg, int buttonPos, OnClickListener onNegativeListener,
                                 OnClickListener onPositiveListener, Object... param) {
        showTwoButtonDialog(titleId, messageId, buttonNeg, buttonPos, onNegativeListener, onPositiveListener, param);
    }

    public void showDialog(int titleId, int messageId, int buttonNeg, int buttonPos, OnClickListener onNegativeListener,
                           OnClickListener onPositiveListener, Object... param) {
        showTwoButtonDialog(titleId, messageId, buttonNeg, buttonPos, onNegativeListener, onPositiveListener, param);
    }

    public void showFormattedDialog(int titleId, int messageId, int buttonNeg, int buttonPos, OnClickListener onNegativeListener,
                                    OnClickListener onPositiveListener, Object... param) {
        showTwoButtonDialog(titleId, messageId, buttonNeg, buttonPos, onNegativeListener, onPositiveListener, param);
    }

    /**
     * Forwards to showEditDialog; unlike the other showCustomTitleDialog, it uses no custom title
     * layout.
     */
    public void showCustomTitleDialog(EditText input, int dialogTitle, int message, int positiveButtonText,
                                      int negativeButtonText, OnClickListener positiveListener, OnClickListener negativeListener,
                                      Object... param) {
        showEditDialog(input, dialogTitle, message, positiveButtonText, negativeButtonText, positiveListener, negativeListener, param);
    }

    public void showError(String message) {
        showMessage(message);
    }

    public void showError(String message, OnClickListener positiveListener) {
        showMessage(message, positiveListener);
    }

    public void showError(int messageId, OnClickListener positiveListener) {
        showMessage(messageId, positiveListener);
    }

    /**
     * allowCancel controls whether back press closes the shared message dialog.
     */
    public void showError(int messageId, OnClickListener positiveListener, boolean allowCancel) {
        showMessage(messageId, positiveListener, allowCancel);
    }

    public void showErrorById(int messageId) {
        showMessage(messageId);
    }

    public void showErrorMessage(String message) {
        showMessage(message);
    }

    /**
     * A short toast on the given activity.
     */
    public void showMessage(Activity activity, String message) {
        showToast(activity, message);
    }

    /**
     * A title id of 0 gives a null title. The progress dialog cannot be cancelled by touch or by
     * back press.
     */
    public void showProgress(int textBody) {
        showProgress(0, textBody, false);
    }

    public void showProgress(int textTitle, int textBody) {
        showProgress(textTitle, textBody, false);
    }

    /**
     * Goes through showMessage(Activity, int, int) to showProgress(Activity, String, String), so
     * the given activity hosts it.
     */
    public void showProgress(Activity activity, int title, int message) {
        showMessage(activity, title, message);
    }

    /**
     * Back press cancels and runs task; outside touches are ignored.
     */
    public void showProgress(int textTitle, int textBody, Runnable task) {
        showProgressWithTask(textTitle, textBody, task);
    }

    public void showProgress(String textTitle, String textBody, Runnable task) {
        showProgressWithTask(textTitle, textBody, task);
    }

    /**
     * The user cannot cancel it; it stays until a dismissAll-based call closes it.
     */
    public void showLoading(String textTitle, String textBody) {
        showProgress(textTitle, textBody, false);
    }

    public void showLoadingByIds(int textTitle, int textBody) {
        showProgress(textTitle, textBody, false);
    }

}
