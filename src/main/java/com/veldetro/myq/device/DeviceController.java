/*
 * Drives the account setup that follows login, choosing between two request chains by the V5
 * setting and reporting the end of each chain through a StatusCallback. connect either fetches the
 * user, then the account list, then each account's members (V5), or fetches the user and then its
 * culture code. connectDevice sends a given AccountInfo to the server, then either reloads it
 * through renameAccount (V5) or pushes its culture code as the user language. Each entry point
 * overwrites the shared listener, and several overwrite the device field, so one controller serves
 * one flow at a time.
 */
package com.veldetro.myq.device;

import com.veldetro.account.AccountService;
import com.veldetro.account.UserApi;
import com.veldetro.android.liftmaster.myq.AccountManager;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.DeviceInfo;
import com.veldetro.myq.alerts.UserAccount;

import java.util.List;

public class DeviceController {
    /**
     * Both fields hold whatever AppServices returned when this controller was constructed.
     */
    private AccountService api = AppServices.getApiClient().getUserInfo();
    private AccountManager deviceStore = AppServices.getAccountManager();
    /**
     * Account list from the last successful getAccounts; pollAllDevices attaches members to these
     * entries and stores them.
     */
    private List<UserAccount> devices;
    /**
     * Count of getAccountUsers requests not yet answered in the current round; reaching zero
     * triggers the single final report.
     */
    private int pendingCount = 0;
    /**
     * Becomes false at the first failed member request; pollMessage keeps that first failure's
     * message.
     */
    private boolean pollSuccess = true;
    private String pollMessage;
    private StatusCallback listener;
    /**
     * The AccountInfo being worked on: the user from loginAndFetch or the argument to
     * connectDevice; the culture and language steps read and update it.
     */
    private AccountInfo device;

    public interface StatusCallback {
        public void onStatus(boolean success, boolean unblock, String results);
    }

    public interface DeviceCallback {
        public void onResult(ApiResponse response);
    }

    /**
     * Second step of the non-V5 connect. It stores the server's culture code on the user fetched
     * in loginAndFetch, saves that user again as the current account, and reports either outcome
     * with unblock false.
     */
    private void subscribeToUpdates() {
        UserApi user = AppServices.getApiClient();
        user.getUserCulture(new UserApi.CultureCallback() {
            @Override
            public void onCulture(ApiResponse response, String culture) {
                if (response.isSuccess()) {
                    device.setCultureCode(culture);
                    AppServices.getAccountManager().setCurrentAccount(device);
                }
                if (listener != null) {
                    listener.onStatus(response.isSuccess(), false, response.getMessage());
                }
            }
        });
    }

    /**
     * Last non-V5 step of connectDevice: sends the device's culture code as the user language and,
     * on success, makes that AccountInfo the current account.
     */
    private void subscribeToDevices() {
        UserApi user = AppServices.getApiClient();
        user.updateUserLanguage(device.getCultureCode(),
                new UserApi.LanguageUpdateCallback() {
                    @Override
                    public void onLanguageUpdated(ApiResponse response) {
                        if (response.isSuccess()) {
                            AppServices.getAccountManager().setCurrentAccount(device);
                        }
                        if (listener != null) {
                            listener.onStatus(response.isSuccess(), true, response.getMessage());
                        }
                    }
                });
    }

    public void loginAndFetch(StatusCallback callback) {
        listener = callback;
        UserApi user = AppServices.getApiClient();

        // On success the listener is not called here; the report comes from subscribeToUpdates
        // once the culture request returns.
        user.getUser(new UserApi.UserProfileCallback() {
            @Override
            public void onProfile(ApiResponse response, AccountInfo user) {
                if (response.isSuccess()) {
                    AppServices.getAccountManager().setCurrentAccount(user);
                    device = user;
                    subscribeToUpdates();
                }
                else if (listener != null) {
                    listener.onStatus(response.isSuccess(), false, response.getMessage());
                }
            }
        });
    }

