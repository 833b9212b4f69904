/*
 * Holds the launch splash for at least 1.5 seconds while it decides where to go next, encoded in
 * nextStep. The value 1 opens home and 2 means a check is still running; any other value opens
 * login, with 3 after a failed check and 4 when no check ran. handleLaunchIntent runs on each
 * resume and parses any data URI into the shared RegistrationLink. When a non-guest session
 * exists, it checks the launch link and then the server status, both asynchronously. The timer
 * task and those callbacks all call proceedToNextScreen, which moves on only once the timer has
 * elapsed and no check is pending, so whichever finishes last navigates.
 */
package com.veldetro.myq.features.splashscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.api.startup.LaunchUriChecker;
import com.veldetro.api.startup.ServerStatusChecker;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyQApplication;
import com.veldetro.myq.features.account.LoginActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.alerts.RegistrationLink;
import com.veldetro.myq.log.AppLog;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    private Uri launchUri;
    private RegistrationLink accountState;
    /**
     * Written by the timer thread and read in the synchronized proceedToNextScreen, which may run
     * on a check callback's thread.
     */
    private volatile boolean timerElapsed = false;
    private Timer timer;
    private int nextStep = 4;


    private void handleLaunchIntent() {
        // Reset on each resume so a decision from an earlier resume does not carry over.
        nextStep = 4;

        launchUri = getIntent().getData();
        if (launchUri != null) {
            AppLog.debug(this, "Launch Uri: " + launchUri);
            accountState.parseUri(launchUri);

            // A registration link clears any session before the session check below, leaving the
            // registration to the login screen.
            if (accountState.hasEmailAndRegCode()) {
                // make sure to logout the current user (if any)
                AppServices.getSettings().setGuestMode(false);
                AppServices.getSettings().clearSession();
            }

            if (accountState.hasEmailAndConfirmation()) {
                // A confirmation link only leaves guest mode and keeps the existing session.
                AppServices.getSettings().setGuestMode(false);
            }
        }

        // check an existing session before leaving the splash screen
        if (!AppServices.getSettings().isGuestMode() && AppServices.getSettings().hasSession()) {
            // The value 2 holds proceedToNextScreen back until a check callback replaces it.
            nextStep = 2;
            final LaunchUriChecker uriChecker = new LaunchUriChecker(false);
            uriChecker.check(new LaunchUriChecker.ConnectionCheckListener() {
                @Override
                public void onChecked(boolean valid, String brand, String reason) {
                    if (valid) {
                        verifyServerStatus();
                    } else {
                        nextStep = 3;
                        proceedToNextScreen();
                    }
                }
            });
        }
    }

    private void verifyServerStatus(){
        AppServices.getApiClient().reset();
        ServerStatusChecker version = new ServerStatusChecker();
        version.check(new ServerStatusChecker.VersionCheckListener() {
            @Override
            public void onVersionChecked(boolean upToDate, boolean force, String message) {
                // An up-to-date server leads home (1); anything else leads to login (3).
                nextStep = (upToDate) ? 1 : 3;
                proceedToNextScreen();
            }
        });
    }

    private synchronized void proceedToNextScreen() {
        // For example, checks that finish at 0.8 s wait for the timer at 1.5 s. Checks that finish
        // at 2 s see the timer's earlier call ignored and navigate themselves.
        if (timerElapsed && nextStep != 2) {
            AnalyticsTracker.get(this).startSession();

            if (nextStep != 1) {
                Intent nextActivity = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK makes login the root of a fresh task, removing this
                // splash and anything beneath it.
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (launchUri != null) {
                    // Passed on as an extra so that LoginActivity.onStart parses it and acts on
                    // the link.
                    nextActivity.putExtra("launch_uri", launchUri);
                }

                startActivity(nextActivity);
            } else {
                AppServices.getAppController().showHome();
            }
            finish();
        }
    }

    private synchronized void markTimerElapsed() {
        timerElapsed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        InstrumentationCallbacks.onCreateCalled(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        if (AppServices.initialize((MyQApplication) getApplication())) {
            AppServices.getSettings().load();
        }

        accountState = AppServices.getUserSettings();
        // Starts each launch from empty link state; handleLaunchIntent fills it from the data URI.
        accountState.clear();

        if(getIntent().getExtras() != null)
        {
            String launchedBy = getIntent().getExtras().getString("launchedBy");
            if (launchedBy != null)
            {
                AppLog.debug(this, "LaunchedByApp: " + launchedBy);
                AnalyticsTracker.get(this).setLaunchSource(launchedBy);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InstrumentationCallbacks.onDestroyCalled(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InstrumentationCallbacks.onPauseCalled(this);
        // Cancelling stops the delayed navigation while the screen is hidden; onResume reruns the
        // checks and schedules a fresh timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        InstrumentationCallbacks.onRestartCalled(this);
    }

    @Override
    protected void onResume() {
        InstrumentationCallbacks.onResumeCalled(this);
        super.onResume();

        handleLaunchIntent();

        timer = new Timer();
        // The task fires 1500 ms after resume and cannot navigate before then.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                markTimerElapsed();
                proceedToNextScreen();
            }
        }, 1500);
    }

    @Override
    public void onStart() {
        InstrumentationCallbacks.onStartCalled(this);
        super.onStart();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance((Context) this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        InstrumentationCallbacks.onStopCalled(this);
        super.onStop();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance((Context) this).reportActivityStop(this);
    }
}
