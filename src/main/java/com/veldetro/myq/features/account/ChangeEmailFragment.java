/*
 * Lets a signed-in user change the account email. The Done button validates the new email, its
 * confirmation and the password. It then checks the password by logging in with the stored
 * username, and only after that asks the server to change the email. The login result continues
 * into sendNotification, whose outcome comes back through onValidated or onValidationFailed. The
 * forgot-password link runs a separate reset request, answered by onReset or onResetFailed. The
 * cancelled flag is shared between the progress dialog's cancel action and the login listener, and
 * pendingPassword carries the verified password from the login step to the success callback.
 */
package com.veldetro.myq.features.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.account.UserApi;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.device.LoginManager;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.NetworkHelper;

/**
 * Serves as both callback types handed to UserApi, so results of the email change and of a
 * password reset both arrive on this fragment.
 */
public class ChangeEmailFragment extends BaseHeaderFragment implements UserApi.ValidationResultCallback, UserApi.PasswordResetCallback {

    private EditText newEmailField;
    private EditText confirmEmailField;
    private EditText passwordField;

    private TextView forgotPasswordText;

    /**
     * Set in onCreateView from the host activity; showRecoverPasswordConfirm and onReset check it
     * for null before use.
     */
    private NavigationActivity activity;
    /**
     * Raised when the user cancels the progress dialog and reset to false at each submit, so an
     * earlier cancel does not swallow a later attempt.
     */
    private boolean cancelled = false;
    private AppSettings accountManager;

    /**
     * Password that passed the login check, held until onValidated stores it in settings.
     */
    private String pendingPassword;

    public ChangeEmailFragment () {
        // Settings helper read once at construction; the Done handler takes the current username
        // from it.
        this.accountManager = AppServices.getSettingsHelper();
    }

