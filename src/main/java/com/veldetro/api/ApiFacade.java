package com.veldetro.api;

import android.text.TextUtils;

import com.veldetro.account.AccountEventHistoryApi;
import com.veldetro.account.AccountService;
import com.veldetro.account.CameraPartnerClient;
import com.veldetro.account.DeviceClient;
import com.veldetro.account.DeviceService;
import com.veldetro.account.EventHistoryApi;
import com.veldetro.account.LearnApiV4;
import com.veldetro.account.LearnApiV5;
import com.veldetro.account.MyqAccountApi;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.account.SceneAlertClient;
import com.veldetro.account.UserApi;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Automation;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * The app's one API object (AppServices.getApiClient()). Each call goes to the v4 client or, when
 * the account uses the v5 API (AppSettings.isEnableV5, set at login from the server's feature
 * header), to its v5 subclass. It also holds the security token (kept in SessionInfo) and the lock
 * taken while a login is in flight.
 */
public class ApiFacade extends UserApi {

    private final ReentrantLock tokenLock = new ReentrantLock();

    private final UserApi userApiV4 = new UserApi();
    private final MyqAccountApi userApiV5 = new MyqAccountApi();
    private final RuleSceneClient ruleClientV4 = new RuleSceneClient();
    private final SceneAlertClient ruleClientV5 = new SceneAlertClient();
    private final DeviceService deviceServiceV4 = new DeviceService();
    private final DeviceClient deviceServiceV5 = new DeviceClient();
    private final LearnApiV4 learnApiV4 = new LearnApiV4();
    private final LearnApiV5 learnApiV5 = new LearnApiV5();
    private final EventHistoryApi eventHistoryApiV4 = new EventHistoryApi();
    private final AccountEventHistoryApi eventHistoryApiV5 = new AccountEventHistoryApi();
    private final CameraPartnerClient partnerClient = new CameraPartnerClient();
    private final AccountService accountService = new AccountService();

    // the clients of the API generation in use; chosen by refreshSession
    private boolean useV5;
    private UserApi userApi;
    private RuleSceneClient ruleClient;
    private DeviceService deviceService;
    private LearnApiV4 learnApi;
    private EventHistoryApi eventHistoryApi;

    public ApiFacade() {
        refreshSession();
    }

    /* Session and security token */

    /**
     * Picks the clients of the API generation the settings name (v4, or v5 when enabled).
     */
    public void refreshSession() {
        useV5 = AppServices.getSettingsHelper().isEnableV5();
        userApi = useV5 ? userApiV5 : userApiV4;
        ruleClient = useV5 ? ruleClientV5 : ruleClientV4;
        deviceService = useV5 ? deviceServiceV5 : deviceServiceV4;
        learnApi = useV5 ? learnApiV5 : learnApiV4;
        eventHistoryApi = useV5 ? eventHistoryApiV5 : eventHistoryApiV4;
    }

    /** Takes up changed settings (API generation) before the next request. */
    public void reset() {
        refreshSession();
    }

    /** Drops the security token, so the next login starts without one. */
    public void resetSession() {
        setSecurityToken("");
    }

    public String getSecurityToken() {
        return AppServices.getSessionInfo().getSessionToken();
    }

    public void setSecurityToken(String securityToken) {
        AppServices.getSessionInfo().setSessionToken(securityToken);
    }

    /** Keeps the security token of a successful login. */
    public void setSession(String securityToken) {
        setSecurityToken(securityToken);
    }

    public ReentrantLock getTokenLock() {
        return tokenLock;
    }

    /** A return code of success: empty or "0" (as ApiResponse.isSuccess). */
    public boolean isSuccessCode(String code) {
        return TextUtils.isEmpty(code) || "0".equals(code);
    }

    /**
     * A return code saying the security token is no longer valid: code 205, alone (v4) or
     * after the HTTP status (v5, e.g. "401.205"). The clients log in again on it.
     */
    public boolean isInvalidCode(String code) {
        return "205".equals(code) || (code != null && code.endsWith(".205"));
    }

    /** The server knows the user's region once there is a session. */
    public boolean hasRegion() {
        return !TextUtils.isEmpty(getSecurityToken());
    }

    /** Cancels the requests still queued on both clients; their callbacks are not called. */
    public void cancelRequests() {
        ApiClient.getClient().cancelAll();
        ApiClientFactory factory = ApiClientFactory.getInstance();
        if (factory.requestQueue != null) {
            factory.requestQueue.cancelAll(ApiClientFactory.TAG);
        }
    }

    public void cancelPendingRequests() {
        cancelRequests();
    }

    public boolean isInForeground() {
        return MyqUtils.isAppInForeground(AppServices.getApplication());
    }

    /* Service objects */

    public AccountService getAccountService() {
        return accountService;
    }

    public AccountService getUserInfo() {
        return accountService;
    }

    public LearnApiV4 getLearnApi() {
        return learnApi;
    }

    public LearnApiV4 getServiceApi() {
        return learnApi;
    }

