/*
 * Keeps login-screen state in LiveData. getLoginState runs authenticate with the stored user name
 * and password and posts a LoginState that says whether login succeeded, whether a link login is
 * pending, or whether the passcode or form should change. handleInvitationLink resets the shared
 * RegistrationLink session from a URI and turns off remembered login for registration and
 * confirmation links. getVerifyResult connects a DeviceController and posts each status as a
 * ViewState. Each getter starts new work on every call but returns the same LiveData.
 */
package com.veldetro.myq.features.login;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.net.Uri;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.device.DeviceController;
import com.veldetro.myq.device.LoginManager;
import com.veldetro.myq.alerts.RegistrationLink;
import com.veldetro.myq.base.ViewState;

public class LoginViewModel extends ViewModel
{
    private LoginManager api = new LoginManager();

    private final MutableLiveData<LoginState> loginState = new MutableLiveData<>();

    private final MutableLiveData<ViewState> verifyResult = new MutableLiveData<>();

    private AppSettings settings;

    private RegistrationLink session;

    public LoginViewModel()
    {
        settings = AppServices.getSettingsHelper();
        session = AppServices.getUserSettings();
    }

    /**
     * The checks run in a fixed order: pending registration or confirmation link, missing
     * credentials, login launch, then a remembered login. For example, a null password with no
     * link gives success false, plus the passcode flag if setup optimization is on, posted at
     * once.
     */
    private void authenticate(String email, String pass)
    {
        final LoginState state = new LoginState();

        if (session.hasEmailAndRegCode() || session.hasEmailAndConfirmation())
        {
            state.setSuccess(false);
            state.setPendingLogin(true);
        }
        else if (email == null || pass == null)
        {
            //there's no stored credentials for this user
            state.setSuccess(false);

            if (settings.isSetupOptimization())
            {
                state.setPasscodeShown(true);
            }
        }
        else if (settings.isLoginLaunch())
        {
            state.setSuccess(false);
            state.setPendingLogin(true);
        }
        else
        {
            // Without remembered login nothing is posted
            if (settings.isRememberLogin())
            {
                api.login(email, pass, new LoginManager.LoginListener()
                {
                    @Override
                    public void onLogin(ApiRequest.ApiResponse response, String email, String pass)
                    {
                        state.setSuccess(response.isSuccess());
                        state.setStatus(response.getReturnCode());

                        if (!response.isSuccess())
                        {
                            // Only for a failure whose error code contains "204" while setup
                            // optimization is on is the form disabled.
                            if (response.getErrorCode().contains("204")
                                    && settings.isSetupOptimization())
                            {
                                state.setFormEnabled(false);
                            }
                        }
                        else if (session.hasEmailAndInvitation())
                        {
                            // The invitation link is used up once the login succeeded
                            session.clear();
                        }

                        // postValue may be called from any thread, so the callback can post
                        // directly.
                        loginState.postValue(state);
                    }
                });
            }

            // Returning here stops the synchronous post below from sending a state before the
            // login result arrives.
            return;
        }

        loginState.postValue(state);
    }

    public void handleInvitationLink(Uri uri)
    {
        // Clear everything out first
        session.clear();
        session.parseUri(uri);

        // A registration link also clears the stored settings, while a confirmation link only
        // turns off remembered login.
        if (session.hasEmailAndRegCode())
        {
            settings.setRememberLogin(false);
            settings.clear();
        }
        else if(session.hasEmailAndConfirmation())
        {
            settings.setRememberLogin(false);
        }
    }

    public MutableLiveData<LoginState> getLoginState()
    {
        // Each call authenticates again and posts a new state.
        authenticate(settings.getUsername(), settings.getPassword());

        return loginState;
    }

    public MutableLiveData<ViewState> getVerifyResult()
    {
        DeviceController controller = new DeviceController();

        controller.connect(new DeviceController.StatusCallback()
        {
            @Override
            public void onStatus(boolean isDoorOpen, boolean isConnecting, String prettyDate)
            {
                ViewState viewState = new ViewState();

                // The enabled flag follows the door-open status, and the title shows the date
                // string.
                viewState.setEnabled(isDoorOpen);
                viewState.setTitle(prettyDate);

                verifyResult.postValue(viewState);
            }
        });

        return verifyResult;
    }
}
