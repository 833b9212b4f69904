/*
 * Edits the security settings: three login-flag switches (launching the app, account access and
 * door access), a passcode switch and a fingerprint switch, under a header naming the active login
 * method. Login flags live only in the switches until saveSettings runs, on Done and again in
 * onDestroy. Passcode and fingerprint toggles write and save at once, then call refreshLoginHeader
 * to resync the switches and header. Turning on either passcode or fingerprint turns the other
 * off. Before saving, changes are reported to AnalyticsTracker by comparing the switches with the
 * stored flags and with initial values.
 */
package com.veldetro.myq.features.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.fragment.BaseHeaderFragment;

public class SecuritySettingsFragment extends BaseHeaderFragment
{
    private NavigationActivity activity;
    private AppSettings settings;

    private TextView titleText;
    /**
     * Bound in onCreateView. onDestroy also uses autoLoginSwitch as the sign that the view was
     * built.
     */
    private CompoundButton autoLoginSwitch, accountSwitch, gdoSwitch, passcodeSwitch, fingerprintSwitch;
    private TextView fingerprintDetails;
    /**
     * Passcode and fingerprint states when the view was created, used as the baseline for
     * analytics. They are updated after each logging pass, so saving twice (on Done, then
     * onDestroy) does not report the same change twice.
     */
    private boolean initialPasscode, initialFingerprint;

    /**
     * Logging must come before the writes, because logSecurityChanges compares the switches with
     * the stored flags. Writing first would make those comparisons always equal.
     */
    private void saveSettings()
    {
        // Track the access setting changes
        logSecurityChanges();

        // Save settings
        AppServices.getSettingsHelper().setLoginFlag(0, autoLoginSwitch.isChecked());
        // Flag indices are 0 for auto-login, 1 for account and 2 for door access, the same indices
        // read in onCreateView and logSecurityChanges.
        AppServices.getSettingsHelper().setLoginFlag(1, accountSwitch.isChecked());
        AppServices.getSettingsHelper().setLoginFlag(2, gdoSwitch.isChecked());
        // Remember-login is stored as the inverse of the auto-login switch; for example, switch on
        // gives rememberLogin false.
        AppServices.getSettingsHelper().setRememberLogin(!autoLoginSwitch.isChecked());
        // The fingerprint value is rewritten from the switch, which refreshLoginHeader keeps in
        // line with the stored value.
        AppServices.getSettingsHelper().setFingerprint(fingerprintSwitch.isChecked());
        AppServices.getSettingsHelper().save();
    }

    /*
    * Log settings changes for auto login, account view, gdo access,
    * passcode and fingerprint
    */
    private void logSecurityChanges(){

        // Expects at least three entries, for indices 0 to 2.
        boolean[] currentLoginFlags = AppServices.getSettingsHelper().getLoginFlags();

        // The event name follows the new state: a switch now on sends the enabled event.
        if(autoLoginSwitch.isChecked() != currentLoginFlags[0]){
            // track toggle change
            AnalyticsTracker.getInstance().trackEvent(
                    autoLoginSwitch.isChecked()?"security_auto_login_enabled":"security_auto_login_disabled",
                    null);
        }

        if(accountSwitch.isChecked() != currentLoginFlags[1]) {
            // track toggle change
            AnalyticsTracker.getInstance().trackEvent(
                    accountSwitch.isChecked() ? "security_account_view_access_enabled" : "security_account_view_access_disabled",
                    null);
        }


        if(gdoSwitch.isChecked() != currentLoginFlags[2]) {
            // track toggle change
            AnalyticsTracker.getInstance().trackEvent(
                    gdoSwitch.isChecked() ? "security_opening_doors_credentials_enabled" : "security_opening_doors_credentials_disabled",
                    null);
        }

        // Passcode and fingerprint are compared with the initial values, not stored settings,
        // because their toggles have already saved, so stored values would always equal the
        // switches.
        if(passcodeSwitch.isChecked() != initialPasscode) {
            // track toggle change
            AnalyticsTracker.getInstance().trackEvent(
                    passcodeSwitch.isChecked() ? "security_passcode_login_enabled" : "security_passcode_login_disabled",
                    null);
        }

        if(fingerprintSwitch.isChecked() != initialFingerprint) {
            // track toggle change
            AnalyticsTracker.getInstance().trackEvent(
                    fingerprintSwitch.isChecked() ? "security_account_view_fingerprint_enabled" : "security_account_view_fingerprint_disabled",
                    null);
        }

        // Moves the baseline forward so a later save reports only newer changes.
        initialPasscode = passcodeSwitch.isChecked();
        initialFingerprint = fingerprintSwitch.isChecked();
    }