    public EventHistoryApi getEventHistoryApi() {
        return eventHistoryApi;
    }

    public UserApi getActivationService() {
        return userApi;
    }

    public UserApi getRegistrationApi() {
        return userApi;
    }

    /* User */

    @Override
    public ApiRequest resendEmailConfirmation(ApiRequest.ResponseCallback callback) {
        return userApi.resendEmailConfirmation(callback);
    }

    @Override
    public void getCountries(CountriesCallback callback) {
        userApi.getCountries(callback);
    }

    @Override
    public void getTimezones(TimezonesCallback callback) {
        userApi.getTimezones(callback);
    }

    @Override
    public void getUserCulture(CultureCallback callback) {
        userApi.getUserCulture(callback);
    }

    @Override
    public void getUser(UserProfileCallback callback) {
        userApi.getUser(callback);
    }

    @Override
    public void updateUser(AccountInfo accountInfo, UpdateUserCallback callback) {
        userApi.updateUser(accountInfo, callback);
    }

    @Override
    public void changePassword(String password, PasswordChangeCallback callback) {
        userApi.changePassword(password, callback);
    }

    @Override
    public void resetPassword(String email, PasswordResetCallback callback) {
        userApi.resetPassword(email, callback);
    }

    @Override
    public void registerDevice(String token, TagsListener callback) {
        userApi.registerDevice(token, callback);
    }

    @Override
    public void unregisterDevice(String token, TagsListener callback) {
        userApi.unregisterDevice(token, callback);
    }

    @Override
    public void getPushTokenTags(String token, TagsListener callback) {
        userApi.getPushTokenTags(token, callback);
    }

    @Override
    public void updateUserLanguage(String language, LanguageUpdateCallback callback) {
        userApi.updateUserLanguage(language, callback);
    }

    @Override
    public void resendActivationEmail(String username, ApiRequest.ResponseCallback callback) {
        userApi.resendActivationEmail(username, callback);
    }

    @Override
    public void requestUsernameCheck(String username, ApiRequest.ResponseCallback callback) {
        userApi.requestUsernameCheck(username, callback);
    }

    @Override
    public void validateMyQUser(String username, String password, ValidateResponseCallback callback) {
        userApi.validateMyQUser(username, password, callback);
    }

    @Override
    public void validateUser(String username, String password, ValidateUserCallback callback) {
        userApi.validateUser(username, password, callback);
    }

    @Override
    public void verifyUser(String email, String regCode, VerifyUserCallback callback) {
        userApi.verifyUser(email, regCode, callback);
    }

    @Override
    public void createUser(JSONObject info, StringResultCallback callback) {
        userApi.createUser(info, callback);
    }

    /** The e-mail change exists only as the v5 My/Email request, whichever API the account uses. */
    @Override
    public void sendNotification(String oldEmail, String newEmail, ValidationResultCallback callback) {
        userApiV5.sendNotification(oldEmail, newEmail, callback);
    }

    /** Confirms an e-mail change (v5 My/Email/ConfirmChange), see sendNotification. */
    @Override
    public void fetchNotifications(String newEmail, String confirmationCode, VerifyCallback callback) {
        userApiV5.fetchNotifications(newEmail, confirmationCode, callback);
    }

    @Override
    public void getRegionContent(String contentName, String brand, RegionContentCallback callback) {
        userApi.getRegionContent(contentName, brand, callback);
    }

    @Override
    public void getRegionContentByBrand(String contentName, String brand, RegionContentCallback callback) {
        userApi.getRegionContentByBrand(contentName, brand, callback);
    }

    /** Help content by name, with the region parameters (CMS request). */
    public void requestContent(String contentName, String brand, RegionContentCallback callback) {
        userApi.getRegionContent(contentName, brand, callback);
    }

    public void loadContent(String contentName, String brand, RegionContentCallback callback) {
        userApi.getRegionContent(contentName, brand, callback);
    }

    /** CMS content of the given brand; the region is sent only without a session. */
    public void loadCmsContent(String contentName, String brand, RegionContentCallback callback) {
        userApi.getRegionContentByBrand(contentName, brand, callback);
    }

    /* Devices */

    public void getDeviceDetailsList(String accountId, DeviceService.DevicesCallback callback) {
        deviceService.getDeviceDetailsList(accountId, callback);
    }

    public void getDeviceAttribute(String deviceId, int myqDeviceId, String attributeName, DeviceService.AttributeGetCallback callback) {
        deviceService.getDeviceAttribute(deviceId, myqDeviceId, attributeName, callback);
    }

    public void setDeviceAttribute(String deviceId, int myqDeviceId, String attributeName, String attributeValue, DeviceService.AttributeSetCallback callback) {
        deviceService.setDeviceAttribute(deviceId, myqDeviceId, attributeName, attributeValue, callback);
    }

    public void listenForDeviceChanges(String accountId, String deviceId, DeviceService.ListCallback callback) {
        deviceService.listenForDeviceChanges(accountId, deviceId, callback);
    }

