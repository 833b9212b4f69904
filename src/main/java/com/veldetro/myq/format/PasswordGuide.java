/*
 * Shows live feedback under a password field: a header line plus six requirement rows, each with a
 * pass or fail icon, and a separate valid message. Text changes drive checkPassword, which reruns
 * every requirement check and then updateVisibility, while the focus listener decides when the
 * panel first appears and optionally scrolls it into view. A password counts as valid when it has
 * the minimum length and at least three of four character classes: lowercase, uppercase, digit and
 * other symbols.
 */
package com.veldetro.myq.format;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.VisibleForTesting;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.logging.AppLog;

import java.util.Locale;

public class PasswordGuide {
    /**
     * Index 0 is the header row and never gets an icon; indices 1 to 6 match checkRequirement's
     * numbers.
     */
    private TextView requirementViews[] = new TextView[7];
    private Context context;
    /**
     * The panel stays hidden until the field first gains focus.
     */
    private boolean hasFocus;
    private LinearLayout requirementsLayout;
    private TextView validText;
    private ScrollView scrollView;
    private EditText passwordField;
    private Drawable failIcon;
    private Drawable passIcon;
	private View rootView;

	@VisibleForTesting
	public PasswordGuide() {

	}

    public PasswordGuide(Context context, LinearLayout rootView, EditText passwordField) {
        this(context, rootView, null, passwordField);
    }


    /**
     * The scroll view may be null, in which case focusing does not scroll.
     */
    public PasswordGuide(Context context, LinearLayout rootView, ScrollView scrollView, EditText passwordField) {
        this.passwordField = passwordField;
        this.context = context;
        this.scrollView = scrollView;
		this.rootView = rootView;

        init();
    }

    private void init() {
        hasFocus = false;

        // Bounds are set explicitly because setCompoundDrawables draws each drawable with its
        // existing bounds.
        failIcon = context.getResources().getDrawable(R.drawable.ic_red_x, context.getTheme());
        failIcon.setBounds(0, 0, getIconSize(), getIconSize());
        passIcon = context.getResources().getDrawable(R.drawable.ic_green_check, context.getTheme());
        passIcon.setBounds(0, 0, getIconSize(), getIconSize());

        requirementsLayout = rootView.findViewById(R.id.LL_password_requirements);
        validText = rootView.findViewById(R.id.tv_password_valid);

        requirementViews[0] = rootView.findViewById(R.id.password_requirement_0);
        requirementViews[1] = rootView.findViewById(R.id.password_requirement_1);
        requirementViews[2] = rootView.findViewById(R.id.password_requirement_2);
        requirementViews[3] = rootView.findViewById(R.id.password_requirement_2a);
        requirementViews[4] = rootView.findViewById(R.id.password_requirement_2b);
        requirementViews[5] = rootView.findViewById(R.id.password_requirement_2c);
        requirementViews[6] = rootView.findViewById(R.id.password_requirement_2d);

        // Only the header text is set here; resetRequirements fills rows 1 to 6, so the string
        // array needs at least seven entries.
        requirementViews[0].setText(context.getResources().getStringArray(R.array.PasswordGuide_Requirement)[0]);

        InstrumentationCallbacks.setOnFocusChangeListenerCalled(passwordField, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus gain is handled, and hasFocus is not cleared anywhere in this class,
                // so after the first focus the panel follows password validity alone.
                if (hasFocus) {
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, v.getTop());
                    }
                    PasswordGuide.this.hasFocus = true;
                    // Shows the right panel at once for text already in the field.
                    updateVisibility(isPasswordValid(passwordField.getText().toString()));
                }
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit, so the icons update as the user types.
                checkPassword(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Starts with every row failing and the panel hidden.
        resetRequirements();
    }

