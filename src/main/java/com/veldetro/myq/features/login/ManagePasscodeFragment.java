/*
 * Lets the user verify, set, change or turn off the app passcode through a four-field PIN form and
 * an options panel. A PasscodeInputController owns the digit fields and runs validationCallback
 * once focus can no longer move past a filled field. The callback branches on pinStage: 0 verifies
 * the stored PIN, 1 takes a new PIN and 2 confirms it. onResume picks the starting stage from
 * whether a passcode is stored, and the show*Pin methods switch stage, header and panel visibility
 * together. Both changes that modify settings call saveSettings() and then press back.
 */
package com.veldetro.myq.features.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.ViewUtils;

public class ManagePasscodeFragment extends Fragment implements View.OnClickListener {

    ViewGroup passcodeFrame;
    PasscodeInputController passcodeController;
    private View turnPasscodeOffRow;
    private View changePasscodeRow;
    /**
     * Holds the PIN typed at stage 1 so that stage 2 can compare the confirmation against it.
     */
    private String firstPin;

    private View optionsContainer;
    private Button cancelButton;

    /**
     * 0 = verify existing PIN, 1 = enter new PIN, 2 = confirm new PIN; it is set only by the
     * show*Pin methods and read by validationCallback.
     */
    private int pinStage;
    private View formContainer;

    private TextView headerText;

    /**
     * Run by the controller when entry is complete. Example: with a stored passcode, onResume sets
     * stage 0. A matching entry reveals the options, and Change sets stage 1. A 4-character entry
     * moves to stage 2, and an identical repeat stores it. A different repeat drops back to stage
     * 1.
     */
    private Runnable validationCallback = new Runnable()  {
        @Override
        public void run() {
            String pin = passcodeController.getPin();
            int inputLength = pin.length();
            switch (pinStage) {
                case 0: // verifying the existing pin
                    if(AppServices.getSettingsHelper().getPasscode().equals(pin)) {
                        showOptions();
                    }
                    else {
                        String errorMsg = getString(R.string.InvalidPin);
                        passcodeController.showError(errorMsg);
                    }
                    break;
                case 1: // entering a new pin
                    firstPin = pin;
                    // Only exactly four characters are accepted; any other length clears the
                    // fields through showError and stays at stage 1.
                    if(inputLength == 4) {
                        showConfirmPin();
                    }
                    else {
                        String errorMsg = getString(R.string.InvalidPinLength);
                        passcodeController.showError(errorMsg);
                    }
                    break;
                case 2: // confirming the new pin
                    if(firstPin.equals(pin)) {
                        AppServices.getSettingsHelper().setPasscode(firstPin);
                        AppServices.getSettingsHelper().setPasscodeEnabled(true);
                        // Storing a new passcode also enables it and resets the required flag
                        // before persisting.
                        AppServices.getSettingsHelper().setPasscodeRequired(false);
                        AppServices.getSettingsHelper().saveSettings();
                        getActivity().onBackPressed();
                    }
                    else {
                        // showSetPin already clears the fields and reopens the keyboard, so only
                        // the dialog is shown here rather than showError.
                        showSetPin();
                        String errorMsg = getString(R.string.PinMatchFail);
                        passcodeController.showErrorDialog(errorMsg);
                    }
                    break;
            }
        }
    };

    /**
     * The options become reachable only after a successful stage-0 check, because every show*Pin
     * call hides them again.
     */
    private void showOptions() {
        formContainer.setVisibility(View.GONE);
        optionsContainer.setVisibility(View.VISIBLE);
        ViewUtils.hideKeyboard(getActivity(), getView());
    }

    private void showVerifyPin()
    {
        formContainer.setVisibility(View.VISIBLE);
        optionsContainer.setVisibility(View.GONE);
        pinStage = 0;
        passcodeController.setHeader(getString(R.string.PinVerify));
        passcodeController.clearPin();
        passcodeController.showKeyboard();
    }

    private void showSetPin()
    {
        formContainer.setVisibility(View.VISIBLE);
        optionsContainer.setVisibility(View.GONE);
        pinStage = 1;
        passcodeController.setHeader(getString(R.string.PinSet));
        passcodeController.clearPin();
        passcodeController.showKeyboard();
    }

    private void showConfirmPin()
    {
        formContainer.setVisibility(View.VISIBLE);
        optionsContainer.setVisibility(View.GONE);
        pinStage = 2;
        passcodeController.setHeader(getString(R.string.PinSet3));
        passcodeController.clearPin();
        passcodeController.showKeyboard();
    }

    private void turnPasscodeOff() {
        AppServices.getSettingsHelper().clearPasscode();
        AppServices.getSettingsHelper().saveSettings();
        getActivity().onBackPressed();

    }

    /**
     * Change reuses the new-PIN path, so the stored passcode stays in place until a confirmation
     * succeeds.
     */
    private void changePasscode() {
        //reuse code for setting the pin
        showSetPin();
    }

    @Override
    public void onClick(View view) {

        if (view == turnPasscodeOffRow) {
            turnPasscodeOff();
        }
        else if (view == changePasscodeRow){
            changePasscode();
        } else if (view == cancelButton) {

            // The keyboard is hidden only when some view holds focus, because the window token is
            // taken from the focused view.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }

            getActivity().onBackPressed();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.manage_passcode, container, false);

        passcodeFrame = (ViewGroup) view.findViewById(R.id.frame);

        getActivity().setTitle(R.string.PasscodeTitle);

        turnPasscodeOffRow = view.findViewById(R.id.turn_passcode_off);
        TextView label = (TextView) turnPasscodeOffRow.findViewById(R.id.item_title);
        label.setText(getString(R.string.PasscodeOff));
        turnPasscodeOffRow.setOnClickListener(this);

        changePasscodeRow = view.findViewById(R.id.change_passcode);
        label = (TextView) changePasscodeRow.findViewById(R.id.item_title);
        label.setText(getString(R.string.ChangePasscode));
        changePasscodeRow.setOnClickListener(this);

        // The controller must be set up on the inflated view before onResume, which calls
        // setHeader, clearPin and showKeyboard on it.
        passcodeController = new PasscodeInputController();
        passcodeController.setup(getActivity(), view, validationCallback);

        formContainer = view.findViewById(R.id.passcode_form);
        headerText = (TextView) view.findViewById(R.id.passcode_header);
        // passcode_header is the same view the controller writes stage headers into; only its
        // color is set here.
        headerText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_fg_color));

        optionsContainer = view.findViewById(R.id.passcode_options);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the entered digits on pause; onResume then restarts at stage 0 or 1, so no
        // partial or already-verified state carries over.
        if (passcodeController != null)
            passcodeController.clearPin();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When a passcode is stored it must be verified first; when none is stored the user goes
        // straight to setting one.
        if(AppServices.getSettingsHelper().getPasscode() != null)
        {
            showVerifyPin();
        }
        else
        {
            showSetPin();
        }
    }
}
