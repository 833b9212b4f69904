/*
 * Decides where the app goes at launch by watching the login view model, with a timer as fallback.
 * onResume arms a 10 s timeout and, on the first resume only, starts observing; any launch Uri is
 * handed to the view model first. A ready session triggers an account check whose result leads to
 * home tabs or login. The passcode and disabled-form states open the startup or login screen
 * directly, and other states shorten the timer.
 */
package com.veldetro.myq.features.startup;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.base.BaseActivity;
import com.veldetro.myq.base.ViewState;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.features.login.LoginState;
import com.veldetro.myq.features.login.LoginViewModel;
import com.veldetro.myq.logging.AppLog;
import com.google.android.gms.analytics.GoogleAnalytics;

public class SplashActivity extends BaseActivity {

    private final int splashDelayMillis = 10000;
    /**
     * Replaces the 10 s timeout once the login state is known but leads nowhere directly.
     */
    private final int minDisplayMillis  = 1000;
    private LoginViewModel viewModel;
    private long startTimeMillis;

    private Handler handler = new Handler();
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            navigateAfterSplash(false);
        }
    };
    private Uri launchUri;
    /**
     * Guards observeLaunchState so the observers and invitation-link handling are set up once, not
     * on every resume.
     */
    private boolean launchStateObserved;

    private void observeLaunchState() {
        final Intent launchIntent = getIntent();
        launchUri = launchIntent.getData();
        if(launchUri != null){
            AppLog.debug(this, "Launch Uri: " + launchUri);
            viewModel.handleInvitationLink(launchUri);
        }

        viewModel.getLoginState().observe(this, new Observer<LoginState>() {
            @Override
            public void onChanged(@Nullable LoginState loginState) {
                // Order matters: a ready session wins over the passcode and form checks. Other
                // states restart the timer at minDisplayMillis; for example, an enabled login form
                // leads to the login screen after about 1 s instead of 10 s.
                if (loginState.isSessionReady()) {
                    observeAccountStatus();
                } else if (loginState.isPasscodeShown()) {
                    openStartupScreen();
                } else if  (!loginState.isFormEnabled()) {
                    openLoginScreen();
                } else {
                    // For all other cases, wait until timeout
                    // The timeout will force the login screen to show
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, minDisplayMillis);
                }
            }
        });
    }

    /**
     * The isFinishing check stops a second trigger, such as the timeout after an observer, from
     * opening another screen once an open method has finished this activity. Launch time is
     * measured from onCreate: created at T and navigating at T+2500 ms records 2500.
     */
    private synchronized void navigateAfterSplash(boolean isSignedIn)
    {
        if(!isFinishing()){
            long appLaunchTimeMillis = System.currentTimeMillis() - startTimeMillis;
            AnalyticsTracker.getInstance().trackAppLaunch(appLaunchTimeMillis);

            if (isSignedIn) {
                // A signed-in session can still be forced out: when sign-out is required, the
                // application handles it instead of opening home tabs.
                if (AppServices.getSettingsHelper().isSignOutRequired()) {
                    AppServices.getApplication().handleSignOut();
                }
                else {
                    openHomeTabs();
                }
            } else {
                openLoginAfterDelay();
            }
        }
    }

    private void observeAccountStatus() {
        viewModel.getVerifyResult().observe(this, new Observer<ViewState>() {
            @Override
            public void onChanged(@Nullable ViewState verifyState) {
                // The verify result's isEnabled value is used as the signed-in flag.
                navigateAfterSplash(verifyState.isEnabled());
            }
        });
    }

    private void openStartupScreen() {
        Intent welcomeIntent = new Intent(this, StartupScreenActivity.class);
        startActivity(welcomeIntent);
        finish();
    }

    private void openLoginScreen()
    {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    private void openLoginAfterDelay() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void openHomeTabs() {

        Intent intent = new Intent(this, HomeTabsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTimeMillis = System.currentTimeMillis();

        //noinspection ConstantConditions
        getSupportActionBar().hide();  //hide menubar

        setContentView(R.layout.splash);

        hideSystemUi();

        viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // if nothing happens in time, the timeout falls back to the login screen
        handler.postDelayed(timeoutTask, splashDelayMillis);

        if (!launchStateObserved) {
            launchStateObserved = true;
            observeLaunchState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance((Context) this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the pending timeout so it cannot navigate while the screen is not visible;
        // onResume arms it again.
        handler.removeCallbacks(timeoutTask);
        GoogleAnalytics.getInstance((Context) this).reportActivityStop(this);
    }
}