    /**
     * Focused and valid shows only the valid message; focused and invalid shows only the
     * requirement list; unfocused hides both.
     */
    private void updateVisibility(boolean valid) {
        if(hasFocus) {
            if(valid) {
                requirementsLayout.setVisibility(View.GONE);
                validText.setVisibility(View.VISIBLE);
            } else {
                requirementsLayout.setVisibility(View.VISIBLE);
                validText.setVisibility(View.GONE);
            }
        }
        else {
            requirementsLayout.setVisibility(View.GONE);
            validText.setVisibility(View.GONE);
        }
    }

    private void setRequirementIcon(boolean met, int position) {
        Drawable requirementIcon;
        if(met) {
            requirementIcon = passIcon;
        } else {
            requirementIcon = failIcon;
        }
        requirementViews[position].setCompoundDrawables(requirementIcon,null,null,null);
    }

    private int getIconSize() {
        return context.getResources().getInteger(R.integer.dialog_passwordguide_iconsize);
    }

    private void resetRequirements() {
        updateVisibility(false);
        for(int i=1; i<requirementViews.length; i++) {
            requirementViews[i].setCompoundDrawables(failIcon,null,null,null);
            requirementViews[i].setText(context.getResources().getStringArray(R.array.PasswordGuide_Requirement)[i]);
        }
    }

    private void checkPassword(String password) {
        // Empty text returns to the initial state instead of being checked, so every row shows the
        // fail icon again.
        if(password == null || password.isEmpty()) {
            resetRequirements();
            return;
        }
        else {
            for(int i=1; i<requirementViews.length; i++) {
                setRequirementIcon(checkRequirement(i, password), i);
            }
        }

        updateVisibility(isPasswordValid(password));
    }

    // Checks if the current requirements are met
    private boolean isPasswordValid(String password) {
        // Example: "abcDEF12" has lowercase, uppercase and digits, three classes, so it is valid
        // if it also reaches the minimum length.
        return hasMinimumLength(password) && isStrongEnough(password);
    }

    public boolean checkRequirement(int requirementNumber, String password) {
        boolean result;
        switch (requirementNumber) {
            case 0:
                // Row 0 is the header and is never met.
                result = false;
                break;
            case 1:
                result = hasMinimumLength(password);
                break;
            case 2:
                result = isStrongEnough(password);
                break;
            case 3:
                result = hasLowercase(password);
                break;
            case 4:
                result = hasUppercase(password);
                break;
            case 5:
                result = hasDigit(password);
                break;
            case 6:
                result = hasSpecialChar(password);
                break;
            default:
                AppLog.debug("Password_Error", "Invalid param " + requirementNumber);
                result =  false;
                break;
        }

        return result;
    }

    public boolean isStrongEnough(String password) {
        int strength = 0;

        if(hasDigit(password)) { ++strength; }
        if(hasLowercase(password)) { ++strength; }
        if(hasUppercase(password)) { ++strength; }
        if(hasSpecialChar(password)) { ++strength; }

        // Three of the four classes are enough; for example "Password1" passes without a symbol.
        return strength>=3;
    }

    public boolean hasMinimumLength(String password) {
        // The minimum comes from the application's resources rather than the stored context, so
        // this also works on the no-argument instance.
        return String.valueOf(password).length() >= AppServices.getApplication().getResources().getInteger(R.integer.password_minimum);
    }

    public boolean hasLowercase(String password) {
        // A password with no cased letters, such as "1234", equals its upper-case form and so
        // counts as having no lowercase.
        return !password.equals(password.toUpperCase(Locale.getDefault()));
    }

    public boolean hasUppercase(String password) {
        return !password.equals(password.toLowerCase(Locale.getDefault()));
    }

    public boolean hasSpecialChar(String password) {
        // Anything outside ASCII letters, digits and space counts as special, so "pass word" has
        // none while an accented letter counts.
        return !password.matches("[A-Za-z0-9 ]*");
    }

    public boolean hasDigit(String password) {
        // True when a digit appears anywhere in the string.
        return password.matches(".*\\d+.*");
    }
}
