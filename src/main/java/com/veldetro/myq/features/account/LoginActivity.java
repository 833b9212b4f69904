/*
 * Hosts the account screens (login, account creation, email verification and the terms dialogs) as
 * swapped fragments, and routes a pending registration link into one of them. onCreate reads
 * intent extras to choose one of three paths: a requested login screen, the EULA-then-terms dialog
 * chain, or a plain initial login. onStart then parses any launch URI extra into the shared
 * RegistrationLink and acts on it. The initialLogin, cancelable and loginType fields are copied
 * into each new LoginFragment. initialLogin also decides whether finishLogin returns RESULT_OK to
 * the caller or opens the home screen.
 */
package com.veldetro.myq.features.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.veldetro.api.service.account.LoginCallbacks;
import com.veldetro.api.service.account.ServiceCallback;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppFeatures;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.MyQBaseActivity;
import com.veldetro.myq.dialog.TermsDialog;
import com.veldetro.myq.links.ExternalLinks;
import com.veldetro.myq.alerts.RegistrationLink;
import com.veldetro.myq.log.AppLog;
import com.veldetro.myq.features.login.LoginFragment;

public class LoginActivity extends MyQBaseActivity implements LoginCallbacks {
    /**
     * True for a first sign-in and false for a re-login requested by another screen; it drives
     * both back-press handling and finishLogin.
     */
    private boolean initialLogin;
    private boolean fromBackground;
    /**
     * Read from the login_cancelable extra, false when absent, and passed to every LoginFragment
     * built afterwards.
     */
    private boolean cancelable;
    /**
     * Login mode handed to LoginFragment; it is only replaced from the login_type extra when the
     * login fragment is requested explicitly, and both places default to 1.
     */
    private int loginType = 1;

    /**
     * Shared link state fetched from AppServices in onCreate; onStart, linkPendingAccount and
     * showAccountCreate all read it, so it must be set first.
     */
    private RegistrationLink linkState;

    private void login(String email, String password) {
        // The result arrives asynchronously through this activity's LoginCallbacks methods.
        AppServices.getAccountService().login(email, password, this);
        hideProgress();
    }

    private void registerAccount(String email, String password) {
        AppServices.getAccountService().register(email, password, new ServiceCallback() {
            @Override
            public void onSuccess(String message) {
                getAlerts().showAlert(R.string.Registration_Title, R.string.Registration_Message, R.string.OK, null, new Object[]{null});
            }

            @Override
            public void onError(String message) {
                // The service's error message is passed to the external-link opener rather than
                // shown as an alert.
                ExternalLinks.getInstance().open(LoginActivity.this, message);
            }
        });
    }

    /**
     * Acts only when the login fragment is current and the link carries an email plus one of a
     * registration code, an invitation or a confirmation code, checked in that order. A
     * registration code registers the account with that code as password and clears the link. An
     * invitation shows a greeting and keeps the link for showAccountCreate. A confirmation code
     * logs in with it as the password.
     */
    private void linkPendingAccount() {
        if (linkState.hasEmailAndRegCode() || linkState.hasEmailAndInvitation() || linkState.hasEmailAndConfirmation()) {
            final String email = linkState.getEmail();
            // The registration code serves as the password and is only used in the registration
            // branch.
            String password = linkState.getMyqRegCode();

            final Fragment frag = getCurrentFragment();

            if (frag instanceof LoginFragment) {
                final LoginFragment f = (LoginFragment) frag;

                // show email to user
                f.setUsername(email);
                // Clears any earlier greeting; only the invitation branch sets a new one.
                f.setGreeting("");

                if (linkState.hasEmailAndRegCode()) {
                    registerAccount(email, password);
                    linkState.clear();
                } else if (linkState.hasEmailAndInvitation()) {
                    // The invitation stays in linkState; showAccountCreate reads its id and sender
                    // and clears it there.
                    f.setGreeting(getString(R.string.Account_Linking_Login));
                } else if (linkState.hasEmailAndConfirmation()) {
                    f.setUsername(linkState.getEmail());
                    login(linkState.getEmail(), linkState.getConfirmationCode());
                }
            }
        }
    }

    /**
     * The terms dialog is built first but only shown once the EULA is accepted. Accepting the
     * terms saves that fact and shows login as an initial login; declining either dialog finishes
     * the activity.
     */
    private void showTermsDialogs() {
        final TermsDialog termsDialog = TermsDialog.newInstance(this, R.string.terms_dialog_title, R.string.terms_dialog_msg, new TermsDialog.TermsDialogListener() {
            @Override
            public void onAccept() {
                LoginActivity.this.initialLogin = true;

                // remember acceptance of the terms
                AppServices.getSettings().setTermsAccepted(true);
                // Persisting the flag lets onCreate skip both dialogs on later launches, since it
                // checks isTermsAccepted.
                AppServices.getSettings().save();

                LoginActivity.this.showLogin(true);
            }

            @Override
            public void onDecline() {
                LoginActivity.this.finish();
            }
        });

        // the terms of service follow once the EULA is accepted
        addFragment(TermsDialog.newInstance(this, R.string.eula_dialog_title, R.string.eula_dialog_msg, new TermsDialog.TermsDialogListener() {
            @Override
            public void onAccept() {
                LoginActivity.this.replaceFragment(termsDialog, "terms_of_service");
            }

            @Override
            public void onDecline() {
                LoginActivity.this.finish();
            }
        }), "eula");
    }

