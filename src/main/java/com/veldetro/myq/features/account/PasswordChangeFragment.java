/*
 * Changes the account password in three stages. First the three fields are checked locally. Then
 * the app logs in again with the stored username and the typed old password. Finally it calls the
 * change-password API, whose result arrives in onChanged or onChangeFailed. The right header
 * button starts the flow and shows a progress dialog whose cancel action sets the cancelled flag
 * and cancels API requests. On success the stored password is replaced and the screen goes back;
 * on failure the dialog is dismissed and an error is shown, and each outcome is reported to
 * TimingAnalytics.
 */
package com.veldetro.myq.features.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.account.UserApi.PasswordChangeCallback;
import com.veldetro.myq.device.LoginManager;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.PasswordGuide;
import com.veldetro.myq.fragment.BaseHeaderFragment;

public class PasswordChangeFragment extends BaseHeaderFragment implements PasswordChangeCallback
{
    /**
     * Bound in onCreateView. The text is read on submit and again after login succeeds.
     */
    private EditText oldPassword, newPassword, confirmPassword;
    private NavigationActivity activity;
    /**
     * Reset to false on every submit and set to true by the progress dialog's cancel action. It is
     * checked only in the login callback.
     */
    private boolean cancelled = false;

    /**
     * Uses a fresh LoginManager to confirm the old password with the server, without showing a
     * login screen, before the password is changed.
     */
    private void verifyCredentials(String email, String password)
    {
        LoginManager loginManager = new LoginManager();
        loginManager.login(email, password, new LoginManager.LoginListener()
        {
            @Override
            public void onLogin(ApiResponse response, String email, String password)
            {
                // After a cancel, the login result is dropped, so no keyboard change, API call or
                // error dialog follows.
                if (cancelled)
                {
                    return;
                }

                boolean success = response.isSuccess();

                // On success this fragment is passed as the PasswordChangeCallback, and the
                // progress dialog stays up until onChanged or onChangeFailed runs. On failure the
                // dialog is dismissed here and the server's message is shown. The new password is
                // read from the field at this point, not when it was validated.
                if (success)
                {
                    // Hide the soft keyboard
                    activity.hideKeyboard();

                    // Change password
                    AppServices.getApiClient().changePassword(newPassword.getText().toString(), PasswordChangeFragment.this);
                }
                else
                {
                    // No longer show progress dialog
                    activity.getHelper().dismiss();

                    // Propagate the error to the user
                    DialogHelper.getInstance().showError(getActivity(), response.getMessage());
                }
            }
        });
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, each showing one error
     * dialog and logging a VALIDATION_ERROR with its message. The order is empty fields, old
     * password, match, strength, then length. Example: a correct old password, new "abc1" and
     * confirm "abc2" stop at the mismatch, so strength is never checked.
     */
    private boolean validateInput()
    {
        DialogHelper helper = DialogHelper.getInstance();

        AppSettings settings = AppServices.getSettingsHelper();

        String oldPass = oldPassword.getText().toString();
        String newPass = newPassword.getText().toString();
        String confirm = confirmPassword.getText().toString();

        if (oldPass.isEmpty() || newPass.isEmpty() || confirm.isEmpty())
        {
            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.PASSWORD_CHANGE,
                    getString(R.string.Empty_Fields));
            helper.showError(getActivity(),
                    getString(R.string.Empty_Fields),
                    getString(R.string.Missing_Information));
            return false;
        }
        else if (!oldPass.contentEquals(settings.getPassword()))
        {
            // The old password is compared locally against the one stored in settings before any
            // network call; the server login checks it again afterwards.
            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.PASSWORD_CHANGE,
                    getString(R.string.AccountPasswordIncorrect));
            helper.showError(getActivity(),
                    getString(R.string.AccountPasswordIncorrect),
                    getString(R.string.GenericErrorTitle));
            return false;
        }
        else if (!newPass.equals(confirm))
        {
            // Exact, case-sensitive comparison of the new password with its confirmation.
            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.PASSWORD_CHANGE,
                    getString(R.string.AccountPasswordMismatch));
            helper.showError(getActivity(),
                    getString(R.string.AccountPasswordMismatch),
                    getString(R.string.GenericErrorTitle));
            return false;
        }
        else if (!AppServices.isValidPassword(newPass))
        {
            // Strength is checked before maximum length, so a password that fails both gets the
            // strength message.
            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.PASSWORD_CHANGE,
                    getString(R.string.PasswordStrength_Message));
            helper.showError(getActivity(),
                    getResources().getString(R.string.PasswordStrength_Message),
                    getResources().getString(R.string.PasswordStrength_Title));
            return false;
        }
        else if (!AppServices.isWithinMaxLength(newPass))
        {
            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.PASSWORD_CHANGE,
                    getString(R.string.PasswordTooLongError));
            helper.showError(getActivity(),
                    getString(R.string.PasswordTooLongError),
                    getString(R.string.GenericErrorTitle));
            return false;
        }

        return true;
    }

    /**
     * Stores the new password only when a username is saved and the returned password is
     * non-empty. This keeps the stored password, which validateInput compares against, in step
     * with the server.
     */
    @Override
    public void onChanged(String password)
    {
        // Update settings with new password
        AppSettings settings = AppServices.getSettingsHelper();

        if (!TextUtils.isEmpty(settings.getUsername()) && !TextUtils.isEmpty(password))
        {
            settings.setPassword(password);
            settings.save();
        }

        TimingAnalytics.trackFlowWithoutDetail(true, TimingAnalytics.Outcome.SUCCESS, TimingAnalytics.ActionType.PASSWORD_CHANGE);
        // Dismisses through the activity cached in onCreateView, before checking whether the
        // fragment is still attached.
        activity.getHelper().dismiss();

        // getActivity() is null once the fragment is detached, and in that case the confirmation
        // message and back navigation are skipped.
        if (getActivity() != null)
        {
            activity.getHelper().showMessage(getActivity(), getString(R.string.PasswordChanged));

            activity.onBackPressed();
        }
    }

    /**
     * The server's message is both logged as a FAILURE and shown. The fields keep their text, so
     * the user can retry.
     */
    @Override
    public void onChangeFailed(String code, String message)
    {
        activity.getHelper().dismiss();

        TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.FAILURE, TimingAnalytics.ActionType.PASSWORD_CHANGE, message);
        DialogHelper.getInstance().showError(getActivity(), message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setContentLayout(R.layout.fragment_change_password);
        updateButtons(true, true);

        // The host must be a NavigationActivity; the cast throws otherwise. The cached reference
        // is used by the callbacks.
        activity = (NavigationActivity) getActivity();

        activity.setTitle(R.string.ChangePassword);

        oldPassword = (EditText) view.findViewById(R.id.edit_password);
        newPassword = (EditText) view.findViewById(R.id.edit_password_new);
        confirmPassword = (EditText) view.findViewById(R.id.edit_password_confirm);

        // Handed to the progress dialog and run when the user cancels it.
        final Runnable cancelAction = new Runnable()
        {
            @Override
            public void run()
            {
                cancelled = true;
                // Asks the shared API client to cancel its requests.
                AppServices.getApiClient().cancelRequests();
            }
        };

        InstrumentationCallbacks.setOnClickListenerCalled(rightButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (validateInput())
                {
                    AppSettings settings = AppServices.getSettingsHelper();
                    String email = settings.getUsername();
                    String password = oldPassword.getText().toString();

                    // Display progress
                    cancelled = false;
                    // cancelled was reset just before this, so a cancel from an earlier attempt
                    // cannot suppress this attempt's login result.
                    activity.getHelper().showProgress(null, getString(R.string.ChangingPassword), cancelAction);

                    // Verify credentials against login w/o showing login
                    verifyCredentials(email, password);
                }
            }
        });

        // Keeps the soft keyboard hidden when the screen opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Set up the password guide
        LinearLayout guideLayout = (LinearLayout) view.findViewById(R.id.include_password_guide);
        // Ties the guide layout to the new-password field. No reference to the guide is kept.
        new PasswordGuide(getContext(), guideLayout, newPassword);

        return view;
    }
}
