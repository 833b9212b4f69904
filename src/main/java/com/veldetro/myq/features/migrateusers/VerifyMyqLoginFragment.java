/*
 * Collects a myQ email and password, checks them locally, then logs in through LoginManager. On
 * success it marks the host MigrateUsersActivity as having a myQ account, passes it the returned
 * security token and moves on to the device transfer confirmation step. onCreate caches the host
 * activity, and onCreateView and every later step rely on it. While the login runs a spinner is
 * shown; its completion runnable and the login callback share the requestFinished flag, so a
 * response that arrives after the spinner has completed is dropped. A failed login shows an error
 * dialog, or for error code 204 offers to resend the activation email.
 */
package com.veldetro.myq.features.migrateusers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.device.LoginManager;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.logging.AppLog;

/**
 * For using myQ credentials, prompting the user for existing login info
 */
public class VerifyMyqLoginFragment extends Fragment implements View.OnClickListener, LoginManager.LoginCallback
{
    private EditText usernameField;
    private EditText passwordField;
    private Button verifyButton;
    /**
     * Cast in onCreate, so hosting this fragment in any other activity throws ClassCastException
     * there.
     */
    private MigrateUsersActivity activity;
    /**
     * Set false when a login starts and true by onRequestComplete; while it is true, onCallback
     * ignores the login response and only re-enables the verify button.
     */
    private boolean requestFinished = false;

    // METHODS ===========================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // inflate the layout
        View rootView = inflater.inflate(R.layout.fragment_verify_myq_login, container, false);

        // onCreate runs before onCreateView in the fragment lifecycle, so activity is already set
        // here.
        activity.setHomeUpVisible(true);

        // set up click handlers
        InstrumentationCallbacks.setOnClickListenerCalled(rootView.findViewById(R.id.text_forgot_myq_login), this);

        verifyButton = (Button) rootView.findViewById(R.id.button_verify);
        InstrumentationCallbacks.setOnClickListenerCalled(verifyButton, this);

        this.usernameField = (EditText)rootView.findViewById(R.id.username);
        this.passwordField = (EditText)rootView.findViewById(R.id.password);

        // The saved username is filled in only when the activity reports an existing myQ account;
        // otherwise both fields start as the layout defines them.
        if(activity.getHasMyqAccount())
        {
            ViewUtils.setTextIfValid(this.usernameField, AppServices.getSettingsHelper().getSavedUsername());
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = (MigrateUsersActivity) getActivity();
    }

    @Override
    public void onClick(View view)
    {
        // Only the forgot-login text and the verify button are registered with this listener in
        // onCreateView; any other id just logs a debug line.
        switch (view.getId())
        {
            case R.id.button_verify:
                verifyInput();
                break;
            case R.id.text_forgot_myq_login:
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        AppServices.getApplication().openMyqWebsite();
                    }
                };