    /**
     * Refresh the header title on resume
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Runs again after returning from the passcode setup activity, so the passcode switch
        // reflects whether a passcode now exists.
        refreshLoginHeader();
    }

    /**
     * Resyncs the fingerprint note, both switches and the header from settings. When fingerprint
     * is not available, the stored fingerprint flag is forced off here without saving; the next
     * save persists it.
     */
    private void refreshLoginHeader()
    {
        // Set up fingerprint area
        if (AppServices.getFeatureStore().isFingerprintAvailable())
        {
            fingerprintDetails.setVisibility(View.GONE);
        }
        else
        {
            AppServices.getSettingsHelper().setFingerprint(false);
            fingerprintDetails.setText(R.string.fingerprint_not_enrolled);
            fingerprintDetails.setVisibility(View.VISIBLE);
        }

        // Changing a switch here runs its listener, which saves and calls this method again. The
        // nested call finds the switch already matching, so it stops.
        fingerprintSwitch.setChecked(AppServices.getSettingsHelper().hasFingerprint());

        // Update passcode state
        passcodeSwitch.setChecked(settings.hasPasscode());

        // Update top title
        if (settings.hasPasscode())
        {
            // Passcode takes priority, then fingerprint, then email. For example, with both
            // passcode and fingerprint set, the header names the passcode method.
            titleText.setText(activity.getString(R.string.LoginHeader, activity.getString(R.string.PasscodeLoginMethod)));
        }
        else if (settings.hasFingerprint())
        {
            titleText.setText(activity.getString(R.string.LoginHeader, activity.getString(R.string.Fingerprint)));
        }
        else
        {
            titleText.setText(activity.getString(R.string.LoginHeader, activity.getString(R.string.EmailLoginMethod)));
        }
    }

