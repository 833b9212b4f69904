/*
 * Keeps the app's user settings in memory and moves them to and from one SharedPreferences file.
 * load() reads every key with its default and marks the object loaded, and save() writes the
 * persisted fields in one editor batch, but only after load() has run. The password and passcode
 * pass through encrypt() on save and decrypt() on load, which use DES wrapped in Base64.
 * Multi-user onboarding progress is a comma-joined string of markers, added as whole days pass
 * since the splash time. Server features are one string tested by substring, and many later
 * methods are alternate names that forward to these.
 */
package com.veldetro.android.liftmaster.myq;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.text.TextUtils;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.logging.AppLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Callers must run load() first. Until then, save() only logs, and so does every method that calls
 * it: setDeviceView, setActiveAccountId, clear, clearPasscode and getAppUuid on first use.
 */
public class AppSettings {
    private boolean loginLaunch;
    private boolean loginAccount;
    private boolean loginDoor;
    private String username;
    private String password;
    private String passcode;
    private boolean passcodeEnabled;
    private boolean fingerprint;
    private long lastActive;
    private boolean rememberLogin;
    /**
     * Becomes true only in load(); while it is false, save() writes nothing.
     */
    private boolean loaded = false;
    private final Context context;
    private int userRegion;
    /**
     * Server feature list held as one string. save() never writes it and clear() nulls it, so
     * every feature test is false after a clear until setEnabledFeatures() runs again.
     */
    private String enabledFeatures;
    private String baseUrl = null;
    private boolean hasShownEula = false;
    private boolean firstCameraTap = false;
    private String appUuid;
    /**
     * Epoch milliseconds of the last multi-user splash. The default 0 makes daysSinceSplash()
     * count from the epoch, so every 7, 14, 21 and 35 day threshold already counts as passed.
     */
    private long splashLastDisplayTime = 0L;
    private boolean multiuser = false;
    private String productPromotion = "";
    private long featureOnboardingDisplayTime = 0L;
    private String deviceView;
    /**
     * Comma-joined onboarding markers that start as "none" and only grow, e.g.
     * "none,multiuser_main". The string is never null, which addOnboardingFeature relies on.
     */
    private String onboardingFeature = "none";
    private boolean devFeatureMode = false;
    private boolean showEnvironmentPicker = false;
    private String activeAccountId = "";
    private boolean onboardingReminder = false;
    private boolean enableV5 = false;
    private boolean setupOptimization = false;
    private boolean finalReleaseAssurelinkMigration = false;
    private boolean enableAssurelinkDeactivationNotice = false;
    private boolean enableSignUp = false;
    private String notificationSound = "";
    private boolean accountBanner = true;
    private long lastHelpRequest = 0L;
    private boolean testMode = false;
    private boolean demoMode = false;


    /**
     * Only keeps the Context; all settings stay at their declared defaults until load() runs.
     */
    public AppSettings(final Context context) {
        this.context = context;
    }

