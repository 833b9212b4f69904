/*
 * Runs the login screen, which switches between an email/password form, a PIN pad and a
 * fingerprint prompt based on stored settings, and sends credentials to LoginManager. onResume
 * picks the first form to show. The PIN runnable and the fingerprint success callback both pass
 * the stored username and password to attemptLogin. When onLogin succeeds, it saves the
 * credentials and clears cached device and account data if the username changed. It then connects
 * a DeviceController, whose onStatus either launches the main screen or calls finishLogin. The
 * flags loginCancelled, loginAttempted and sessionReset, and savedUsername, carry state between
 * these callbacks.
 */
package com.veldetro.myq.features.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.account.UserApi;
import com.veldetro.myq.device.DeviceController;
import com.veldetro.myq.device.LoginManager;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.api.ApiRequest.ResponseCallback;
import com.veldetro.myq.features.account.SignUpRedirectActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.features.fingerprint.FingerprintHelper;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.logging.AppLog;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Login fragment contains login screen that appears when the app first starts up,
 * as well as signup, recover password
 */
public class LoginFragment extends Fragment
        implements View.OnClickListener, DeviceController.StatusCallback, LoginManager.LoginListener,
        UserApi.PasswordResetCallback {
    /**
     * Values for loginMode; isFirstLoginMode and the username-lock check in showLoginForm test for
     * modeEmailPassword.
     */
    private final int modeUnset = 0;
    private final int modeEmailPassword = 1;
    private final int modePasscode = 2;
    private final int modeFingerprint = 3;
    private final int modeAdvanced = 4;
    /**
     * Arguments to showLoginOption, which choose the alternate login link shown under the current
     * form.
     */
    private final int loginOptionPassword = 1;
    private final int loginOptionPasscode = 2;
    private final int loginOptionFingerprint = 3;

    /**
     * Username read from settings when a form was last shown; onLogin compares it, ignoring case,
     * with the username that just logged in to decide whether the cached data belongs to another
     * account.
     */
    private String savedUsername;
    private DeviceController session;
    private TextView greetingText;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private TextView forgotPasswordText;
    private TextView createAccountText;
    private MessageHelper progressDialog;
    private AppSettings loginSettings;
    private CheckBox rememberCheckbox;
    private String greeting;
    /**
     * Wrong PIN entries since showPasscodeForm last reset it to 0.
     */
    private int pinAttempts = 0;
    private ViewGroup loginForm;
    private ViewGroup passcodeForm;
    private ViewGroup fingerprintForm;
    private PasscodeInputController pinHelper;
    private LoginActivity activity;
    private LoginManager loginRequest;
    /**
     * Set to true when the email/password form is shown and to false by showPasscodeForm; onLogin
     * saves the remember-me checkbox only when it is true.
     */
    private boolean loginAttempted = false;
    /**
     * Set when the user cancels the spinner so that a late onLogin result is ignored; attemptLogin
     * clears it at the start of each attempt.
     */
    private boolean loginCancelled = false;
    private int loginMode = modeEmailPassword;
    private TextView serverText;
    private TextView featureModeText;
    private String[] featureNames;
    private String[] environments;
    /**
     * Index into featureNames for the feature chooser, set from the stored flags by
     * setupFeatureMenu and from the dialog choice.
     */
    private int selectedFeature = 0;
    /**
     * Set when cached account data is cleared or experimental mode is switched on or off; onStatus
     * then relaunches the main screen instead of calling finishLogin.
     */
    private boolean sessionReset = false;
    private ImageView fingerprintIcon;
    private TextView fingerprintStatus;
    private TextView alternateLoginText;
    private View alternateLoginLayout;
    private FingerprintHelper fingerprintHelper;

    /**
     * Shows a single-choice dialog of featureNames. The chosen index rewrites the demo, preview,
     * experimental, test and deactivation-notice flags, then resets the API client, saves settings
     * and updates the label.
     */
    private View.OnClickListener featureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.getHelper().showChoiceDialog(getString(R.string.Features), featureNames,
                    selectedFeature, getString(R.string.OK), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedFeature = which;
                            switch (selectedFeature) {
                                case 0:
                                    // Only a change out of experimental mode sets sessionReset;
                                    // choosing 0 when experimental is already off leaves it
                                    // unchanged.
                                    if (loginSettings.isExperimentalEnabled()) {
                                        loginSettings.setTestModeEnabled(false);
                                        loginSettings.setExperimentalEnabled(false);
                                        sessionReset = true;
                                    }
                                    loginSettings.setDemoModeEnabled(false);
                                    loginSettings.setPreviewEnabled(false);
                                    loginSettings.setEnableAssurelinkDeactivationNotice(false);
                                    break;

                                case 1:
                                    // Entering experimental mode from off marks the session for a
                                    // fresh main launch.
                                    if (!loginSettings.isExperimentalEnabled()) {
                                        sessionReset = true;
                                    }
                                    loginSettings.setExperimentalEnabled(true);
                                    loginSettings.setTestModeEnabled(false);
                                    loginSettings.setDemoModeEnabled(false);
                                    loginSettings.setPreviewEnabled(false);
                                    loginSettings.setEnableAssurelinkDeactivationNotice(false);
                                    break;

                                case 2:
                                    loginSettings.setPreviewEnabled(true);
                                    loginSettings.setEnableAssurelinkDeactivationNotice(false);
                                    loginSettings.setExperimentalEnabled(false);
                                    loginSettings.setTestModeEnabled(false);
                                    loginSettings.setDemoModeEnabled(false);
                                    break;

                                case 3:
                                    loginSettings.setEnableAssurelinkDeactivationNotice(true);
                                    loginSettings.setPreviewEnabled(false);
                                    loginSettings.setExperimentalEnabled(false);
                                    loginSettings.setTestModeEnabled(false);
                                    loginSettings.setDemoModeEnabled(false);
                                    break;

                                // Choice 4 only turns flags on: it leaves preview, demo, test and
                                // deactivation notice as they were and does not set sessionReset.
                                case 4:
                                    loginSettings.setDebugFeaturesEnabled(true);
                                    loginSettings.setExperimentalEnabled(true);
                            }

                            // Runs after every choice, including one that matches no case.
                            AppServices.getApiClient().reset();
                            loginSettings.save();

                            featureModeText.setText(featureNames[selectedFeature]);
                        }
                    }, null, null);
        }
    };
    private View.OnClickListener showLoginFormListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoginForm(false);
        }
    };
    private View.OnClickListener showPasscodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPasscodeForm();
        }
    };
    private View.OnClickListener showFingerprintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFingerprintLogin();
        }
    };

    /**
     * Passed to PasscodeInputController.setup and run when a PIN is entered. If the PIN matches
     * the stored passcode, it logs in with the stored username and password. Otherwise pinAttempts
     * goes up by one.
     */
    private Runnable pinCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            String pin = pinHelper.getPin();
            if (pin.equals(AppServices.getSettingsHelper().getPasscode())) {
                attemptLogin(AppServices.getSettingsHelper().getUsername(),
                        AppServices.getSettingsHelper().getPassword());
                return;
            }
            pinAttempts++;
            // pinAttempts starts at 0, so wrong entries 1 to 3 show InvalidPin and the fourth
            // falls back to the cleared password form.
            if (pinAttempts == 4) {
                onPinLockedOut();
            } else {
                pinHelper.showError(getString(R.string.InvalidPin));
            }
        }
    };

    /**
     * Shows the fingerprint prompt only when settings record a fingerprint, some quick login is
     * enabled and the feature store reports fingerprint as available. Otherwise it turns the
     * fingerprint setting off and hides the prompt, so later onResume calls skip it.
     */
    private void showFingerprintLogin() {
        if (loginSettings.hasFingerprint() && loginSettings.isAnyLoginEnabled()
                && AppServices.getFeatureStore().isFingerprintAvailable()) {
            fingerprintForm.setVisibility(View.VISIBLE);
            loginForm.setVisibility(View.GONE);
            // While the fingerprint prompt is up, the alternate link leads back to the
            // email/password form.
            showLoginOption(loginOptionPassword);
            // On success, the stored username and password are passed to attemptLogin, the same as
            // for a matching PIN.
            fingerprintHelper.prepareUi(fingerprintIcon, fingerprintStatus, new FingerprintHelper.FingerprintSuccessCallback() {
                @Override
                public void onSuccess() {
                    String username = AppServices.getSettingsHelper().getUsername();
                    String password = AppServices.getSettingsHelper().getPassword();
                    attemptLogin(username, password);
                }
            });
            fingerprintHelper.startAuthentication();
            activity.hideKeyboard();
        } else {
            loginSettings.setFingerprint(false);
            fingerprintForm.setVisibility(View.GONE);
        }

    }

    /**
     * Always applies the same background and logo, and makes the brand image visible whatever the
     * build.
     */
    private void applyBranding(View rootView) {
        ViewGroup wrapper = (ViewGroup) rootView.findViewById(R.id.layout_login);
        ImageView brandImage = (ImageView) rootView.findViewById(R.id.image_login_brand);
        brandImage.setVisibility(View.VISIBLE);
        wrapper.setBackgroundResource(R.drawable.background_craftsman);
        brandImage.setImageResource(R.drawable.logo_craftsman);
    }

    /**
     * Shared entry point for password, PIN and fingerprint logins. With no network it re-enables
     * the login button and stops. Otherwise it shows a cancellable spinner, cancels pending API
     * requests and starts a new LoginManager. The result comes back through onLogin.
     */
    private void attemptLogin(String username, String password) {
        final NetworkHelper nh = NetworkHelper.getInstance();

        if (!nh.checkNetwork(getActivity(), true)) {
            // onClick disables the button before calling here, so re-enabling it lets the user try
            // again.
            loginButton.setEnabled(true);
            return;
        }

        // Cleared here so that a cancel from an earlier attempt does not make onLogin drop this
        // attempt's result.
        loginCancelled = false;
        activity.hideKeyboard();

        // Cancelling the spinner only marks the attempt as cancelled through onLogin's check; the
        // request itself keeps running.
        progressDialog.showSpinner(new Runnable() {
            @Override
            public void run() {
                onLoginCancelled();
            }
        });

        AppServices.getApiClient().cancelRequests();

        loginRequest = new LoginManager();
        loginRequest.login(username, password, this);
    }

    /**
     * Shows the email/password form and fills it from settings. clearPassword empties both fields
     * first, as after a PIN lockout. It then sets up the server label and feature menu. When a
     * quick login is enabled, it offers fingerprint or passcode as the alternate link.
     */
    private void showLoginForm(boolean clearPassword) {
        // have we tried to log in?
        loginAttempted = true;
        // Settings are reloaded before the stored credentials are read.
        loginSettings.load();

        String username = loginSettings.getUsername();
        String password = loginSettings.getPassword();

        savedUsername = username;

        if (clearPassword) {
            passwordField.setText("");
            usernameField.setText("");
        }

        // Saved credentials fill only fields that are empty, and only when no quick login is
        // enabled or this is the first login.
        if (!loginSettings.isAnyLoginEnabled() || isFirstLoginMode()) {
            if (usernameField.getText().toString().isEmpty() && !TextUtils.isEmpty(username)) {
                usernameField.setText(username);
            }

            if (passwordField.getText().toString().isEmpty() && !TextUtils.isEmpty(password)) {
                passwordField.setText(password);
            }
        }

        // The field is locked to the stored username only outside modeEmailPassword, and only when
        // a username is stored.
        if ((loginSettings.isUsernameLocked() || loginSettings.isSharedAccount()) && loginMode != modeEmailPassword &&
                username != null) {
            usernameField.setText(username);
            usernameField.setEnabled(false);
        }

        // A pending username change replaces the stored username and clears both stored and typed
        // passwords. The change flag is then cleared so this happens once.
        if (AppServices.getUserSettings().isUsernameChanged() == true) {
            passwordField.setText("");

            AppServices.getSettingsHelper().setUsername(AppServices.getUserSettings().getChangedUsername());
            AppServices.getSettingsHelper().setPassword("");

            AppServices.getUserSettings().clearUsernameChange();
        }

        loginForm.setVisibility(View.VISIBLE);
        passcodeForm.setVisibility(View.GONE);
        fingerprintForm.setVisibility(View.GONE);
        usernameField.requestFocus();
        loginButton.setEnabled(true);
        // Hidden here; showLoginOption at the end shows it again when a quick login is enabled.
        alternateLoginLayout.setVisibility(View.GONE);

        // When the default environment is production, the server label and feature menu appear
        // only in developer mode; for any other environment they always appear.
        boolean allowEnvironments = BuildEnvironment.defaultEnvironment.isProduction();

        if (allowEnvironments) {
            if (loginSettings.isDeveloperModeEnabled()) {
                setupFeatureMenu();
                toggleServerLabel(true);
            } else {
                toggleServerLabel(false);
            }
        } else {
            setupFeatureMenu();
            toggleServerLabel(true);
        }

        // With no quick login there is no alternate link.
        if (!loginSettings.isAnyLoginEnabled()) {
            return;
        }

        // Fingerprint wins over passcode, and fingerprint listening is stopped while the password
        // form is showing.
        if (loginSettings.hasFingerprint()) {
            fingerprintHelper.stopAuthentication();
            showLoginOption(loginOptionFingerprint);
        } else if (loginSettings.isPasscodeEnabled()) {
            showLoginOption(loginOptionPasscode);
        }
    }

    /**
     * Shows the current base URL, registers that label for the environment context menu, and loads
     * the environment and feature name arrays. It then sets selectedFeature from the stored flags.
     * Later checks win: with both experimental and preview on, index 2 is chosen.
     */
    private void setupFeatureMenu() {
        serverText.setText(BuildEnvironment.defaultEnvironment.getBaseUrl());
        registerForContextMenu(serverText);
        environments = getResources().getStringArray(R.array.Build_Environments);
        loginSettings.setFeatureMenuShown(true);
        featureNames = getResources().getStringArray(R.array.App_Features);
        InstrumentationCallbacks.setOnClickListenerCalled(featureModeText, featureClickListener);

        if (loginSettings.isExperimentalEnabled()) {
            selectedFeature = 1;
            loginSettings.setFeatureMenuShown(true);
        }

        if (loginSettings.isPreviewEnabled()) {
            selectedFeature = 2;
            loginSettings.setFeatureMenuShown(true);

        }

        if (loginSettings.isEnableAssurelinkDeactivationNotice()) {
            selectedFeature = 3;
            loginSettings.setFeatureMenuShown(true);
        }

        if (loginSettings.isFeatureMenuShown()) {
            featureModeText.setVisibility(View.VISIBLE);
            featureModeText.setText(featureNames[selectedFeature]);
        } else {
            featureModeText.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text, the click target and an optional left icon for the alternate login link; a
     * drawable of 0 means no icon, so only fingerprint gets one. Any other option hides the link
     * and logs an error. Showing the link also hides the server and feature labels.
     */
    private void showLoginOption(int optionToShow) {
        int drawable = 0;
        switch (optionToShow) {
            case loginOptionPasscode:
                alternateLoginText.setText(R.string.LoginUsingPasscode);
                InstrumentationCallbacks.setOnClickListenerCalled(alternateLoginLayout, showPasscodeListener);
                break;
            case loginOptionPassword:
                alternateLoginText.setText(R.string.View_Email_Password);
                InstrumentationCallbacks.setOnClickListenerCalled(alternateLoginLayout, showLoginFormListener);
                break;
            case loginOptionFingerprint:
                alternateLoginText.setText(R.string.LoginUsingFingerprint);
                drawable = R.drawable.ic_fp_40px;
                InstrumentationCallbacks.setOnClickListenerCalled(alternateLoginLayout, showFingerprintListener);
                break;
            default:
                alternateLoginLayout.setVisibility(View.GONE);
                AppLog.log(AppLog.LogLevel.ERROR, this, "Unsupported Login Option!!");
                return;
        }
        alternateLoginLayout.setVisibility(View.VISIBLE);
        alternateLoginText.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
        toggleServerLabel(false);
    }

    /**
     * Showing affects only the server label; hiding hides both the server and feature labels.
     */
    private void toggleServerLabel(boolean showServerLabel) {
        if (showServerLabel) {
            serverText.setVisibility(View.VISIBLE);
        } else {
            serverText.setVisibility(View.GONE);
            featureModeText.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to the PIN pad. It resets the attempt counter and the entered PIN, and stores the
     * current username for onLogin's account check. loginAttempted is cleared so that a PIN login
     * keeps the previous remember-me setting.
     */
    private void showPasscodeForm() {
        loginAttempted = false;

        loginForm.setVisibility(View.GONE);
        passcodeForm.setVisibility(View.VISIBLE);

        pinAttempts = 0;
        savedUsername = loginSettings.getUsername();

        pinHelper.clearPin();
        pinHelper.showKeyboard();

        showLoginOption(loginOptionPassword);
    }

    /**
     * After four wrong PINs, hides the keyboard and shows the password form with both fields
     * cleared.
     */
    private void onPinLockedOut() {
        ViewUtils.hideKeyboard(getActivity(), getView());
        showLoginForm(true);
    }

    /**
     * Runs when the spinner is cancelled; onLogin then ignores the result because of
     * loginCancelled.
     */
    private void onLoginCancelled() {
        progressDialog.dismissAll();
        loginCancelled = true;
        loginButton.setEnabled(true);
    }

    /**
     * Fills an email field from the username field. On confirm, the trimmed text must match
     * Patterns.EMAIL_ADDRESS before it goes to resetPassword, which reports back through onReset
     * or onResetFailed. Otherwise an invalid-email error is shown.
     */
    private void showForgotPasswordDialog() {
        final EditText emailEdit = new EditText(getActivity());
        emailEdit.setText(usernameField.getText());
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        LoginActivity activity = (LoginActivity) getActivity();

        activity.getHelper().showCustomTitleDialog(emailEdit, R.string.ForgotPasswordLinkText,
                R.string.ResetPasswordConfirmAlertMessage, R.string.ResetPasswordButtonTitle,
                R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = emailEdit.getText().toString().trim();
                        Pattern validEmail = Patterns.EMAIL_ADDRESS;
                        Matcher regex = validEmail.matcher(email);
                        if (regex.matches()) {
                            AppServices.getApiClient().resetPassword(email, LoginFragment.this);
                        } else {
                            DialogHelper.getInstance()
                                    .showError(getActivity(),
                                            getString(R.string.AccountEmailInvalid));
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new Object[0]);
    }

    /**
     * True in email/password mode when the login-launch setting is off; onResume and showLoginForm
     * then prefill saved credentials and skip the quick-login forms.
     */
    private boolean isFirstLoginMode() {
        return (loginMode == modeEmailPassword && !loginSettings.isLoginLaunch());
    }

    /**
     * Asks the activation service to resend the email for the username now in the field. It logs
     * success or failure to TimingAnalytics and reports the outcome in a dialog.
     */
    private void resendActivationEmail() {
        AnalyticsTracker.getInstance().trackEvent("resend_activation_email",
                "resend_activation_email_yes");
        String username = usernameField.getText().toString();
        AppServices.getApiClient().getActivationService().resendActivationEmail(username, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    TimingAnalytics.trackFlowWithoutDetail(true,
                            TimingAnalytics.Outcome.SUCCESS,
                            TimingAnalytics.ActionType.RESENDING_ACTIVATION_EMAIL);
                    activity.getHelper().showPositiveDialog(R.string.Activation_Email_Sent,
                            R.string.Activation_Email_Sent_Msg, R.string.OK, null, new Object[0]);
                } else {
                    TimingAnalytics.trackFlow(true,
                            TimingAnalytics.Outcome.FAILURE,
                            TimingAnalytics.ActionType.RESENDING_ACTIVATION_EMAIL,
                            response.toString());
                    activity.getHelper().showPositiveDialog(R.string.Activation_Email_Not_Sent,
                            R.string.Activation_Email_Not_Sent_Msg, R.string.OK, null, new Object[0]);
                }
            }
        });
    }

    /**
     * Read by onResume and showLoginForm, so a new mode applies the next time a form is chosen.
     */
    public void setLoginMode(int loginMode) {
        this.loginMode = loginMode;
    }

    // LoginListener implements

    @Override
    public void onLogin(ApiResponse result, String username, String password) {
        // Results that arrive after a cancel, or after the fragment is detached, are dropped.
        if (loginCancelled || getActivity() == null) {
            return;
        }

        if (result.isSuccess()) {
            Date time = new Date();
            AppServices.getSettingsHelper().setLastActive(time.getTime());

            // A different account is logging in, so cached data is cleared
            if (savedUsername == null || !savedUsername.equalsIgnoreCase(username)) {
                // Also reached when no username was stored before; the next onStatus relaunches
                // the main screen.
                AppServices.getDeviceManager().clearDevices();
                AppServices.getDeviceManager().clearCache();
                AppServices.getSettingsHelper().setDeviceView("gallery");
                AppServices.getUserInfo().clear();
                AppServices.getAccountManager().clearAccounts();
                sessionReset = true;
            }

            AnalyticsTracker.getInstance().trackLogin();
            AppServices.getSettingsHelper().setUsername(username);
            AppServices.getSettingsHelper().setPassword(password);
            // Skipped after showPasscodeForm has cleared loginAttempted.
            if (loginAttempted) {
                if (rememberCheckbox.isChecked()) {
                    AppServices.getSettingsHelper().setRememberLogin(true);
                } else {
                    AppServices.getSettingsHelper().setRememberLogin(false);
                }
                // setLoginFlag also stores the opposite of the checkbox state.
                AppServices.getSettingsHelper().setLoginFlag(0, !rememberCheckbox.isChecked());
            }
            // onStatus receives the outcome of the connect and dismisses the spinner.
            session = new DeviceController();
            session.connect(this);
            return;
        }

        AppLog.debug(this, "login failed....");
        progressDialog.dismissAll();

        String errorMsg = result.getErrorMessage();
        String error = result.getErrorCode();

        // The form is shown again before the error dialog so the user can retry.
        showLoginForm(false);
        // An error code containing "204" offers to resend the activation email; any other failure
        // shows the response's error message.
        if (error.contains("204")) {
            activity.getHelper().showConfirmDialog(R.string.User_Not_Activated,
                    R.string.User_Not_Activated_Msg, R.string.No, R.string.Yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.getInstance().trackEvent(
                                    "decline_resend_activation_email", null);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.getInstance().trackEvent("resend_activation_email",
                                    null);
                            resendActivationEmail();
                        }
                    });
        } else {
            DialogHelper.getInstance().showError(getActivity(), errorMsg);
        }

        loginButton.setEnabled(true);
    }

    // PasswordResetCallback implements
    @Override
    public void onReset(String aMessage) {
        // The reset message is passed as the format argument for the done text; nothing is shown
        // once the fragment is detached.
        LoginActivity aMain = (LoginActivity) getActivity();
        if (aMain != null) {
            aMain.getHelper()
                    .showPositiveDialog(R.string.ResetPasswordDoneAlertTitle,
                            R.string.ResetPasswordDoneAlertMessage, R.string.OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            new Object[]{aMessage});
        }
    }

    @Override
    public void onResetFailed(String aTitle, String aText) {
        DialogHelper.getInstance().showError(getActivity(), aText);
    }

    // StatusCallback implements
    @Override
    public void onStatus(boolean didLogin, boolean offline, String message) {

        // The spinner is dismissed before the detach check, so it closes in both cases.
        progressDialog.dismissAll();

        if (getActivity() == null) {
            return;
        }

        ViewUtils.hideKeyboard(getActivity(), getView());
        if (didLogin) {
            AppServices.getSettingsHelper().save();
            try {
                if (getActivity() instanceof LoginActivity) {

                    LoginActivity loginActivity = (LoginActivity) getActivity();
                    // After a change of account or experimental mode, the app shows the
                    // deactivation notice if that flag is set, otherwise the main screen, and
                    // finishes the login activity. Otherwise finishLogin completes the normal
                    // flow.
                    if (sessionReset) {
                        if (AppServices.getSettingsHelper().isEnableAssurelinkDeactivationNotice()) {
                            AppServices.getApplication().showDeactivationNotice();
                        } else {
                            AppServices.getApplication().launchMain();
                        }
                        getActivity().finish();
                    } else {
                        loginActivity.finishLogin();
                    }
                }
            } catch (NumberFormatException e) {
                AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            }
        } else {
            // On failure the status message is shown and the login button is re-enabled for
            // another try.
            progressDialog.showMessage(message);
            loginButton.setEnabled(true);
        }

    }

    /**
     * Needs onCreateView to have run first, because usernameField is only assigned there.
     */
    public void setUsername(String user) {
        usernameField.setText(user);
    }

    /**
     * Safe to call before the view exists: the value is kept and onCreateView applies it.
     */
    public void setGreeting(String g) {
        greeting = g;
        if (greetingText != null) {
            greetingText.setText(greeting);
        }
    }

    // View.OnClickListener implements
    @Override
    public void onClick(View view) {
        // The username is trimmed and must match Patterns.EMAIL_ADDRESS; the password is not
        // trimmed and must only be non-empty. The button is disabled before attemptLogin to block
        // repeat taps.
        if (view == loginButton) {
            final String username = usernameField.getText().toString().trim();
            final String password = passwordField.getText().toString();

            String error = null;
            Pattern aPat = Patterns.EMAIL_ADDRESS;

            Matcher aMatche = aPat.matcher(username);
            if (username.isEmpty() || !aMatche.matches()) {
                error = getString(R.string.invalid_email_message);
            } else if (password.isEmpty()) {
                error = getString(R.string.NoPassword);
            }

            if (error != null) {
                DialogHelper.getInstance().showError(getActivity(), error);
                return;
            }

            loginButton.setEnabled(false);
            attemptLogin(username, password);
        } else if (view == createAccountText) {
            // Partner brands with sign-up turned off go to SignUpRedirectActivity instead of the
            // create-account screen.
            if (BuildEnvironment.defaultEnvironment.isPartnerBrand()
                    && !AppServices.getSettingsHelper().isEnableSignUp()) {
                startActivity(new Intent(activity, SignUpRedirectActivity.class));
            } else {
                ((LoginActivity) getActivity()).showCreateAccount();
            }
        } else if (view == forgotPasswordText) {
            showForgotPasswordDialog();
        }
    }

    // Environment context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item ids start at 1 and map to environments[id - 1], as numbered by onCreateContextMenu.
        // The trimmed text after the first colon becomes the base URL, stored in both the build
        // environment and settings. For example, the entry "A : B" gives "B". Entries with no
        // colon are skipped.
        int id = item.getItemId();
        if (id >= 1 && id <= environments.length) {

            String environmentString = environments[id - 1];
            int nameIndex = environmentString.indexOf(':', 0);
            if (nameIndex != -1) {
                String url = environments[id - 1].substring(nameIndex + 1).trim();
                serverText.setText(url);
                BuildEnvironment.defaultEnvironment.setBaseUrl(url);

                AppServices.getSettingsHelper().setBaseUrl(url);
                AppServices.getSettingsHelper().save();
            }
        }
        return super.onOptionsItemSelected(item);

    }

    // Fragment implements
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The DeviceController made here is replaced by a new one on each successful onLogin.
        super.onCreate(savedInstanceState);
        session = new DeviceController();

        progressDialog = new MessageHelper(getActivity());
        loginSettings = AppServices.getSettingsHelper();
        // The host must be a LoginActivity; onCreateView and the dialogs use this field.
        activity = (LoginActivity) getActivity();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds one item per environment, with id and order starting at 1 to match the id - 1
        // lookup in onContextItemSelected. Only serverText is registered, by setupFeatureMenu,
        // which also loads environments.
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.select_environment);
        int id = 1;
        for (String environment : environments) {
            menu.add(0, id, id, environment);
            id++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds and wires the views only; onResume later decides which form is visible.
        final View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // Hide toolbar
        activity.getSupportActionBar().hide();

        loginForm = (ViewGroup) rootView.findViewById(R.id.layout_login_form);
        passcodeForm = (ViewGroup) rootView.findViewById(R.id.passcode_form);
        passcodeForm.setVisibility(View.GONE);
        fingerprintForm = (ViewGroup) rootView.findViewById(R.id.layout_fingerform);

        usernameField = (EditText) rootView.findViewById(R.id.username);
        passwordField = (EditText) rootView.findViewById(R.id.password);

        rememberCheckbox = (CheckBox) rootView.findViewById(R.id.login_remember_checkbox);
        // Remember-me starts checked unless the login-launch setting is on.
        rememberCheckbox.setChecked(!AppServices.getSettingsHelper().isLoginLaunch());

        loginButton = ViewUtils.setupButton(rootView, R.id.login_button, 0, this);

        forgotPasswordText = (TextView) rootView.findViewById(R.id.login_forgot_password_button);

        InstrumentationCallbacks.setOnClickListenerCalled(forgotPasswordText, this);

        usernameField.setEnabled(true);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        createAccountText = (TextView) rootView
                .findViewById(R.id.login_dont_have_account_text_view);
        InstrumentationCallbacks.setOnClickListenerCalled(createAccountText, this);

        // The PIN pad runs pinCallbackRunnable when a PIN is entered.
        pinHelper = new PasscodeInputController();
        pinHelper.setup(getActivity(), rootView, pinCallbackRunnable);
        pinHelper.setHeader(getString(R.string.PinLogin));

        applyBranding(rootView);

        ImageView logoView = (ImageView) rootView.findViewById(R.id.image_login_myq_logo);
        if (BuildEnvironment.defaultEnvironment.isPartnerBrand()) {
            logoView.setVisibility(View.GONE);
        }

        greetingText = (TextView) rootView.findViewById(R.id.text_login_greeting);
        if (greeting != null) {
            greetingText.setText(greeting);
        }

        serverText = (TextView) rootView.findViewById(R.id.text_login_server);
        featureModeText = (TextView) rootView.findViewById(R.id.text_login_feature_mode);
        fingerprintIcon = (ImageView) rootView.findViewById(R.id.fingerprint_icon);
        fingerprintStatus = (TextView) rootView.findViewById(R.id.fingerprint_status);
        fingerprintHelper = new FingerprintHelper();
        alternateLoginLayout = rootView.findViewById(R.id.layout_login_alternate);
        alternateLoginText = (TextView) rootView.findViewById(R.id.text_login_alternate);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The toolbar is hidden again each time this fragment becomes visible.
        if (!hidden) {
            activity.getSupportActionBar().hide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops fingerprint listening when settings show a fingerprint and quick login are on, as
        // showFingerprintLogin requires before it starts.
        if (AppServices.getSettingsHelper().hasFingerprint()
                && AppServices.getSettingsHelper().isAnyLoginEnabled()) {
            fingerprintHelper.stopAuthentication();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A first login, or no quick login, shows the password form. Otherwise passcode wins.
        // Without a passcode, the password form is set up first and the fingerprint prompt then
        // replaces it if it is available.
        if (!loginSettings.isAnyLoginEnabled() || isFirstLoginMode()) {
            showLoginForm(false);
            return;
        }

        if (loginSettings.isPasscodeEnabled()) {
            AppLog.debug(this, "Showing passcode form.");
            showPasscodeForm();
        } else {
            AppLog.debug(this, "Showing login form.");
            showLoginForm(false);
            showFingerprintLogin();
        }
    }
}