    /*
     * ==================Helper functions==================
     */
    private void showRecoverPasswordConfirm () {
        // The reset targets the stored username as it is when the prompt opens, not any email
        // typed on this screen.
        final String email = AppServices.getSettingsHelper().getUsername();
        if (activity != null) {
            // The first listener, on the No button, does nothing; the second, on Yes, sends the
            // reset request with this fragment as callback, so the result returns to onReset or
            // onResetFailed.
            activity.getHelper().showConfirm( R.string.ResetPasswordDoneAlertTitle, R.string.RecoverPasswordConfirmation, R.string.No, R.string.Yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which) {
                            // no-op
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            AppServices.getApiClient().resetPassword(email, ChangeEmailFragment.this);
                        }
                    });
        }
    }

    private boolean validateInputs ( String email, String confirmEmail, String password ) {

        DialogHelper helper = DialogHelper.getInstance();

        TimingAnalytics.Outcome outcome;
        TimingAnalytics.ActionType action = TimingAnalytics.ActionType.EMAIL_CHANGE;
        int errorResourceId;

        if ( email.isEmpty() || confirmEmail.isEmpty() || password.isEmpty() ) {

            outcome = TimingAnalytics.Outcome.VALIDATION_ERROR;
            errorResourceId = R.string.CompleteFieldsError;

        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

            outcome = TimingAnalytics.Outcome.VALIDATION_ERROR;
            errorResourceId = R.string.AccountEmailInvalid;

        } else if (!email.equalsIgnoreCase(confirmEmail)) {

            outcome = TimingAnalytics.Outcome.VALIDATION_ERROR;
            errorResourceId = R.string.AccountNewEmailMismatch;

        } else {

            return true;
        }

        // track the failure
        TimingAnalytics.trackFlow( true, outcome, action, getString(errorResourceId) );

        // show the error to the user
        helper.showError(getActivity(), errorResourceId);

        return false;

    }

    /**
     * Re-authenticates with the given username and typed password; the email change request is
     * sent from inside the listener, so it only goes out after a successful login.
     */
    private void verifyPassword ( String email, String password ) {

        // Verify password by sending login request
        LoginManager login = new LoginManager();
        login.login( email, password, new LoginManager.LoginListener() {

            @Override
            public void onLogin(ApiResponse response, String username, String password) {

                // Drops the login result if the user cancelled the progress dialog while the
                // request was in flight.
                if ( cancelled ) { return; }

                if ( response.isSuccess() ) { // Password was correct

                    // The success path leaves the progress dialog showing; onValidated or
                    // onValidationFailed hides it later.
                    activity.hideKeyboard();

                    // keep the verified password so it can be saved once the email change succeeds
                    pendingPassword = password;

                    // Send request to change email
                    AppServices.getApiClient().sendNotification( AppServices.getSettingsHelper().getUsername(), ViewUtils.getTrimmedText(newEmailField), ChangeEmailFragment.this );

                } else { // Password was incorrect

                    // A wrong password ends the attempt here, so the progress dialog is hidden
                    // before the error shows.
                    activity.getHelper().hideProgress();

                    DialogHelper.getInstance().showError(getActivity(), R.string.AccountPasswordIncorrect);

                }
            }
        });
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){

        View v = super.onCreateView(inflater, container, savedInstanceState);

        setContentLayout(R.layout.fragment_change_email);

        updateButtons( true, true );

        // The host must be a NavigationActivity; the cast fails otherwise.
        activity = (NavigationActivity) getActivity();

        activity.setTitle( R.string.Title_ChangeEmail );

        // UI setup
        newEmailField = (EditText)v.findViewById(R.id.edit_email_new);
        confirmEmailField = (EditText)v.findViewById(R.id.edit_email_confirm_new);
        passwordField = (EditText)v.findViewById(R.id.edit_email_password);
        forgotPasswordText = (TextView)v.findViewById(R.id.text_email_forgot_password);

        passwordField.setTransformationMethod( new PasswordTransformationMethod() );

        // Given to the progress dialog as its cancel action: it raises the cancelled flag and
        // cancels outstanding API requests.
        final Runnable cancelRequest = new Runnable() {
            @Override
            public void run() {
                cancelled = true;
                AppServices.getApiClient().cancelRequests();
            }
        };

        // "Done" button triggers verification of account inputs and attempts to change email
        InstrumentationCallbacks.setOnClickListenerCalled(rightButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get account information from the fields on the screen
                String email = ViewUtils.getTrimmedText(newEmailField);
                String confirmEmail = ViewUtils.getTrimmedText(confirmEmailField);
                String password = ViewUtils.getTrimmedText(passwordField);
                // The current username, not the new email, is what the password check logs in
                // with.
                String currentUsername = accountManager.getUsername();

                // If we have a network connection, attempt to submit
                // the user's new login information
                if ( validateInputs( email, confirmEmail, password ) && NetworkHelper.getInstance().checkNetwork(getActivity(), true) ) {

                    // reset the cancellation flag for the new request
                    cancelled = false;

                    activity.getHelper().showProgress( null, getString(R.string.ChangingEmail), cancelRequest );

                    verifyPassword(currentUsername, password);

                }
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(forgotPasswordText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecoverPasswordConfirm();
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(leftButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // track the cancellation
                TimingAnalytics.trackFlowWithoutDetail(true, TimingAnalytics.Outcome.CANCEL, TimingAnalytics.ActionType.EMAIL_CHANGE );

                // Cancelling is logged in analytics before the screen is left.
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    @Override
    public void onReset ( String email ) {

        // Shows the reset-done alert with the email filled in, and is skipped when no activity is
        // attached.
        if ( activity != null ) {

            activity.getHelper().showAlert( R.string.ResetPasswordDoneAlertTitle, R.string.ResetPasswordDoneAlertMessage, R.string.OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, email);
        }
    }

    @Override
    public void onValidated ( String email, String oldPassword ) {
        // Show confirmation to user

        // save the updated password
        AppServices.getSettingsHelper().setPassword( pendingPassword );
        // The password is stored and persisted before the activity check, so settings change even
        // when the fragment is no longer attached.
        AppServices.getSettingsHelper().save();

        // track success of this action
        TimingAnalytics.trackFlowWithoutDetail(true, TimingAnalytics.Outcome.SUCCESS, TimingAnalytics.ActionType.EMAIL_CHANGE );

        if (getActivity() != null) {

            // Hides the progress shown at submit, then shows the check-email alert, whose OK
            // button returns to the previous screen.
            activity.getHelper().hideProgress();

            // show dialog telling user to check email
            activity.getHelper().showAlert( R.string.CheckEmail, R.string.ChangeEmailConfirmation, R.string.OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // go back to where user was before accessing change email view
                            activity.onBackPressed();
                        }
                    }, email);

            activity.hideKeyboard();
        }
    }

    @Override
    public void onValidationFailed ( String email, String error ) {

        // The server's error text is shown as is and also sent as the analytics detail.
        DialogHelper.getInstance().showError( getActivity(), error );

        // track failure of this action
        TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.FAILURE, TimingAnalytics.ActionType.EMAIL_CHANGE, error );

        activity.getHelper().hideProgress(); // hide spinner

    }

    @Override
    public void onResetFailed ( String email, String error ) {
        // Reset failures only show the error; no analytics are tracked for them.
        DialogHelper.getInstance().showError( getActivity(), error );
    }

}
