/*
 * Support screen with a call button and an email button. A tap stores the support type, marks a
 * request as in progress, shows a loading message and asks the API client to resolve a content key
 * taken from a string resource, with this activity as the callback. A payload is then dialled once
 * the call permission is granted, or used as the email recipient; a failed request shows an error
 * dialog. requestInProgress ties these steps together: it blocks new taps while set, and a payload
 * that arrives after it was cleared is dropped.
 */
package com.veldetro.myq.features.help;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.account.UserApi;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.EnvironmentConfig;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.logging.AppLog;

import java.util.Date;

public class SupportActivity extends NavigationActivity implements View.OnClickListener, UserApi.RegionContentCallback {

    private Button callTechSupportButton;
    private Button emailButton;
    private MessageHelper sessionTracker;

    /**
     * Either "phone" or "email"; set on tap and read when the payload arrives to choose between
     * dialling and emailing.
     */
    protected String supportType = "";
    /**
     * True from a tap until the payload, an error or onAccountChanged clears it.
     */
    protected boolean requestInProgress = false;

    /**
     * Make the phone call.
     *
     * @param number the number to call.
     */
    private void dialPhone(String number) {
        try {
            // The payload is appended after "tel:" as is; ACTION_DIAL opens the dialer with the
            // number filled in rather than placing the call, and any failure is only logged.
            String telephoneUri = "tel:" + number;
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telephoneUri));
            startActivity(intent);
        } catch (Exception e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    /**
     * Send email to customer support.
     *
     * @param email the email address.
     */
    private void sendEmail(String email) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // EXTRA_EMAIL takes an array of addresses, here holding a single one.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.craftsman_SupportEmailSubject));
        startActivity(i);
    }

    /**
     * Passed as the task of the loading message; clearing the flag and resetting the client means
     * a later payload for the abandoned request is ignored.
     */
    protected void onAccountChanged() {
        sessionTracker.dismissAll();
        requestInProgress = false;
        AppServices.getApiClient().reset();
    }

    @Override
    public void onContent(String errorMessage, String errorId) {
        sessionTracker.dismissAll();
        requestInProgress = false;
        if (errorMessage == null || errorMessage.length() == 0) {
            errorMessage = getString(R.string.NoNetworkError);
        }

        DialogHelper.getInstance().showError(this, errorMessage);
    }

    @Override
    public void onContentWithPayload(String accountId, String username, final String payload) {
        if (!requestInProgress)
            return;

        sessionTracker.dismissAll();
        requestInProgress = false;
        if (supportType.equals("phone")) {
            // Dialling waits for the CALL_PHONE result; if the permission is denied, nothing
            // happens and no message is shown.
            requestAppPermissions(new String[]{Manifest.permission.CALL_PHONE}, new PermissionCallback() {
                @Override
                public void onPermissionResult(int result) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        dialPhone(payload);
                    }
                }
            });
        } else if (supportType.equals("email")) {
            sendEmail(payload);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.non_move, R.anim.slide_out_bottom);
    }

    // Implement Android onClick interface
    @Override
    public void onClick(View v) {
        // While a request is pending every tap is ignored, so a double tap sends only one request.
        if (requestInProgress)
            return;

        if (v == callTechSupportButton) {
            supportType = "phone";
            requestInProgress = true;
            sessionTracker.showProgressWithTask(0, R.string.loading, new Runnable() {
                @Override
                public void run() {
                    onAccountChanged();
                }
            });
            // The content key is the text of the phone number resource, resolved against the
            // primary brand source.
            AppServices.getApiClient().requestContent(getString(R.string.ReadableSupportPhoneNumber), EnvironmentConfig.brandSouthgate, this);
        } else if (v == emailButton) {
            supportType = "email";
            requestInProgress = true;
            sessionTracker.showProgressWithTask(0, R.string.loading, new Runnable() {
                @Override
                public void run() {
                    onAccountChanged();
                }
            });
            // Follows the same flow as the call button, but the key is the text of the support
            // email resource.
            AppServices.getApiClient().requestContent(getString(R.string.SupportEmailAddress), EnvironmentConfig.brandSouthgate, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support);
        sessionTracker = new MessageHelper(this);

        callTechSupportButton = (Button) findViewById(R.id.call_tech_support);
        InstrumentationCallbacks.setOnClickListenerCalled(callTechSupportButton, this);

        emailButton = (Button) findViewById(R.id.email_liftmaster);
        // The email button's label is set in code.
        emailButton.setText(R.string.craftsman_Email);
        InstrumentationCallbacks.setOnClickListenerCalled(emailButton, this);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        setupActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.CraftsmanSupport);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Routing Up through onBackPressed gives it the same slide-out animation as back.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        final Date currentDate = new Date();
        // Stores the moment of pausing as milliseconds since the epoch.
        AppServices.getSettingsHelper().setLastPausedTime(currentDate.getTime());
    }
}