    /**
     * Builds the DES key from the UTF-8 bytes of a constant string, of which DESKeySpec uses the
     * first 8. encrypt() and decrypt() each call this, so both use the same key.
     */
    private javax.crypto.SecretKey getDesKey() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        final DESKeySpec dks = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes("UTF8"));
        final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        return skf.generateSecret(dks);
    }

    /**
     * Whole days since the splash time, truncated by long division: 20 days and 23 hours gives 20,
     * so the 21-day checks wait one more hour. A splash time in the future gives 0 or a negative
     * count, which passes no threshold.
     */
    private long daysSinceSplash() {
        return (System.currentTimeMillis() - splashLastDisplayTime) / (1000 * 60 * 60 * 24);
    }

    /**
     * Null or empty text comes back unchanged. Otherwise the text's default-charset bytes are
     * DES-encrypted and Base64-encoded with flags 0, the default that inserts line breaks in long
     * output. Any exception prints its stack trace, and the input is returned as given.
     */
    private String encrypt(final String data) {
        if (data != null && !data.equals("")) {
            try {
                final javax.crypto.Cipher desCipher = javax.crypto.Cipher.getInstance("DES");
                desCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, getDesKey());
                final byte[] encrypted_data = desCipher.doFinal(data.getBytes());
                return new String(android.util.Base64.encode(encrypted_data, 0));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Reverses encrypt(): it Base64-decodes, decrypts with the same key and rebuilds the text in
     * the default charset. Null or empty input returns the input as given, and so does any
     * failure, such as text that was never encrypted, so load() still receives the stored string.
     */
    private String decrypt(final String data) {
        if (data != null && !data.equals("")) {
            try {
                final javax.crypto.Cipher desCipher = javax.crypto.Cipher.getInstance("DES");
                desCipher.init(javax.crypto.Cipher.DECRYPT_MODE, getDesKey());
                final byte[] decoded = android.util.Base64.decode(data.getBytes(), 0);
                final byte[] decrypted_data = desCipher.doFinal(decoded);
                return new String(decrypted_data);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /* Features */
    public void addMultiuserPopupFlags() {
        // Records the popup markers the elapsed days have reached: at day 25 only the 21-day
        // marker, and from day 35 both. addOnboardingFeature adds no marker twice, so repeated
        // calls change nothing more.
        final long daysSinceSplash = daysSinceSplash();

        if (daysSinceSplash >= 21) {
            addOnboardingFeature("multiuser_popup_21_days");
        }

        if (daysSinceSplash >= 35) {
            addOnboardingFeature("multiuser_popup_35_days");
        }
    }

    public String getOnboardingFeature() {
        return onboardingFeature;
    }

    public void updateMultiuserPrompt() {
        // Without a pending reminder, the main prompt is recorded at once. With one, day 7 records
        // the reminder step, and day 14 records the main prompt and clears the reminder; e.g. day
        // 10 adds only multiuser_remind_7_days.
        if (!isOnboardingReminder()) {
            addOnboardingFeature("multiuser_main");
        } else {
            long daysSinceSplash = daysSinceSplash();

            if (daysSinceSplash >= 7) {
                addOnboardingFeature("multiuser_remind_7_days");
            }

            if (daysSinceSplash >= 14) {
                addOnboardingFeature("multiuser_main");

                setOnboardingReminder(false);
            }
        }
    }

    public boolean shouldRemindMultiuser() {
        boolean shouldRemind = false;

        // Nothing is due once multiuser_main is recorded. With no reminder pending the prompt is
        // due now, and this query also restarts the splash clock in memory; the next save()
        // persists it.
        if (!getOnboardingFeature().contains("multiuser_main")) {
            if (!isOnboardingReminder()) {
                shouldRemind = true;

                splashLastDisplayTime = System.currentTimeMillis();
            } else {
                long daysSinceSplash = daysSinceSplash();

                // With a reminder pending, the prompt is due from day 7 until the 7-day marker is
                // recorded, and again from day 14 whatever is recorded. For example, day 9 with
                // the 7-day marker present gives false.
                if ((!getOnboardingFeature().contains("multiuser_remind_7_days") && daysSinceSplash >= 7) || daysSinceSplash >= 14) {
                    shouldRemind = true;
                }
            }
        }

        return shouldRemind;
    }

    public boolean isEnableV5() {
        return enableV5;
    }

    public boolean isMultiuserAvailable() {
        // Non-North-American build environments never get multi-user; elsewhere both the stored
        // multiuser flag and the v5 flag must be on.
        final boolean isNonNAEnvironment = BuildEnvironment.defaultEnvironment.isNonNorthAmerican();

        if(isNonNAEnvironment) {
            return false;
        } else {
            return multiuser && enableV5;
        }
    }

    public boolean isDevFeatureMode() {
        return devFeatureMode;
    }

    public boolean isShowEnvironmentPicker() {
        return showEnvironmentPicker;
    }

    public String getActiveAccountId() {
        return activeAccountId;
    }

    public boolean isOnboardingReminder() {
        return onboardingReminder;
    }

    public boolean isSetupOptimization() {
        // Forced off in non-North-American build environments, whatever the stored flag says.
        final boolean isNonNAEnvironment = BuildEnvironment.defaultEnvironment.isNonNorthAmerican();

        if(isNonNAEnvironment) {
            return false;
        } else {
            return setupOptimization;
        }
    }

    public boolean isFinalReleaseAssurelinkMigration() {
        // Either the stored flag or a server feature of the same name turns this on; the
        // deactivation notice below follows the same rule.
        return finalReleaseAssurelinkMigration || hasFeature("final_release_assurelink_migration");
    }

    public boolean isEnableAssurelinkDeactivationNotice() {
        return enableAssurelinkDeactivationNotice || hasFeature("enable_assurelink_deactivation_notice");
    }

    public boolean isEnableSignUp() {
        return enableSignUp;
    }

    /**
     * Returns the stored sound URI string, or the system default notification sound's URI when
     * none is stored. The default is looked up on each call and never stored.
     */
    public String getNotificationSoundUri() {
        String uri;

        if(notificationSound == null || notificationSound.isEmpty()) {
            // Use the default notification sound.
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        } else {
            uri = notificationSound;
        }

        return uri;
    }

    /* Settings */

    public synchronized void save() {
        // Without this guard, a save before load() would replace every stored key with the fields'
        // initial values.
        if (loaded) {
            // Uses the same file and mode as load(); MODE_MULTI_PROCESS makes the platform reload
            // the file when another process has changed it.
            final SharedPreferences preferences = context.getSharedPreferences("LiftmasterMyQPrefs", Context.MODE_MULTI_PROCESS);
            final SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("loginLaunch", loginLaunch);
            editor.putBoolean("loginAccount", loginAccount);
            editor.putBoolean("loginDoor", loginDoor);
            editor.putBoolean("rememberLogin", rememberLogin);
            editor.putString("username", username);
            // Only the encrypt() form of the password and passcode is written. A null value goes
            // to putString as null, which removes the key, and load() then reads it back as null.
            editor.putString("password", encrypt(password));
            editor.putString("passcode", encrypt(passcode));
            editor.putBoolean("passcode_enabled", passcodeEnabled);
            editor.putLong("lastActive", lastActive);
            editor.putInt("userregion", userRegion);
            editor.putString("base_url", baseUrl);
            editor.putBoolean("hasShownEula", hasShownEula);
            editor.putBoolean("firstCameraTap", firstCameraTap);
            editor.putString("onBoarding_Feature", onboardingFeature);
            editor.putString("app_uuid", appUuid);
            editor.putBoolean("fingerprint", fingerprint);
            editor.putLong("splash_last_display_time", splashLastDisplayTime);
            editor.putBoolean("multiuser", multiuser);
            editor.putBoolean("enable_v5", enableV5);
            editor.putBoolean("dev_feature_mode", devFeatureMode);
            editor.putString("product_promotion", productPromotion);
            editor.putLong("feature_onboarding_display_time", featureOnboardingDisplayTime);
            editor.putString("device_view", deviceView);
            editor.putBoolean("show_environment_picker", showEnvironmentPicker);
            editor.putString("active_account_id", activeAccountId);
            editor.putBoolean("onboarding_reminder", onboardingReminder);
            editor.putBoolean("setup_optimization", setupOptimization);
            editor.putString("notification_sound", notificationSound);
            editor.putBoolean("final_release_assurelink_migration", finalReleaseAssurelinkMigration);
            editor.putBoolean("enable_assurelink_deactivation_notice", enableAssurelinkDeactivationNotice);
            editor.putBoolean("enable_sign_up", enableSignUp);
            editor.putBoolean("account_banner", accountBanner);
            editor.putLong("last_help_request", lastHelpRequest);
            editor.putBoolean("test_mode", testMode);
            editor.putBoolean("demo_mode", demoMode);

            // apply() updates the in-memory preferences at once and writes the file in the
            // background, without reporting whether the write succeeded.
            editor.apply();
        } else {
            AppLog.debug(this, "YOU'RE TRYING TO SAVE BEFORE LOAD. THIS WOULD WIPE ANY EXISTING PREFERENCES.");
        }
    }

    public synchronized void setUserRegion(final int userRegion) {
        this.userRegion = userRegion;
    }

    public synchronized void setLoginFlag(final int flag, final boolean enable) {
        // Flag 0 is launch, 1 is account and 2 is door, the same order as getLoginFlags(); any
        // other number changes nothing.
        switch (flag) {
            case 0: {
                loginLaunch = enable;
                break;
            }

            case 1: {
                loginAccount = enable;
                break;
            }
            case 2: {
                loginDoor = enable;
                break;
            }
        }

    }

    public synchronized void setLastActive(final long lastActive) {
        this.lastActive = lastActive;
    }

    public synchronized void setUsername(final String username) {
        this.username = username;
    }

    public synchronized void setRememberLogin(final boolean rememberLogin) {
        this.rememberLogin = rememberLogin;
    }

    public synchronized void load() {
        // Absent keys take defaults, and some differ from the field initialisers: launch login and
        // the first-camera-tap flag default to true, the region to 1 and the device view to
        // "gallery".
        final SharedPreferences preferences = context.getSharedPreferences("LiftmasterMyQPrefs", Context.MODE_MULTI_PROCESS);
        username = preferences.getString("username", null);
        // decrypt() passes a missing (null) value through as null and hands back unreadable text
        // unchanged.
        password = decrypt(preferences.getString("password", null));
        passcode = decrypt(preferences.getString("passcode", null));
        passcodeEnabled = preferences.getBoolean("passcode_enabled", false);
        loginAccount = preferences.getBoolean("loginAccount", false);
        loginLaunch = preferences.getBoolean("loginLaunch", true);
        loginDoor = preferences.getBoolean("loginDoor", false);
        rememberLogin = preferences.getBoolean("rememberLogin", false);
        lastActive = preferences.getLong("lastActive", 0L);
        userRegion = preferences.getInt("userregion", 1);
        baseUrl = preferences.getString("base_url", null);
        hasShownEula = preferences.getBoolean("hasShownEula", false);
        firstCameraTap = preferences.getBoolean("firstCameraTap", true);
        appUuid = preferences.getString("app_uuid", "");
        fingerprint = preferences.getBoolean("fingerprint", false);
        splashLastDisplayTime = preferences.getLong("splash_last_display_time", 0);
        multiuser = preferences.getBoolean("multiuser", false);
        enableV5 = preferences.getBoolean("enable_v5", false);
        productPromotion = preferences.getString("product_promotion", "");
        featureOnboardingDisplayTime = preferences.getLong("feature_onboarding_display_time", 0L);
        onboardingFeature = preferences.getString("onBoarding_Feature", "none");
        devFeatureMode = preferences.getBoolean("dev_feature_mode", false);
        activeAccountId = preferences.getString("active_account_id", "");
        deviceView = preferences.getString("device_view", "gallery");
        showEnvironmentPicker = preferences.getBoolean("show_environment_picker", false);
        onboardingReminder = preferences.getBoolean("onboarding_reminder", false);
        setupOptimization = preferences.getBoolean("setup_optimization", false);
        notificationSound = preferences.getString("notification_sound", "");
        finalReleaseAssurelinkMigration = preferences.getBoolean("final_release_assurelink_migration", false);
        enableAssurelinkDeactivationNotice = preferences.getBoolean("enable_assurelink_deactivation_notice", false);
        enableSignUp = preferences.getBoolean("enable_sign_up", false);
        accountBanner = preferences.getBoolean("account_banner", true);
        lastHelpRequest = preferences.getLong("last_help_request", 0L);
        testMode = preferences.getBoolean("test_mode", false);
        demoMode = preferences.getBoolean("demo_mode", false);

        // Set only after every field is read, which lets save() write from now on.
        loaded = true;
    }

    public void setFeatureOnboardingDisplayTime(final long featureOnboardingDisplayTime) {
        this.featureOnboardingDisplayTime = featureOnboardingDisplayTime;
    }

    public synchronized void setPassword(final String password) {
        this.password = password;
    }

    public synchronized void setPasscodeEnabled(final boolean passcodeEnabled) {
        this.passcodeEnabled = passcodeEnabled;
    }

    public synchronized void setPasscode(final String passcode) {
        this.passcode = passcode;
    }

    public synchronized void setFingerprint(final boolean flag) {
        this.fingerprint = flag;
    }

    public synchronized boolean isLoginLaunch() {
        return loginLaunch;
    }

    public synchronized void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setFirstCameraTap(final boolean firstCameraTap) {
        this.firstCameraTap = firstCameraTap;
    }

    public synchronized boolean isLoginAccount() {
        return loginAccount;
    }

    public void setDeviceView(String deviceView) {
        this.deviceView = deviceView;
        // Saved at once, like setActiveAccountId; most other setters wait for the caller's save().
        save();
    }

    public void setEnableV5(boolean enableV5) {
        this.enableV5 = enableV5;
    }

    public synchronized boolean isLoginDoor() {
        return loginDoor;
    }

    public synchronized String getUsername() {
        return username;
    }

    public void setEnabledFeatures(final String enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public void setMultiuser(final boolean multiuser) {
        this.multiuser = multiuser;
    }

    public synchronized String getPassword() {
        return password;
    }

    public void setDevFeatureMode(final boolean devFeatureMode) {
        this.devFeatureMode = devFeatureMode;
    }

    /**
     * Check the enabled features to see if we have the specified feature.
     */
    public boolean hasFeature(final String featureToCheck) {

        // A plain substring test over the whole string, so any name contained in a longer entry
        // matches too: "scribe" is true for a list holding "scribe_extra".
        if(enabledFeatures != null) {
            return enabledFeatures.contains(featureToCheck);
        } else {
            return false;
        }
    }

    public synchronized String getPasscode() {
        return passcode;
    }

    public void addOnboardingFeature(final String feature) {
        // Appends "," plus the marker unless the string already contains it, so "none" becomes
        // "none,multiuser_main". The contains test is a substring match, like hasFeature().
        if (!onboardingFeature.contains(feature)) {
            onboardingFeature += ("," + feature);
        }
    }

    public void setShowEnvironmentPicker(final boolean showEnvironmentPicker) {
        this.showEnvironmentPicker = showEnvironmentPicker;
    }

    public synchronized int getUserRegion() {
        return userRegion;
    }

    public void setActiveAccountId(final String activeAccountId) {
        this.activeAccountId = activeAccountId;

        // Persisted at once, but the write only happens if load() has already run.
        save();
    }

    public void setOnboardingReminder(final boolean onboardingReminder) {
        this.onboardingReminder = onboardingReminder;
    }

    public void setNotificationSound(final String notificationSound) {
        this.notificationSound = notificationSound;
    }

    public void setSetupOptimization(final boolean setupOptimization) {
        this.setupOptimization = setupOptimization;
    }

    public synchronized boolean isRememberLogin() {
        return rememberLogin;
    }

    public synchronized long getLastActive() {
        return lastActive;
    }

    public void setFinalReleaseAssurelinkMigration(final boolean finalReleaseAssurelinkMigration) {
        this.finalReleaseAssurelinkMigration = finalReleaseAssurelinkMigration;
    }

    public synchronized void clear() {
        // Returns the login flags to launch-only and drops credentials, features and the device
        // view choice before saving. The region, app UUID, base URL and onboarding markers
        // survive.
        setLoginFlag(0, true);
        setLoginFlag(1, false);
        setLoginFlag(2, false);
        username = null;
        password = null;
        passcode = null;
        enabledFeatures = null;
        fingerprint = false;
        passcodeEnabled = false;
        deviceView = "gallery";
        multiuser = false;
        // v5 is reset to the stored setup-optimization value, not to false.
        enableV5 = setupOptimization;
        save();
    }

    public void setEnableAssurelinkDeactivationNotice(final boolean enableAssurelinkDeactivationNotice) {
        this.enableAssurelinkDeactivationNotice = enableAssurelinkDeactivationNotice;
    }

    public void setEnableSignUp(final boolean enableSignUp) {
        this.enableSignUp = enableSignUp;
    }

    public synchronized boolean hasPasscode() {
        // A passcode counts only while a username and password are also held in memory.
        return username != null && password != null && passcode!= null && passcodeEnabled;
    }

    public synchronized boolean hasFingerprint() {
        return username != null && password != null && fingerprint;
    }

    public synchronized String getSecurityLabel() {
        String label;

        // A passcode outranks fingerprint when both are set. With all three login flags off, the
        // label is the Off string whatever credentials are stored.
        if(isAnyLoginEnabled()) {
            if(hasPasscode()) {
                label = context.getString(R.string.PasscodeTitle);
            } else if(hasFingerprint()) {
                label = context.getString(R.string.Fingerprint);
            } else {
                label = context.getString(R.string.Email_Password);
            }
        } else {
            label = context.getString(R.string.Off);
        }

        return label;
    }

    public synchronized boolean isAnyLoginEnabled() {
        return loginAccount || loginDoor || loginLaunch;
    }

    public synchronized void clearPasscode() {
        passcode = null;
        passcodeEnabled = false;

        save();
    }

    public synchronized boolean[] getLoginFlags() {
        // A new array on each call, indexed by the flag numbers setLoginFlag() takes.
        return new boolean[]{loginLaunch, loginAccount, loginDoor};
    }

    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    public boolean isFirstCameraTap() {
        return firstCameraTap;
    }

    public boolean isListView() {
        // deviceView starts null, so this and isGridView() need load() or clear() to have run
        // first; with the default "gallery", both return false.
        return deviceView.contentEquals("list_view");
    }

    public boolean isGridView() {
        return deviceView.contentEquals("grid_view");
    }

    public boolean hasScribeFeature() {
        boolean hasFeature = false;

        if(enabledFeatures != null) {
            // Same substring test as hasFeature("scribe").
            hasFeature = enabledFeatures.contains("scribe");
        }

        return hasFeature;
    }

    public boolean isEnvironmentManagerEnabled() {
        return hasFeature("environment_manager");
    }

    public String getAppUuid() {
        // A UUID is made on first request and saved at once, so later calls reuse it. If load()
        // has not run yet, that save only logs, and a later load() replaces the value with
        // whatever is stored.
        if (TextUtils.isEmpty(appUuid)) {
            appUuid = UUID.randomUUID().toString();

            save();
        }
        
        return appUuid;
    }

    public boolean shouldShowMultiuserPopup() {
        long daysSinceSplash = daysSinceSplash();

        // && binds tighter than ||, so this is true when the 21-day marker is missing from day 21
        // on, or the 35-day marker is missing from day 35 on. For example, day 40 with only the
        // 21-day marker recorded gives true.
        return !onboardingFeature.contains("multiuser_popup_21_days") && daysSinceSplash >= 21 || !onboardingFeature.contains("multiuser_popup_35_days") && daysSinceSplash >= 35;
    }

    /* Names the callers use for the settings above */

    public void saveSettings() {
        // saveSettings and applySettings both forward to the same save(), with its load-first
        // rule.
        save();
    }

    public void applySettings() {
        save();
    }

    public void loadSettings() {
        load();
    }

    public void clearSession() {
        clear();
    }

    public synchronized boolean hasSession() {
        // Only tests that both credentials are held in memory.
        return username != null && password != null;
    }

    public String getDeviceUuid() {
        return getAppUuid();
    }

    public synchronized String getEmail() {
        return getUsername();
    }

    public synchronized String getUserEmail() {
        return getUsername();
    }

    public synchronized String getUserName() {
        return getUsername();
    }

    public synchronized String getSavedUsername() {
        return getUsername();
    }

    public synchronized int getRegionId() {
        return getUserRegion();
    }

    public String getOnboardingSeen() {
        return getOnboardingFeature();
    }

    public void markOnboardingSeen(final String feature) {
        addOnboardingFeature(feature);
    }

    public void markMultiuserOnboardingShown() {
        // Runs the day-based rules of updateMultiuserPrompt(), which record nothing while a
        // reminder is pending and fewer than 7 days have passed since the splash.
        updateMultiuserPrompt();
    }

    public boolean isMultiuserReady() {
        // Forwards to shouldRemindMultiuser(), so this query can also restart the splash clock.
        return shouldRemindMultiuser();
    }

    public boolean isMultiuserEnabled() {
        return isMultiuserAvailable();
    }

    public boolean isMultiUserEnabled() {
        return isMultiuserAvailable();
    }

    /** The full drawer (with users and partners) belongs to multi-user accounts. */
    public boolean isFullMenuEnabled() {
        return isMultiuserAvailable();
    }

    /** The user's answer to the multi-user prompt, recorded so the prompt stops or waits for its reminder. */
    public void setRemindMultiuserOnboarding(final boolean remind) {
        setOnboardingReminder(remind);
        // Must follow setOnboardingReminder(): with false the main prompt is recorded at once, and
        // with true nothing is recorded until 7 days after the splash.
        updateMultiuserPrompt();
    }

    public boolean getBoolean(final String feature) {
        return hasFeature(feature);
    }

    public boolean isEnabled(final String feature) {
        return hasFeature(feature);
    }

    public boolean isFeatureEnabled(final String feature) {
        return hasFeature(feature);
    }

    /* v5 API */

    public boolean isNewApi() {
        return isEnableV5();
    }

    public boolean usesNewApi() {
        return isEnableV5();
    }

    public boolean isExperimentalEnabled() {
        return isEnableV5();
    }

    public void setExperimentalEnabled(final boolean enabled) {
        setEnableV5(enabled);
    }

    /** The v5 API addresses devices by their connect-server id, v4 by the MyQDeviceId. */
    public boolean isConnectServerMode() {
        return isEnableV5();
    }

    /** v5 learns devices through the device client (DeviceAddPollFragment). */
    public boolean useNewLearnFlow() {
        return isEnableV5();
    }

    /** v5 polls the account's devices (DevicePoller) after a command. */
    public boolean usesPlacesPolling() {
        return isEnableV5();
    }

    /** v5 responses carry their account id; answers for another account are dropped. */
    public boolean isSingleAccountMode() {
        return isEnableV5();
    }

    /* Login screen feature menu */

    public boolean isDeveloperModeEnabled() {
        return isDevFeatureMode();
    }

    public void setDebugFeaturesEnabled(final boolean enabled) {
        setDevFeatureMode(enabled);
    }

    public boolean isFeatureMenuShown() {
        return isShowEnvironmentPicker();
    }

    public void setFeatureMenuShown(final boolean shown) {
        setShowEnvironmentPicker(shown);
    }

    public boolean isPreviewEnabled() {
        // Reads the raw field, so unlike isSetupOptimization() it is not forced off outside North
        // America.
        return setupOptimization;
    }

    public void setPreviewEnabled(final boolean enabled) {
        setSetupOptimization(enabled);
    }

    public synchronized void setTestModeEnabled(final boolean enabled) {
        testMode = enabled;
    }

    public synchronized void setDemoModeEnabled(final boolean enabled) {
        demoMode = enabled;
    }

    /* Login and security */

    public synchronized boolean isPasscodeEnabled() {
        // Gives the full hasPasscode() test, not only the stored enabled flag.
        return hasPasscode();
    }

    /**
     * ManagePasscodeFragment calls this with false right after enabling a new passcode; as in
     * SecuritySettingsFragment, a passcode turned on turns the fingerprint login off.
     */
    public synchronized void setPasscodeRequired(final boolean required) {
        setFingerprint(required);
    }

    public synchronized void setFingerprintEnabled(final boolean enabled) {
        setFingerprint(enabled);
    }

    public synchronized void setSecurityOption(final int flag, final boolean enable) {
        setLoginFlag(flag, enable);
    }

    /** No session, or the account login is required. */
    public synchronized boolean isLoggedOut() {
        // TextUtils.isEmpty treats a null token as empty, so a missing session also counts as
        // logged out.
        return TextUtils.isEmpty(AppServices.getSessionInfo().getSessionToken()) || isLoginAccount();
    }

    public synchronized boolean isLoginRequired() {
        return isLoginAccount();
    }

    public synchronized boolean requiresControlLogin() {
        return isLoginDoor();
    }

    /** Remembered login means the user signs in again (SecuritySettingsFragment). */
    public synchronized boolean isGuestMode() {
        return isRememberLogin();
    }

    public synchronized void setGuestMode(final boolean guestMode) {
        setRememberLogin(guestMode);
    }

    public boolean isUsernameLocked() {
        return hasFeature("username_locked");
    }

    public boolean isSharedAccount() {
        return hasFeature("shared_account");
    }

    public synchronized boolean isTermsAccepted() {
        // Backed by the stored EULA flag.
        return hasShownEula;
    }

    public synchronized void setTermsAccepted(final boolean accepted) {
        hasShownEula = accepted;
    }

    public boolean isSignOutRequired() {
        return isFinalReleaseAssurelinkMigration();
    }

    public boolean isMigrationBannerEnabled() {
        return isFinalReleaseAssurelinkMigration();
    }

    /* Times */

    public synchronized void setLastPausedTime(final long time) {
        setLastActive(time);
    }

    public synchronized void setLastHelpRequest(final long time) {
        lastHelpRequest = time;
    }

    public void setSplashShownTime(final long time) {
        // Both splash setters write the feature onboarding time, not the multi-user splash time
        // that daysSinceSplash() reads; markSplashShown() sets that one.
        setFeatureOnboardingDisplayTime(time);
    }

    public void setSchedulingSplashShownTime(final long time) {
        setFeatureOnboardingDisplayTime(time);
    }

    public void markSplashShown() {
        // Restarts every multi-user day count from now; the value stays in memory until save().
        splashLastDisplayTime = System.currentTimeMillis();
    }

    /* Views */

    public boolean isGridViewSelected() {
        return isGridView();
    }

    public boolean isGridViewPreferred() {
        return isGridView();
    }

    public boolean isListViewSelected() {
        return isListView();
    }

    public boolean shouldConfirmLeaving() {
        // Backed by the first-camera-tap flag, which load() defaults to true.
        return isFirstCameraTap();
    }

    public void setConfirmLeaving(final boolean confirm) {
        setFirstCameraTap(confirm);
    }

    public synchronized boolean isAccountBannerEnabled() {
        return accountBanner;
    }

    public synchronized void hideAccountBanner() {
        // Kept in memory until save(), like the other setters.
        accountBanner = false;
    }

    /* Server feature switches */

    public boolean isElapsedTimeShown() {
        // Each switch in this group is a substring test through hasFeature(), so all are false
        // while the feature list is null, as after clear().
        return hasFeature("elapsed_time");
    }

    public boolean useCompactText() {
        return hasFeature("compact_text");
    }

    public boolean isTouchDisabled() {
        return hasFeature("touch_disabled");
    }

    public boolean isGalleryLongPressEnabled() {
        return hasFeature("gallery_long_press");
    }

    public boolean isNewAccountEditEnabled() {
        return hasFeature("new_account_edit");
    }

    public boolean isCmsEnabled() {
        return useCmsContent();
    }

    public boolean useCmsContent() {
        return hasFeature("cms_content");
    }

    public boolean shouldLearnSensor() {
        return hasFeature("learn_sensor");
    }

    /** Camera notifications go through myQ alert rules rather than the partner's settings. */
    public boolean usesAlertRules() {
        return hasMyqCameraRules();
    }

    public boolean hasMyqCameraRules() {
        return hasFeature("myq_camera_rules");
    }

    public boolean isRuleCreationEnabled() {
        return hasFeature("rule_creation");
    }

    public boolean isPostSaveCallSkipped() {
        return hasFeature("skip_post_save_call");
    }

    public boolean isRuleLoadingSkipped() {
        return shouldSkipRuleRefresh();
    }

    public boolean shouldSkipRuleRefresh() {
        return hasFeature("skip_rule_refresh");
    }

    public boolean isPartnerLinkingEnabled() {
        return hasFeature("partner_linking");
    }

    public boolean isPartnerManagementEnabled() {
        return hasFeature("partner_management");
    }
}