    @Override
    public void onLoginError(String id, String message) {
        ExternalLinks.getInstance().open(this, message);

        // force login
        final boolean forNewAccount = true;
        // A login fragment is normally present already, so showLoginFragment replaces it rather
        // than adding a second one.
        showLogin(forNewAccount);
    }
    @Override
    public void onEmailChanged(String newEmail) {
        final String message = getString(R.string.ChangeEmail_Successful) + "  " + newEmail;
        getAlerts().showToast(this, message, Toast.LENGTH_LONG);
    }

    public void showLogin(boolean isInitialShowing) {
        showLoginFragment(isInitialShowing, null);
    }

    /**
     * A fresh LoginFragment is built from the current field values on every call, so changes to
     * initialLogin, cancelable or loginType take effect on the next showing. It is added only on
     * an initial showing with no fragment present; otherwise it replaces the current one, as when
     * back is pressed on the account-create screen.
     */
    public void showLoginFragment(boolean isInitialShowing, String message) {

        LoginFragment loginFrag = new LoginFragment();
        loginFrag.setLoginCancelable(cancelable);
        loginFrag.setGreeting(message);
        loginFrag.setInitialLogin(initialLogin);
        loginFrag.setLoginMode(loginType);

        if (isInitialShowing && getCurrentFragment() == null) {
            addFragment(loginFrag, "fragment_login");
        } else {
            // dynamically replace the contents
            replaceFragment(loginFrag, "fragment_login");
        }
    }

    public void showVerifyEmail() {
        VerifyEmailFragment frag = new VerifyEmailFragment();
        replaceFragment(frag, "verify_email");
    }

    public void showAccountCreate(boolean fromButton) {
        AccountCreateFragment frag = new AccountCreateFragment();
        // The invitation id and sender become fragment arguments, and the link is then cleared, so
        // a second call opens an empty form.
        if (linkState.hasEmailAndInvitation()) {
            // bind prefilled fields for account creation
            Bundle args = new Bundle();
            args.putString("invitationId", linkState.getInvitationId());
            args.putString("from", linkState.getFrom());
            frag.setArguments(args);
            linkState.clear();
        }
        replaceFragment(frag, "fragment_account_create");
    }

    public void finishLogin() {
        AppLog.debug(this, "Is initial login: " + this.initialLogin);

        hideProgress();
        // A re-login (initialLogin false) hands RESULT_OK back to the screen that asked for it; a
        // first login opens home. Both paths finish this activity.
        if (!initialLogin) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            AppServices.getAppController().showHome();
            finish();
        }

    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        replaceFragment(fragment, tag);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including those in the dialog listeners and finishLogin, plays this slide
        // transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        AppLog.debug(this, "Use back button? " + backButtonPressed);
        AppLog.debug(this, "Is Initial Login? " + initialLogin);

        String current = getCurrentFragmentTag();
        AppLog.debug(this, "Is showing? " + current);

        // The checks run in order. Back on the account-create screen returns to login. An initial
        // login closes the whole task, and a re-login finishes only this activity. A login opened
        // with login_from_background set ignores back.
        if (current.contentEquals("fragment_account_create")) {
            // return back to login screen
            showLogin(false);
        } else if (initialLogin) {
            ActivityCompat.finishAffinity(this);
        } else if (!fromBackground){
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remember intent property
        cancelable = getIntent().getBooleanExtra("login_cancelable", false);

        getSupportActionBar().hide();
        launchHandled = false;

        linkState = AppServices.getUserSettings();

        // was a specific fragment requested?
        String requestedFragment = getIntent().getStringExtra("requested_fragment");
        // A non-null request clears initialLogin, but only the fragment_login case keeps it
        // cleared; the other paths set it to true again before login is shown.
        if (requestedFragment != null) {
            initialLogin = false;
        }
        if ((requestedFragment != null) && requestedFragment.equalsIgnoreCase("fragment_login")) {
            fromBackground = getIntent().getBooleanExtra("login_from_background", false);
            String reason = getIntent().getStringExtra("login_reason");
            loginType = getIntent().getIntExtra("login_type", 1);
            // The login_reason extra becomes the greeting shown on the login screen.
            showLoginFragment(true, reason);

        } else if (AppFeatures.FeatureChecks.requiresTermsAcceptance() && !AppServices.getSettings().isTermsAccepted() ) {
            // terms not accepted yet, ask for them
            showTermsDialogs();
        } else {
            initialLogin = true;
            showLogin(initialLogin);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets the next onStart read its launch_uri extra.
        setIntent(intent);
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a URI delivered through onNewIntent is parsed and acted on when
        // the activity returns to the front.
        if (getIntent().getExtras() != null) {
            Uri uri = getIntent().getExtras().getParcelable("launch_uri");
            linkState.parseUri(uri);
            linkPendingAccount();

            // remove the extra from the intent
            getIntent().putExtra("launch_uri", "");
        }
    }
}