                // The cancel button gets no listener, so it only closes the dialog; the go_to_myq
                // button opens the myQ website through the application.
                new MessageHelper(activity).showTwoButtonDialog(R.string.forgot_myq_login, R.string.forgot_myq_login_msg, R.string.Cancel, R.string.go_to_myq, null, yesListener, new Object[]{null});
                break;
            default:
                AppLog.debug(this, "Unexpected onClick View");
        }
    }

    private void verifyInput()
    {
        String error = null;

        // The username is trimmed before validation but the password is used as typed, so spaces
        // around a password are kept.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // An empty username or one that is not an email address yields NoUsername; the password is
        // checked only once the username passes, so at most one error is shown per tap.
        if(username.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(username).matches())
        {
            error = getString(R.string.NoUsername);
        }
        else if(password.isEmpty())
        {
            error = getString(R.string.NoPassword);
        }

        if(error != null)
        {
            DialogHelper.getInstance().showError(getActivity(), "Error, " + error);
        }
        else
        {
            // Disabled so the user cannot submit twice; it is enabled again on a network failure,
            // by onRequestComplete, and on every exit from onCallback.
            verifyButton.setEnabled(false);

            // submit credentials
            submitCredentials(username, password);
        }
    }

    private void submitCredentials(final String username, final String password)
    {
        // With no network the attempt ends before the flag or the spinner are touched, so the
        // button has to be enabled again here.
        if (!NetworkHelper.getInstance().checkNetwork(getActivity(), true))
        {
            verifyButton.setEnabled(true);
            return;
        }

        // Reset before each attempt so that an earlier spinner completion does not make onCallback
        // discard this login's response.
        requestFinished = false;

        // dismiss the keyboard
        activity.hideKeyboard();

        // The runnable given to the spinner calls onRequestComplete, which dismisses the dialogs,
        // marks the request finished and enables the button.
        activity.getHelper().showSpinner(new Runnable() {
            @Override
            public void run() {
                onRequestComplete();
            }
        });

        // login to myQ
        AppServices.getApiClient().resetSession();

        LoginManager loginManager = new LoginManager();
        // This fragment is the callback, so the result arrives in onCallback along with the
        // submitted credentials.
        loginManager.loginWithCallback(username, password, this);
    }

    private void onRequestComplete() {
        activity.getHelper().dismissAll();
        requestFinished = true;
        verifyButton.setEnabled(true);
    }

    /**
     * Reached only from the Yes button of the not-activated dialog; it reads the username from the
     * field and shows a sent or not-sent dialog after recording the outcome with TimingAnalytics.
     */
    private void resendActivationEmail()
    {
        // track the resending email
        AnalyticsTracker.getInstance().trackEvent("resend_activation_email", "resend_activation_email_yes");

        // send activation email
        final String username = usernameField.getText().toString();

        AppServices.getApiClient().getRegistrationApi().resendActivationEmail(username, new ApiRequest.ResponseCallback()
        {
            @Override
            public void onResponse(ApiRequest.ApiResponse response)
            {
                int title;
                int message;

                if(response.isSuccess())
                {
                    // track the resend result
                    TimingAnalytics.trackFlowWithoutDetail
                            (
                                    true,
                                    TimingAnalytics.Outcome.SUCCESS,
                                    TimingAnalytics.ActionType.RESENDING_ACTIVATION_EMAIL
                            );

                    title = R.string.Activation_Email_Sent;
                    message = R.string.Activation_Email_Sent_Msg;
                }
                else
                {
                    // track the resend result
                    TimingAnalytics.trackFlow
                            (
                                    true,
                                    TimingAnalytics.Outcome.FAILURE,
                                    TimingAnalytics.ActionType.RESENDING_ACTIVATION_EMAIL,
                                    response.toString()
                            );

                    title = R.string.Activation_Email_Not_Sent;
                    message = R.string.Activation_Email_Not_Sent_Msg;
                }

                activity.getHelper().showPositiveDialog(title, message, R.string.OK, null, new Object[0]);
            }
        });
    }

    @Override
    public void onCallback(ApiRequest.ApiResponse response, String username, String password) {
        // A response that comes after onRequestComplete, or after the fragment has left its
        // activity, is dropped apart from enabling the button.
        if (requestFinished || getActivity() == null) {
            verifyButton.setEnabled(true);
            return;
        }

        if (response.isSuccess()) {
            activity.getHelper().dismissAll();

            activity.setHasMyqAccount(true);

            try {
                // getString throws if the JSON has no SecurityToken; that exception, like any
                // other thrown before the next fragment is shown, lands in the catch, which shows
                // a network error and clears the password.
                String securityToken = response.getJson().getString("SecurityToken");
                // The token string, not the typed username, is what is passed to setUserName.
                activity.setUserName(securityToken);

                // show the confirm transfer step
                ConfirmDeviceTransferFragment fragment = new ConfirmDeviceTransferFragment();
                activity.showFragmentWithAnimation(fragment, "confirm_device_transfer");
            } catch (Exception e) {
                e.printStackTrace();
                activity.getHelper().showMessage(R.string.network_issue_error);
                passwordField.setText("");
            }
        } else {
            AppLog.debug(this, "myQ Verification failed....");
            activity.getHelper().dismissAll();

            // show an error
            String errorDescription = response.getErrorMessage();
            // The error code is matched by substring. On a match the user is offered a resend: No
            // only logs an analytics event, and Yes logs one and calls resendActivationEmail.
            // Every other failure shows the server's message and clears the password.
            if (response.getErrorCode().contains("204")) {
                activity.getHelper().showCustomTitleDialog(
                        R.string.User_Not_Activated,
                        R.string.User_Not_Activated_Msg,
                        R.string.No,
                        R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsTracker.getInstance().trackEvent("decline_resend_activation_email", null);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsTracker.getInstance().trackEvent("resend_activation_email", null);
                                resendActivationEmail();
                            }
                        }
                );
            } else {
                DialogHelper.getInstance().showError(getActivity(), errorDescription);
                passwordField.setText("");
            }
        }

        verifyButton.setEnabled(true);
    }
}
