/*
 * Hosts the login flow as a fragment container. onCreate decides whether the activity is the app's
 * first screen or was opened with a "requested_fragment" extra, and shows a LoginFragment to
 * match. Each onStart then uses up any pending link data in the shared RegistrationLink session
 * (registration code, invitation or e-mail confirmation) by pre-filling the form and starting
 * verification or a stored-credential login. Public methods swap fragments (showLogin,
 * showCreateAccount, showVerifyEmail) or leave (finishLogin). The exit path and back-key handling
 * both depend on isInitialLogin and loginType, which are set in onCreate.
 */
package com.veldetro.myq.features.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiRequest;
import com.veldetro.account.UserApi;
import com.veldetro.myq.device.LoginManager;
import com.veldetro.myq.alerts.RegistrationLink;
import com.veldetro.myq.base.BaseActivity;
import com.veldetro.myq.features.account.AccountCreateFragment;
import com.veldetro.myq.features.account.SignUpFragment;
import com.veldetro.myq.features.account.VerifyEmailFragment;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.logging.AppLog;

public class LoginActivity extends BaseActivity implements UserApi.VerifyCallback
{
    /**
     * Starts as 1, the standard type checked by isStandardLoginType. It changes only through the
     * "login_type" extra when fragment_login is requested, and it is passed to each new
     * LoginFragment.
     */
    private int loginType = 1;

    /**
     * Set by processPendingLogin from the session's e-mail and confirmation code, then read later
     * inside the stored-credential login listener.
     */
    private String username, password;

    /**
     * True unless onCreate found a requested fragment it handles. It selects the exit path in
     * finishLogin and whether back works.
     */
    private boolean isInitialLogin;

    /**
     * Assigned in onCreate, which runs before onStart, so processPendingLogin and
     * showCreateAccount can rely on it.
     */
    private RegistrationLink loginSession;

    private void login(String username, String password)
    {
        AppServices.getApiClient().fetchNotifications(username, password, this);
        // The keyboard is hidden as soon as the request is sent, without waiting for its result.
        hideKeyboard();
    }

    /**
     * Only verifies the e-mail and passcode. Success shows the registration dialog with a single
     * OK button, and failure shows the error text passed to the callback.
     */
    private void loginAndCheckRegistration(String email, String passcode)
    {
        UserApi api = AppServices.getApiClient();

        api.verifyUser(email, passcode, new UserApi.VerifyUserCallback()
        {
            @Override
            public void onUserVerified(String email)
            {
                getHelper().showDialog(R.string.Registration_Title  /* Title */
                        , R.string.Registration_Message  /* Body */
                        , R.string.OK    /* OK */
                        , null
                        , new Object[]{null}
                        );
            }

            @Override
            public void onUserVerifyFailed(String error)
            {
                DialogHelper.getInstance().showError(LoginActivity.this, error);
            }
        });
    }

