/*
 * Tracks the user's account list, the current account's profile and which account is selected, and
 * answers selection and permission questions about them. The selected id lives in the app
 * settings. getSelectedAccountId reads it back on each call and, when it is empty or names no
 * listed account, rewrites it with the current account's key. So readers such as getActiveDevice
 * and isCurrentDevice can change stored settings. Lookups see only the list given to setAccounts,
 * so before that call every search returns null, and the load methods ask a fresh DeviceController
 * for data before telling each listener the account changed.
 */
package com.veldetro.android.liftmaster.myq;

import android.text.TextUtils;

import com.veldetro.api.ApiRequest;
import com.veldetro.myq.device.DeviceController;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.DeviceInfo;
import com.veldetro.myq.alerts.RoleList;
import com.veldetro.myq.alerts.UserAccount;

import java.util.HashSet;
import java.util.List;

public class AccountManager {

	public interface AccountListener {
		void onAccountChanged();
	}

	// api client for account information
	private DeviceController authClient = new DeviceController();

	private List<UserAccount> accounts;

	private List<DeviceInfo> accountSites;

	private AccountInfo currentAccount;

	private String accountId;

	// time the current account was last set
	private long lastUpdateTime = 0;

	/**
	 * A set, so adding the same listener twice registers it once; the order in which listeners are
	 * notified is unspecified.
	 */
	private HashSet<AccountListener> listeners = new HashSet<AccountListener>();
	
	public static String formatAccountName(AccountInfo api) {
		return String.format("%1$s %2$s", api.getFirstName(), api.getLastName());
	}
	
	public static String buildAccountSummary(AccountInfo api) {
		StringBuilder builder = new StringBuilder();
		builder.append(api.getAddressLine1());
		
		if(!TextUtils.isEmpty(api.getAddressLine2())) {
			builder.append("\n");
			builder.append(api.getAddressLine2());
		}
		
		builder.append("\n");
		builder.append(api.getCity());
		builder.append(", ");
		builder.append(api.getState());
		builder.append(" ");
		builder.append(api.getPostalCode());
		builder.append("\n");
		builder.append(api.getDistrict());
		
		return builder.toString();
	}

	/**
	 * Matches the id exactly, case included, unlike findSelectedDevice; returns null when the list
	 * is unset or has no match.
	 */
	public UserAccount findDevice(String devId) {

		if(accounts != null) {
			for(UserAccount device : accounts) {

				if(device.getAccountId().equals(devId))
					return device;
			}
		}

		return null;
	}

	public AccountInfo getCurrentAccount() {
		return currentAccount;
	}

	public void addListener(AccountListener listener) {
		listeners.add(listener);
	}

	public void setAccounts(List<UserAccount> accounts) {
		this.accounts = accounts;
	}

	public boolean isCurrentDevice(UserAccount device) {
		if(device.getAccountId().equalsIgnoreCase(getSelectedAccountId())) {
			return true;
		}
		return false;
	}

	public List<UserAccount> getAccounts() {
		return accounts;
	}