    /**
     * Opens the account activity on its passcode screen. No result comes back; onResume re-reads
     * the settings instead.
     */
    private void openPasscodeSetup()
    {
        // Open the passcode manager
        Intent intent = new Intent(activity, UserAccountActivity.class);
        intent.putExtra("requested_fragment", "manage_passcode");
        startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setContentLayout(R.layout.security_settings);
        updateButtons(false, true);

        activity = (NavigationActivity) getActivity();
        activity.setTitle(R.string.Security);

        settings = AppServices.getSettingsHelper();

        // Header text
        titleText = (TextView) view.findViewById(R.id.security_title);

        // Launching login
        View launchingLogin = view.findViewById(R.id.security_launching_login);
        // This local shadows the titleText field, so the field keeps the header view while the
        // local is reused for each row's title.
        TextView titleText = (TextView) launchingLogin.findViewById(R.id.item_title);
        titleText.setText(activity.getString(R.string.AppLogin));
        TextView details = (TextView) launchingLogin.findViewById(R.id.item_details);
        details.setText(activity.getString(R.string.LoginDisclaimer));
        details.setVisibility(View.VISIBLE);
        // Has no listener; its state is read only when saving.
        autoLoginSwitch = (CompoundButton) launchingLogin.findViewById(R.id.switch_button);

        // Account access
        View accountAccess = view.findViewById(R.id.security_account);
        titleText = (TextView) accountAccess.findViewById(R.id.item_title);
        titleText.setText(activity.getString(R.string.AcctLogin));
        accountSwitch = (CompoundButton) accountAccess.findViewById(R.id.switch_button);

        // GDO physical access
        View gdoAccess = view.findViewById(R.id.security_open_gdo);
        titleText = (TextView) gdoAccess.findViewById(R.id.item_title);
        titleText.setText(activity.getString(R.string.GDOLogin));
        gdoSwitch = (CompoundButton) gdoAccess.findViewById(R.id.switch_button);

        // Passcode handler
        View passcodeView = view.findViewById(R.id.security_passcode);
        // Tapping the row opens setup only when a passcode exists, to change it. Creating one goes
        // through the switch.
        InstrumentationCallbacks.setOnClickListenerCalled(passcodeView, new View.OnClickListener()
        {
            // Make passcode title clickable to let user change it
            @Override
            public void onClick(View v)
            {
                if (settings.hasPasscode())
                {
                    // Open the passcode manager
                    openPasscodeSetup();
                }
            }
        });

        titleText = (TextView) passcodeView.findViewById(R.id.item_title);
        titleText.setText(activity.getString(R.string.PasscodeTitle));
        passcodeSwitch = (CompoundButton) passcodeView.findViewById(R.id.switch_button);
        passcodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // When no passcode is stored, turning on opens setup without enabling anything.
                // The refreshLoginHeader call below then resets the switch from
                // settings.hasPasscode().
                if (isChecked)
                {
                    // See if they have already created a passcode
                    if (settings.getPasscode() == null)
                    {
                        // No passcode set, open the passcode manager to create one
                        openPasscodeSetup();
                    }
                    else
                    {
                        // Passcode already setup, enable it
                        settings.setPasscodeEnabled(true);
                        // Turning on the passcode turns fingerprint off.
                        settings.setFingerprint(false);
                    }
                }
                else
                {
                    AppServices.getSettingsHelper().setPasscodeEnabled(false);
                }

                // Saved in every branch, then the switches and header are resynced.
                AppServices.getSettingsHelper().save();
                refreshLoginHeader();
            }
        });

        // Fingerprint
        View fingerprintView = view.findViewById(R.id.security_fingerprint);
        titleText = (TextView) fingerprintView.findViewById(R.id.item_title);
        titleText.setText(activity.getString(R.string.Fingerprint));

        fingerprintDetails = (TextView) fingerprintView.findViewById(R.id.item_details);

        // Remove fingerprint if not supported by device
        if (!AppServices.getFeatureStore().isHardwareAvailable())
        {
            // Without the hardware, the row is hidden and fingerprint is stored off.
            fingerprintView.setVisibility(View.GONE);

            AppServices.getSettingsHelper().setFingerprint(false);
        }

        fingerprintSwitch = (CompoundButton) fingerprintView.findViewById(R.id.switch_button);
        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppSettings settings;

                if (isChecked)
                {
                    // See if the user has actually enrolled in the feature before enabling it in our app
                    if (AppServices.getFeatureStore().isFingerprintAvailable())
                    {
                        // Turning on fingerprint turns the passcode off, the mirror of the
                        // passcode switch.
                        SecuritySettingsFragment.this.settings.setPasscodeEnabled(false);
                        settings = SecuritySettingsFragment.this.settings;
                        settings.setFingerprint(isChecked);
                    }
                    else
                    {
                        settings = AppServices.getSettingsHelper();
                        // Not enrolled: fingerprint is stored off and the switch is flipped back,
                        // which re-enters this listener with false, storing off and saving. An
                        // alert then asks the user to enroll.
                        settings.setFingerprint(false);

                        // Undo toggle
                        fingerprintSwitch.setChecked(!isChecked);

                        activity.getHelper().showAlert(R.string.fingerprint_enrolled_title, R.string.enroll_fingerprint, R.string.OK, null, new Object[0]);
                    }
                }
                else
                {
                    settings = AppServices.getSettingsHelper();
                    settings.setFingerprint(isChecked);
                }

                AppServices.getSettingsHelper().save();
                refreshLoginHeader();
            }
        });

        // Set initial values
        initialPasscode = settings.hasPasscode();
        // Baselines are taken after the listeners are attached but before onResume resyncs the
        // switches.
        initialFingerprint = settings.hasFingerprint();
        // No listener is on these three switches, so setting them here writes nothing.
        boolean[] bools = AppServices.getSettingsHelper().getLoginFlags();
        autoLoginSwitch.setChecked(bools[0]);
        accountSwitch.setChecked(bools[1]);
        gdoSwitch.setChecked(bools[2]);

        // Set up the right button as the Done/Save button for this view
        rightButton.setText(R.string.Done);
        // Saves, then goes back; onDestroy saves once more. That second save finds nothing new to
        // report, because the stored flags and baselines already match.
        InstrumentationCallbacks.setOnClickListenerCalled(rightButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Save settings
                saveSettings();

                // Navigate to the previous fragment
                getActivity().onBackPressed();
            }
        });

        // Security view loaded event tracker
        AnalyticsTracker.getInstance().trackEvent("security_view_load", null);

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Skips the save when the view was never created. Saving here also keeps changes when the
        // user leaves without pressing Done.
        if (autoLoginSwitch != null)
        {
            saveSettings();
        }

        super.onDestroy();
    }
}