    /**
     * Runs on every start and does nothing unless the session holds an e-mail plus one of the
     * three codes and the current fragment is a LoginFragment. The branches are checked in
     * priority order: a registration code wins over an invitation, and an invitation wins over a
     * confirmation.
     */
    private void processPendingLogin()
    {
        if(loginSession.hasEmailAndRegCode()
                || loginSession.hasEmailAndInvitation()
                || loginSession.hasEmailAndConfirmation())
        {
            String user = loginSession.getEmail();
            String pass = loginSession.getMyqRegCode();

            // Both fields are filled on every branch, but only the confirmation branch reads them,
            // as the gate and as the credentials for the follow-up login.
            username = loginSession.getEmail();
            password = loginSession.getConfirmationCode();

            Fragment currentFragment = getCurrentFragment();
            if(currentFragment instanceof LoginFragment)
            {
                LoginFragment fragment = (LoginFragment)currentFragment;

                //pre-fill the username (or email) so the user knows what it is
                fragment.setUsername(user);
                // Clears any greeting left from showLogin's reason; the invitation branch then
                // sets its own.
                fragment.setGreeting("");

                if (loginSession.hasEmailAndRegCode())
                {
                    loginAndCheckRegistration(user, pass);
                    // Clearing right after verification starts stops the next onStart from
                    // verifying again. The callback works only from its own arguments.
                    loginSession.clear();
                }
                else if (loginSession.hasEmailAndInvitation())
                {
                    fragment.setGreeting(getString(R.string.Account_Linking_Login));
                }
                else if(loginSession.hasEmailAndConfirmation())
                {
                    fragment.setUsername(loginSession.getEmail());

                    // A stored-credential login is tried only when settings hold both a user name
                    // and a password and the link supplied both an e-mail and a confirmation code.
                    if(!TextUtils.isEmpty(AppServices.getSettingsHelper().getUsername()) && !TextUtils.isEmpty(AppServices.getSettingsHelper().getPassword())
                            && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
                    {
                        LoginManager loginMgr = new LoginManager();

                        loginMgr.loginWithStoredCredentials(new LoginManager.LoginListener()
                        {
                            @Override
                            public void onLogin(ApiRequest.ApiResponse response, String email, String pass)
                            {
                                if(response.isSuccess())
                                {
                                    hideKeyboard();
                                    // After the stored credentials succeed, a second request goes
                                    // out with the link's e-mail and confirmation code.
                                    login(username, password);
                                }
                                else
                                {
                                    DialogHelper.getInstance().showError(LoginActivity.this, R.string.AccountPasswordIncorrect);
                                }
                            }
                        });
                    }

                    // Confirmation link data is used up after one pass, as is a registration
                    // link: the confirmed e-mail becomes the stored user name, as the login
                    // form would make it. An invitation stays for the sign-up
                    // (showCreateAccount) or a successful login to use up.
                    AppServices.getSettingsHelper().setUsername(loginSession.getChangedUsername());
                    AppServices.getSettingsHelper().setPassword("");
                    loginSession.clearUsernameChange();
                    return;
                }
            }
        }
    }

    private boolean isStandardLoginType()
    {
        return loginType == 1;
    }

    /**
     * With an invitation, its id, sender and e-mail go into the arguments under "invitationId",
     * "from" and "email", and the session is cleared so the invitation is used only once.
     * Otherwise the bundle stays empty. isEnableV5 picks the fragment class, and both are shown
     * under the same tag.
     */
    public void showCreateAccount()
    {
        Bundle args = new Bundle();
        Fragment f;
        if (loginSession.hasEmailAndInvitation())
        {
            args.putString("invitationId",
                   this.loginSession.getInvitationId());
            args.putString("from",
                   this.loginSession.getFrom());
            args.putString("email", this.loginSession.getEmail());
            loginSession.clear();
        }

        if (AppServices.getSettingsHelper().isEnableV5())
        {
            SignUpFragment signUpFragment = new SignUpFragment();
            signUpFragment.setArguments(args);
            f = signUpFragment;
        }
        else
        {
            AccountCreateFragment fragment = new AccountCreateFragment();
            fragment.setArguments(args);
            f = fragment;
        }
        this.showFragmentWithAnimation(f, "fragment_account_create");
    }

    @Override
    public void onVerified(String email)
    {
        getHelper().showToast(this, getString(R.string.ChangeEmail_Successful) + "  " + email, 1);
    }

    @Override
    public void onVerifyFailed(String statusCode, String error)
    {
        DialogHelper.getInstance().showError(LoginActivity.this, error);
        // A fresh login form replaces the current screen after the error.
        showLogin(true);
    }

    public void showLogin(boolean isImmediate)
    {
        showLogin(isImmediate, null);
    }

    public void showLogin(boolean isImmediate, String message)
    {
        LoginFragment fragment = new LoginFragment();
        fragment.setGreeting(message);
        fragment.setLoginMode(loginType);

        // The fragment appears without animation only when it is immediate and nothing is shown
        // yet. For example, the first showLogin(true) from onCreate has no current fragment and
        // takes showFragment; the same call from onVerifyFailed animates.
        if(!isImmediate || getCurrentFragment() != null)
        {
            showFragmentWithAnimation(fragment, "fragment_login");
        }
        else
        {
            showFragment(fragment, "fragment_login");
        }
    }

    public void showVerifyEmail()
    {
        Fragment fragment = new VerifyEmailFragment();
        showFragmentWithAnimation(fragment, "verify_email");
    }

    /**
     * When opened from elsewhere, the caller gets RESULT_OK. As the first screen, the activity
     * closes and hands off to the deactivation notice or the main screen, depending on the
     * setting.
     */
    public void finishLogin()
    {
        AppLog.debug(this, "Is initial login: " + this.isInitialLogin);

        hideKeyboard();

        if (!this.isInitialLogin)
        {
            this.setResult(Activity.RESULT_OK);
            this.finish();
        }
        else
        {
            this.finish();

            if(AppServices.getSettingsHelper().isEnableAssurelinkDeactivationNotice())
            {
                AppServices.getApplication().showDeactivationNotice();
            }
            else
            {
                AppServices.getApplication().showMainScreen();
            }
        }
    }

    @Override
    public void pushFragment(Fragment fragment, String tag)
    {
        super.pushFragment(fragment, tag);
    }

    @Override
    public void finish()
    {
        super.finish();

        // Called after super.finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed()
    {
        // On a standard login opened from elsewhere, back does nothing, so the user stays on this
        // screen.
        if (this.isInitialLogin || !this.isStandardLoginType())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        // Fetched before any fragment is shown and before onStart processes pending links.
        loginSession = AppServices.getUserSettings();

        // Check the intent to see if we're coming from somewhere else in the
        //   app to show a specific fragment
        String str = getIntent().getStringExtra("requested_fragment");

        if (str != null)
        {
            this.isInitialLogin = false;

            // A requested fragment other than fragment_login falls through below and is treated as
            // an initial login.
            if (str.equalsIgnoreCase("fragment_login"))
            {
                String loginReason = getIntent().getStringExtra("login_reason");
                // Without the extra, the default 1 keeps the standard type.
                loginType = getIntent().getIntExtra("login_type", 1);

                showLogin(true, loginReason);
                return;
            }
        }

        this.isInitialLogin = true;

        showLogin(this.isInitialLogin);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Makes getIntent return the newest intent. onCreate does not run again, so the extras it
        // reads are not re-applied.
        this.setIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The session is checked on every start, not only on creation.
        processPendingLogin();
    }
}
