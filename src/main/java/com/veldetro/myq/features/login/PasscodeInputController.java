/*
 * Drives a four-field passcode entry. Each digit field reports text changes and delete-on-empty
 * presses back here. Focus moves right as fields fill and left on delete, and onComplete fires
 * when focus cannot move further right. setup must run first, because every other method uses the
 * views it looks up. The advanceEnabled flag gates auto-advance: showKeyboard clears it so that
 * typing advances, and clearPin sets it so that typing does not advance until showKeyboard runs
 * again.
 */
package com.veldetro.myq.features.login;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.view.PasscodeEditText;

public class PasscodeInputController implements TextWatcher, PasscodeEditText.PasscodeListener {
    PasscodeEditText digit1;
    PasscodeEditText digit2;
    PasscodeEditText digit3;
    PasscodeEditText digit4;
    TextView header;
    Runnable onComplete;
    View rootView;
    Activity activity;
    /**
     * Auto-advance happens only while this flag is false.
     */
    boolean advanceEnabled = true;

    /**
     * Registers this controller as both the text watcher and the delete listener on each field it
     * finds.
     */
    private PasscodeEditText findDigitView(int id) {
        PasscodeEditText val = (PasscodeEditText) rootView.findViewById(id);
        val.addTextChangedListener(this);
        val.setListener(this);
        return val;
    }

    public String getPin()
    {
        String pin1 = digit1.getText().toString();
        String pin2 = digit2.getText().toString();
        String pin3 = digit3.getText().toString();
        String pin4 = digit4.getText().toString();

        // The PIN is the four fields' texts joined in order; callers check its length and value.
        return pin1 + pin2 + pin3  + pin4;
    }

    public void setup(Activity activity, View view, Runnable callback) {
        this.onComplete = callback;
        this.rootView = view;
        this.activity = activity;


        digit1 = findDigitView(R.id.passcode1);
        digit2 = findDigitView(R.id.passcode2);
        digit3 = findDigitView(R.id.passcode3);
        digit4 = findDigitView(R.id.passcode4);
        header = (TextView) view.findViewById(R.id.passcode_header);
    }


    @Override
    public void onDeletePressedOnEmpty(PasscodeEditText passcodeEditText) {
        // Steps back only when this field is really empty; moveFocusBack then also empties the
        // previous field.
        if(passcodeEditText.getText().length() == 0)
        {
            moveFocusBack();
        }

    }

    public void showError(String errorMsg) {
        clearPin();
        showErrorDialog(errorMsg);
        showKeyboard();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text, such as that set by clearPin or moveFocusBack, never advances. Example:
        // typing into the fourth field with no focusable view to its right makes advanceFocus drop
        // focus and return false, so onComplete runs.
        if(!advanceEnabled && s.length() != 0)
        {
            if (!advanceFocus()) {
                    onComplete.run();
                }
        }
    }

    public void showKeyboard()
    {
        advanceEnabled = false;
        digit1.requestFocus();
        // The keyboard is shown on the first field 100 ms after focus is requested there.
        digit1.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showKeyboard(activity, digit1);
            }
        }, 100L);
    }

    public void setHeader(String headerText) {
        header.setText(headerText);
    }

    public void clearPin() {
        advanceEnabled = true;
        digit1.setText("");
        digit2.setText("");
        digit3.setText("");
        digit4.setText("");
        digit1.requestFocus();
    }

    public void showErrorDialog( String errorMsg )
    {
        DialogHelper.getInstance().showError(activity, errorMsg);
    }

    public boolean advanceFocus() {
        View current = rootView.findFocus();
        if (current != null) {
            View next = current.focusSearch(View.FOCUS_RIGHT);
            if (next != null) {
                next.requestFocus();
                return true;
            } else {
                // With no view to the right, focus is dropped, so a later findFocus finds nothing
                // and advancing stops.
                current.clearFocus();
            }
        }
        return false;
    }

    public void moveFocusBack() {
        View current = rootView.findFocus();
        if (current != null) {
            View previous = current.focusSearch(View.FOCUS_LEFT);
            if (previous != null) {
                previous.requestFocus();
                if (previous instanceof PasscodeEditText) {
                    ((PasscodeEditText)previous).setText("");
                }
            }
        }

    }
}
