/*
 * Validates a user's credentials with the server while holding the API client's token lock, and
 * releases the lock when the response arrives. login checks for empty input, records the
 * credentials and calls validateUser. onValidateUser then saves the credentials, session and
 * feature-derived settings on success before notifying the listener. loginWithCallback is a
 * separate path through validateMyQUser that only unlocks and forwards the response to its
 * callback, and each path keeps its own credential and callback fields.
 */
package com.veldetro.myq.device;

import android.text.TextUtils;

import com.veldetro.account.UserApi;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.logging.AppLog;
import com.crashlytics.android.Crashlytics;

import java.util.Date;

public class LoginManager
    implements UserApi.ValidateResponseCallback, UserApi.ValidateUserCallback {

    /**
     * Credentials for the loginWithCallback path; loginUser and loginPassword below belong to the
     * login path.
     */
    private String userName;
    private String password;
    private String loginUser;
    private String loginPassword;

    private LoginListener listener;
    private LoginCallback callback;

    public interface LoginCallback {
        void onCallback(ApiResponse response, String username, String password);
    }

    public interface LoginListener {
        void onLogin(ApiResponse response, String username, String password);
    }

    public void loginWithStoredCredentials(LoginListener listener) {
        AppSettings settings = AppServices.getSettingsHelper();
        login(settings.getUsername(), settings.getPassword(), listener);
    }

    @Override
    public void onValidateUser(ApiResponse response) {
        AppLog.debug(this, "Releasing the security token lock for login.");
        // Unlocked before anything else, so the lock taken in login is released on both success
        // and failure.
        AppServices.getApiClient().getTokenLock().unlock();

        AppSettings settings = AppServices.getSettingsHelper();
        if (response.isSuccess()) {
            Crashlytics.setUserIdentifier(loginUser);
            settings.setUsername(loginUser);
            settings.setPassword(loginPassword);
            AppServices.getApiClient().setSession(response.getSession());
            settings.setUserRegion(MyqUtils.getRegionCode());
            settings.setLastActive(new Date().getTime());
            settings.setEnabledFeatures(response.getFeatures());
            // Captured after the feature list is stored but before the flags are applied, to
            // detect a V5 change. For example, if V5 was false and the features now include
            // "enable_v5", the flag becomes true and the session is refreshed.
            boolean old = settings.isEnableV5();
            if (AppServices.getSettingsHelper().hasFeature("enable_mu")) {
                settings.setMultiuser(true);
            }
            if (AppServices.getSettingsHelper().hasFeature("enable_v5")) {
                settings.setEnableV5(true);
            }
            if (AppServices.getSettingsHelper().hasFeature("final_release_assurelink_migration")) {
                settings.setFinalReleaseAssurelinkMigration(true);
            }
            if (AppServices.getSettingsHelper().hasFeature("enable_assurelink_deactivation_notice")) {
                settings.setEnableAssurelinkDeactivationNotice(true);
            }
            // The feature checks above only switch settings on; in dev builds, a missing
            // "enable_mu" or "enable_v5" feature also switches that setting off.
            if ((BuildEnvironment.DeviceInfo.isDevBuild())){
                if (!AppServices.getSettingsHelper().hasFeature("enable_mu"))
                    settings.setMultiuser(false);
                if (!AppServices.getSettingsHelper().hasFeature("enable_v5"))
                    settings.setEnableV5(false);
            }

            if (old != settings.isEnableV5()) {
                AppServices.getApiClient().refreshSession();
            }
            settings.save();
        }
        if (listener != null) {
            listener.onLogin(response, loginUser, loginPassword);
        }
    }

    public void login(String username, String password, LoginListener listener) {
        // Empty input shows the login error and returns before the lock is taken, so the listener
        // is not called.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            AppServices.getApplication().showLoginError();
            return;
        }
        AppLog.debug(this, "Setting the security token lock for login.");
        AppServices.getApiClient().getTokenLock().lock();

        this.listener = listener;
        loginUser = username;
        loginPassword = password;

        AppServices.getApiClient().validateUser(username, password, this);
    }

    public void loginWithCallback(String username, String password, LoginCallback callback) {
        AppLog.debug(this, "Setting the security token lock for login.");
        AppServices.getApiClient().getTokenLock().lock();

        this.callback = callback;
        userName = username;
        this.password = password;

        AppServices.getApiClient().validateMyQUser(username, password, this);
    }

    @Override
    public void onValidateResponse(ApiResponse response) {
        AppServices.getApiClient().getTokenLock().unlock();
        if (callback != null) {
            callback.onCallback(response, userName, password);
        }
    }
}