	public void removeListener(AccountListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Writes through to the settings, which getSelectedAccountId reads back as the selection on
	 * its next call.
	 */
	public void saveAccountId(String myQAccountId) {
		this.accountId = myQAccountId;
		AppServices.getSettingsHelper().setActiveAccountId(accountId);
	}

	public void setAccountSites(List<DeviceInfo> accountSites) {
		this.accountSites = accountSites;
	}

	/**
	 * Without a current account this returns the fixed literal, and callers that fall back to this
	 * method then save that literal as the selection.
	 */
	public String getAccountId() {
		if(currentAccount == null) {
			return "myq_account_id";
		}else{
			return currentAccount.getAccountIdKey();
		}
	}

	public void setCurrentAccount(AccountInfo api) {
		currentAccount = api;
		lastUpdateTime = System.currentTimeMillis();
	}

	public void refreshAccountId() {
        saveAccountId(getAccountId());
    }

	public UserAccount findSelectedDevice() {
		String accountId = getAccountId();
		if(accounts != null) {
			for(UserAccount device : accounts) {
				if(device.getAccountId().equalsIgnoreCase(accountId))
					return device;
			}
		}
		return null;
	}

	public RoleList getActiveDeviceConfig() {
		UserAccount device = getActiveDevice();
		return device.getRoles();
	}

	/**
	 * Falls back in two steps: first the stored selection, matched exactly, then the current
	 * account's key, saved as the selection and matched ignoring case; a key differing only in
	 * case is found only by the second step, and null comes back when neither is listed.
	 */
	public UserAccount getActiveDevice() {
		UserAccount device = findDevice(getSelectedAccountId());
		if(device == null) {
			//re-save account ID to see if previously signed in device is available.
			saveAccountId(getAccountId());
			device = findSelectedDevice();
		}

		return device;
	}

	/**
	 * With V5 off this is always true. With V5 on it is true when the list is unset or holds
	 * exactly one account, and otherwise only when an active account exists and the user is its
	 * admin; an empty list reaches the admin check, finds no active account and yields false.
	 */
	public boolean isDeviceSelectionNeeded() {
		if(AppServices.getSettingsHelper().isEnableV5()) {
			if(accounts == null || accounts.size() == 1) return true;
			// Goes through AppServices, so it reads the app-wide manager, not necessarily this
			// instance.
			UserAccount userAccount = AppServices.getAccountManager().getActiveDevice();
			return userAccount != null && userAccount.isCurrentUserAdmin();

		}
		return true;
	}

	public boolean isActiveDeviceSelected() {
		if(AppServices.getSettingsHelper().isEnableV5()) {
			UserAccount userAccount = AppServices.getAccountManager().getActiveDevice();
			return userAccount != null && userAccount.getAccountId().equalsIgnoreCase(getAccountId());
		}
		return true;
	}

	/**
	 * Reading has a side effect: with the stored id "abc" and no list loaded yet, findDevice
	 * returns null, so "abc" is replaced in the settings by the current account's key, or by the
	 * fixed literal when there is none.
	 */
	public String getSelectedAccountId() {
		accountId = AppServices.getSettingsHelper().getActiveAccountId();
		if(TextUtils.isEmpty(accountId) || findDevice(accountId) == null) {
			saveAccountId(getAccountId());
		}
		return accountId;
	}

	public List<DeviceInfo> getAccountSites() {
		return accountSites;
	}

	/**
	 * Forgets the list and empties the stored selection, but the current account and sites stay,
	 * so getAccountId still returns the old key.
	 */
	public void clearAccount() {
		accounts = null;
		accountId = "";
		AppServices.getSettingsHelper().setActiveAccountId("");

	}

	/**
	 * The status flags and message are ignored here and in the two methods below: listeners are
	 * notified after success and failure alike.
	 */
	public void loadAccount() {
		new DeviceController().connect(new DeviceController.StatusCallback() {
			@Override
			public void onStatus(boolean success, boolean cached, String message) {
				notifyListeners();
			}
		});
	}

	public void reloadAccount() {
		new DeviceController().fetchDeviceList(new DeviceController.StatusCallback() {
			@Override
			public void onStatus(boolean success, boolean cached, String message) {
				notifyListeners();
			}
		});
	}

	public void refreshAccountWithStatus() {
		new DeviceController().loadDevices(new DeviceController.DeviceCallback() {
            @Override
            public void onResult(ApiRequest.ApiResponse response) {
                notifyListeners();
            }
        });
	}

	public void notifyListeners() {
		if(listeners != null) {
			for(AccountListener listener : listeners) {
				listener.onAccountChanged();
			}
		}
	}


	/* Names the callers use for the members above ("device" here means a user account) */

	public AccountInfo getAccountInfo() {
		return getCurrentAccount();
	}

	public AccountInfo getUserProfile() {
		return getCurrentAccount();
	}

	public UserAccount getAccount() {
		return getActiveDevice();
	}

	public UserAccount getSelectedAccount() {
		return getActiveDevice();
	}

	public UserAccount getCurrentUserAccount() {
		return getActiveDevice();
	}

	public UserAccount getUserAccount() {
		return getActiveDevice();
	}

	public String getCurrentAccountId() {
		return getAccountId();
	}

	public RoleList getApiClient() {
		return getActiveDeviceConfig();
	}

	public boolean hasSelectedAccount() {
		return isActiveDeviceSelected();
	}

	public boolean hasAccounts() {
		return accounts != null && !accounts.isEmpty();
	}

	public void clearAccounts() {
		clearAccount();
	}

	/**
	 * These four checks all ask for the same permission name, so changing it changes every one of
	 * them.
	 */
	public boolean hasMenuAccess() {
		return hasPermission("manage_devices");
	}

	public boolean canAddDevices() {
		return hasPermission("manage_devices");
	}

	public boolean canEditDevices() {
		return hasPermission("manage_devices");
	}

	public boolean canShowDeviceOptions() {
		return hasPermission("manage_devices");
	}

	/**
	 * Whether the signed-in user's role in the selected account grants the permission. A user who
	 * is not a member of a shared account (a single-user account, or the owner) has every
	 * permission.
	 */
	private boolean hasPermission(String permissionName) {
		UserAccount account = getActiveDevice();
		// The member is looked up only when both an active account and a current account profile
		// exist; otherwise it stays null and access is granted.
		AccountMember member = (account != null && currentAccount != null) ? account.findCurrentMember() : null;
		if(member == null || member.getRole() == null || member.getRole().getPermissions() == null) {
			return true;
		}
		// The first permission with a matching name decides; a role that lists permissions without
		// this one denies it.
		for(RoleList.Permission permission : member.getRole().getPermissions()) {
			if(permissionName.equals(permission.getName())) {
				return permission.isGranted();
			}
		}
		return false;
	}
}