    public void loadDevices(final DeviceCallback callback) {
        api.getInvitations(new AccountService.InvitationsCallback() {
            @Override
            public void onResult(ApiResponse response, List<DeviceInfo> devices) {
                // The site list is stored whatever the response status, before the callback sees
                // the response.
                deviceStore.setAccountSites(devices);
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Does nothing unless V5 is enabled; with V5 it sends the stored AccountInfo through
     * renameAccount and reports the outcome with unblock true.
     */
    public void loadAttributes() {
        if (AppServices.getSettingsHelper().isEnableV5()) {
            api.renameAccount(device, new AccountService.AccountsCallback() {
                @Override
                public void onAccounts(boolean success, String message, List<UserAccount> accounts) {
                    if (listener != null) {
                        listener.onStatus(success, true, message);
                    }
                }
            });
        }
    }

    public void connect(StatusCallback callback) {
        listener = callback;
        if (AppServices.getSettingsHelper().isEnableV5()) {
            fetchDevicesThenConnect(callback);
        }
        else {
            loginAndFetch(callback);
        }
    }

    public void fetchDevicesThenConnect(StatusCallback callback) {
        listener = callback;
        UserApi user = AppServices.getApiClient();

        user.getUser(new UserApi.UserProfileCallback() {
            @Override
            public void onProfile(ApiResponse response, AccountInfo user) {
                if (response.isSuccess()) {
                    AppServices.getAccountManager().setCurrentAccount(user);
                    // The next report comes from fetchDeviceList on failure, or from
                    // pollAllDevices when every member request has answered.
                    fetchDeviceList(callback);
                }
                else if (listener != null) {
                    listener.onStatus(response.isSuccess(), true, response.getMessage());
                }
            }
        });
    }

    public void connectDevice(AccountInfo device, StatusCallback callback) {
        listener = callback;
        this.device = device;
        if (AppServices.getSettingsHelper().isEnableV5()) {
            connectAndLoad(device, callback);
        }
        else {
            loginToDevice(device, callback);
        }
    }

    public void connectAndLoad(AccountInfo device, StatusCallback callback) {
        listener = callback;
        this.device = device;
        UserApi user = AppServices.getApiClient();

        user.updateUser(device,
            new UserApi.UpdateUserCallback() {
                @Override
                public void onUpdated(ApiResponse response) {
                    if (response.isSuccess()) {
                        loadAttributes();
                    }
                    else if (listener != null) {
                        listener.onStatus(response.isSuccess(), true, response.getMessage());
                    }
                }
            });
    }

    public void loginToDevice(AccountInfo device, StatusCallback callback) {
        listener = callback;
        this.device = device;
        UserApi user = AppServices.getApiClient();

        user.updateUser(device,
            new UserApi.UpdateUserCallback() {
                @Override
                public void onUpdated(ApiResponse response) {
                    if (response.isSuccess()) {
                        subscribeToDevices();
                    }
                    else if (listener != null) {
                        listener.onStatus(response.isSuccess(), true, response.getMessage());
                    }
                }
            });
    }

    public void fetchDeviceList(StatusCallback callback) {
        listener = callback;

        api.getAccounts(null, new AccountService.AccountsCallback() {
            @Override
            public void onAccounts(boolean success, String message, List<UserAccount> accounts) {
                if (success) {
                    devices = accounts;
                    pollAllDevices();
                }
                else if (listener != null) {
                    listener.onStatus(success, false, message);
                }
            }
        });
    }

    public void pollAllDevices() {
        // Resets the round state before counting the new requests.
        pendingCount = 0;
        pollSuccess = true;
        pollMessage = null;
        for (UserAccount device : devices) {
            final String accountId = device.getAccountId();
            // Incremented before the request goes out, so the count includes every account sent.
            pendingCount++;
            api.getAccountUsers(accountId, new AccountService.UsersCallback() {
                @Override
                public void onResult(boolean success, String message, List<AccountMember> users) {
                    try {
                        // Exceptions while attaching members are printed and swallowed, so the
                        // counter below still decrements and the final report can fire.
                        updateDeviceAttributes(accountId, users);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Keeps only the first failure. With three accounts where the second fails
                    // with message "A", pollSuccess stays false and the final report carries "A"
                    // rather than the last response's message.
                    if (!success && pollSuccess) {
                        pollSuccess = false;
                        pollMessage = message;
                    }
                    pendingCount--;
                    // Only the response that brings the count to zero stores the accounts, reloads
                    // the site list and reports; with a null listener nothing is stored.
                    if (listener != null && pendingCount == 0) {
                        deviceStore.setAccounts(devices);
                        loadDevices(null);
                        listener.onStatus(pollSuccess, false, pollSuccess ? message : pollMessage);
                    }
                }
            });
        }
        // With no accounts the loop sends nothing, so this branch does the final steps directly
        // and reports success with a null message.
        if (devices.isEmpty() && listener != null) {
            deviceStore.setAccounts(devices);
            loadDevices(null);
            listener.onStatus(true, false, null);
        }
    }

    private void updateDeviceAttributes(String accountId, List<AccountMember> users) {
        if (devices != null) {
            for (UserAccount curDevice : devices) {
                // Matching ignores case, and every account with that id gets the same member list.
                if (curDevice.getAccountId().equalsIgnoreCase(accountId)) {
                    curDevice.setMembers(users);
                }
            }
        }
    }
}
