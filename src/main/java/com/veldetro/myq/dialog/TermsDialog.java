/*
 * Shows one set of terms as an alert dialog with Accept and Decline buttons and reports the choice
 * to a TermsDialogListener. newInstance stores the title and message resources in the arguments,
 * which onCreate reads back, and hands over the listener directly. When the fragment has no
 * listener, as when the system recreates it, onCreate falls back to the host activity if that
 * activity implements the interface.
 */
package com.veldetro.myq.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.veldetro.android.craftsman.assurelink.R;

/**
 * Accept/decline dialog for one set of terms. It stays a dialog even when its host adds it to a
 * fragment container, and back cannot dismiss it, so only the two buttons answer it.
 */
public class TermsDialog extends DialogFragment {

    /**
     * Either method is called from a button handler in onCreateDialog; nothing is reported while
     * no listener is set.
     */
    public interface TermsDialogListener {
        void onAccept();

        void onDecline();
    }

    private int titleRes;
    private int messageRes;
    private TermsDialogListener listener;

    public static TermsDialog newInstance(Activity activity, int titleRes, int messageRes, TermsDialogListener listener) {
        TermsDialog dialog = new TermsDialog();
        Bundle args = new Bundle();
        args.putInt("titleRes", titleRes);
        args.putInt("messageRes", messageRes);
        dialog.setArguments(args);
        // Kept only in this field and not in the arguments, so a recreated fragment gets its
        // listener from the activity check in onCreate instead.
        dialog.listener = listener;
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            titleRes = args.getInt("titleRes");
            messageRes = args.getInt("messageRes");
        }
        if (listener == null && getActivity() instanceof TermsDialogListener) {
            listener = (TermsDialogListener) getActivity();
        }
        setShowsDialog(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener the button still closes the dialog, as AlertDialog
                        // buttons do, but no choice is reported.
                        if (listener != null) {
                            listener.onAccept();
                        }
                    }
                })
                .setNegativeButton(R.string.Decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDecline();
                        }
                    }
                })
                .create();
    }
}
