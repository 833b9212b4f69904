package com.veldetro.android.liftmaster.myq;

import android.content.Context;
import android.content.pm.PackageManager;

import com.veldetro.account.AccountService;
import com.veldetro.api.ApiFacade;
import com.veldetro.myq.alerts.NotificationState;
import com.veldetro.myq.alerts.RegistrationLink;
import com.veldetro.myq.features.fingerprint.FingerprintHelper;
import com.veldetro.myq.features.notifications.azure.PushService;

/**
 * Simple static registry to give global components access to the
 * constructed objects available from MyQApplication in an easier
 * way using static methods.
 */
public class AppServices {

	// singleton instance of the app components
	private static AppServices instance;

	// these components are created by the application context
	private MyQApplication app;

	// these components are self managed by the registry
	private PushService pushService;
	private FingerprintHelper featureStore;

	private RegistrationLink userSettings;

	/**
	 * True after the first initialize; nothing here resets it.
	 */
	public static boolean isInitialized() {
		return instance != null;
	}
	
	public static boolean isPackageInstalled(Context context, String packagename) {
		try {
			PackageManager pm = context.getPackageManager();
			// NameNotFoundException means the package is not installed.
			pm.getApplicationInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}

	/**
	 * Creates the registry on the first call only.
	 * @param target the application object starts the app
	 * @return true if the registry was created, false if it was already initialized
	 */
	public static boolean initialize(MyQApplication target) {
		// Only the first application passed in is kept.
		if(instance == null) {
			instance = new AppServices();
			instance.app = target;

			// other managed services
			instance.pushService = new PushService(target.getApplicationContext());
			instance.featureStore = new FingerprintHelper();
			instance.userSettings = new RegistrationLink();
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Password - at least 8 characters, containing either a digit, a lowercase and an uppercase letter;
	 * or a digit, a letter and a special character; or a lowercase and an uppercase letter and a special character
	 */
	public static boolean isValidPassword(String password) {
		// At least 8 characters and one of three sets, e.g. "abcdefG1" passes, "Abcdefg!" passes,
		// "abcdefg1" fails. A null password throws NullPointerException.
		return  password.matches("(?=.{8,})" +
				"((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])|(?=.*\\d)(?=.*[a-zA-Z])(?=.*[\\W_])|(?=.*[a-z])(?=.*[A-Z])(?=.*[\\W_])).*");
	}

	/** Returns app managed global accessor for registered devices. */
	public static DeviceManager getDeviceManager() {
		// These accessors go through instance, so calls before initialize throw
		// NullPointerException.
		return instance.app.getDeviceManager();
	}
	
	/** Returns whether the string is at most 39 characters long. */
	public static boolean isWithinMaxLength(String fiftyXinput) {
		// 39 UTF-16 units pass, 40 fail; a null input throws NullPointerException.
		return fiftyXinput.length() <= 39;
	}

	/** Returns app managed global accessor for registered accounts. */
	public static AccountManager getAccountManager() {
		return instance.app.getAccountManager();
	}
	
	/** Returns app data for user session. */
	public static SessionInfo getSessionInfo() {
		return instance.app.getSettings();
	}

	/** Returns the settings helper for the whole app. */
	public static AppSettings getSettingsHelper() {
		return instance.app.getSessionHelper();
	}

	/** Returns app managed global component for communicating with API server. */
	public static ApiFacade getApiClient() {
		return instance.app.getApiClient();
	}

	/** Returns app managed global instance of MyQApplication. */
	public static MyQApplication getApplication() {
		return instance.app;
	}

	/** Returns the shared notification state. */
	public static NotificationState getUserInfo() {
		return instance.app.getUserInfo();
	}
	
	/** Returns app managed Azure push notification service. */
	public static PushService getPushService() {
		return instance.pushService;
	}

	public static FingerprintHelper getFeatureStore() {
		return instance.featureStore;
	}

	public static RegistrationLink getUserSettings() {
		return instance.userSettings;
	}

	/**
	 * Constructor is private to prevent more than one instance
	 */
	private AppServices() {}

	/* Names the callers use for the members above */

	public static AppSettings getSettings() {
		return getSettingsHelper();
	}

	/** Server feature switches are held by the settings. */
	public static AppSettings getFeatureFlags() {
		return getSettingsHelper();
	}

	public static AppSettings getAccountSettings() {
		return getSettingsHelper();
	}

	/** The current selection (device, gateway, camera) is held by the session info. */
	public static SessionInfo getSelection() {
		return getSessionInfo();
	}

	public static AccountManager getInstance() {
		return getAccountManager();
	}

	public static MyQApplication getAppController() {
		return getApplication();
	}

	public static ApiFacade getApiClients() {
		return getApiClient();
	}

	public static ApiFacade getPartnerClient() {
		return getApiClient();
	}

	public static AccountService getAccountService() {
		return getApiClient().getAccountService();
	}

	public static RegistrationLink getLinkState() {
		return getUserSettings();
	}
}