    public void listenForDeviceStatus(String accountId, String deviceId, DeviceService.DetailCallback callback) {
        deviceService.listenForDeviceStatus(accountId, deviceId, callback);
    }

    public void registerGateway(String serialNumber, DeviceService.GatewayCallback callback) {
        deviceService.registerGateway(serialNumber, callback);
    }

    public void requestDeviceRemoval(String deviceId, String myqDeviceId, ApiRequest.ResponseCallback callback) {
        deviceService.removeDevice(deviceId, myqDeviceId, callback);
    }

    /* Camera partners */

    public void getCameras(CameraPartnerClient.CameraListCallback callback) {
        partnerClient.getCameras(callback);
    }

    public void getPartners(CameraPartnerClient.PartnerListCallback callback) {
        partnerClient.getPartners(callback);
    }

    public void deletePartner(String partnerId, CameraPartnerClient.DeleteCallback callback) {
        partnerClient.deletePartner(partnerId, callback);
    }

    public void getAuthRequest(String partnerId, CameraPartnerClient.AuthUrlCallback callback) {
        partnerClient.getAuthRequest(partnerId, callback);
    }

    public void setCameraNotifications(String deviceId, String zoneId, boolean enabled, CameraPartnerClient.CameraListCallback callback) {
        partnerClient.setCameraNotifications(deviceId, zoneId, enabled, callback);
    }

    /* Accounts */

    public void isEligibleForMigration(String accountName, AccountService.BooleanCallback callback) {
        accountService.isEligibleForMigration(accountName, callback);
    }

    public void setMigrationAction(String accountName, String securityToken, Boolean isTransfer, AccountService.ResultCallback callback) {
        accountService.setMigrationAction(accountName, securityToken, isTransfer, callback);
    }

    /* Alert rules. */

    public void getRules(RuleSceneClient.RuleListCallback callback) {
        ruleClient.getRules(callback);
    }

    /** Saves the rule (creates a new one, updates a stored one) and hands back the saved rule. */
    public void saveRule(final AlertRule rule, final RuleSceneClient.RuleCallback callback) {
        RuleSceneClient.RuleCallback saved = new RuleSceneClient.RuleCallback() {
            @Override
            public void onRule(ApiRequest.ApiResponse response, AlertRule result) {
                // the v5 update answers without a rule: the stored rule is the one sent
                if (result == null && response.isSuccess()) {
                    result = rule;
                }
                if (callback != null) {
                    callback.onRule(response, result);
                }
            }
        };
        if (rule.getRuleId() < 0 && TextUtils.isEmpty(rule.getAlertId())) {
            ruleClient.createRule(rule, saved);
        } else {
            ruleClient.updateRule(rule, saved);
        }
    }

    /** Saves the rule, as saveRule. */
    public void createRule(AlertRule rule, RuleSceneClient.RuleCallback callback) {
        saveRule(rule, callback);
    }

    /** Sends the rule's enabled flag (v4 RuleEnabled/Put; a v5 rule carries it in its body). */
    public void setRuleEnabled(AlertRule rule, RuleSceneClient.RuleCallback callback) {
        if (useV5) {
            ruleClient.updateRule(rule, callback);
        } else {
            ruleClient.setRuleEnabled(rule, callback);
        }
    }

    /** Deletes the rule. */
    public void deleteRule(AlertRule rule, RuleSceneClient.RuleCallback callback) {
        ruleClient.deleteRule(rule, callback);
    }

    /**
     * Reads the rule's enabled flag into it (v4 RuleEnabled/Get; v5 from the stored notification
     * of the same id).
     */
    public void getRuleEnabled(final AlertRule rule, final RuleSceneClient.RuleCallback callback) {
        if (!useV5) {
            ruleClient.getRuleEnabled(rule, callback);
            return;
        }
        ruleClient.getRules(new RuleSceneClient.RuleListCallback() {
            @Override
            public void onRules(ApiRequest.ApiResponse response, ArrayList<AlertRule> rules) {
                for (AlertRule stored : rules) {
                    if (TextUtils.equals(stored.getAlertId(), rule.getAlertId())) {
                        rule.setEnabled(stored.isEnabled());
                    }
                }
                if (callback != null) {
                    callback.onRule(response, rule);
                }
            }
        });
    }

    public void testRule(AlertRule rule, RuleSceneClient.RuleCallback callback) {
        ruleClient.testRule(rule, callback);
    }

    /* Schedules */

    public void getScenes(String accountId, RuleSceneClient.SceneListCallback callback) {
        ruleClient.getScenes(accountId, callback);
    }

    public void createScene(Automation scene, RuleSceneClient.SceneListCallback callback) {
        ruleClient.createScene(scene, callback);
    }

    public void updateScene(Automation scene, RuleSceneClient.SceneListCallback callback) {
        ruleClient.updateScene(scene, callback);
    }

    public void deleteScene(Automation scene, RuleSceneClient.SceneListCallback callback) {
        ruleClient.deleteScene(scene, callback);
    }
}
