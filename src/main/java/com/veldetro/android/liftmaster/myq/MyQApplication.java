package com.veldetro.android.liftmaster.myq;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appdynamics.eumagent.runtime.Instrumentation;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.api.ApiFacade;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.NotificationState;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.iv_cameras.DSActivity;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.features.login.PullingPlugActivity;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.logging.AppLog;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.HashMap;

import io.fabric.sdk.android.Fabric;

/**
 * Application object that creates and holds the app-wide helpers
 * (settings, session info, API client, device and account managers)
 * used by all activities.
 * <p/>
 * All activities can obtain references to the class through:
 * <code>getApplication()</code>
 */

public class MyQApplication extends Application {

	private NotificationState userInfo;
	private AppSettings sessionHelper;
	private SessionInfo settings;
	private ApiFacade apiClient;
	private AccountManager accountManager;
	private DeviceManager deviceManager;
	private HashMap<String, Long> lastCallTimes;

	public String pendingCommandValue = "-1";

	public AppSettings getSessionHelper() {
		return sessionHelper;
	}

	public void startDsActivity(Bundle dataBundle) {
		Intent intent = new Intent(this, DSActivity.class);
		intent.putExtras(dataBundle);
		// NEW_TASK is needed because this starts an activity from the application context, not
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// this must be initialized first before using any other app services
		setSessionHelper(new AppSettings(this));
		// AppServices.initialize returns true only on its first call in the process, so settings
		// load once; a later call keeps the first registry and its application reference.
		if(AppServices.initialize(this)) {
			getSessionHelper().load();
		}

		setSettings(new SessionInfo());

		apiClient = new ApiFacade();
		DeviceManager deviceManager = new DeviceManager();
		AccountManager accountManager = new AccountManager();

		setApiClient(apiClient);
		setDeviceManager(deviceManager);
		setAccountManager(accountManager);

		//Call time tracking
		lastCallTimes = new HashMap<>();

		// The agent starts only when the resolved environment is not a release build; an
		// IllegalStateException from start is printed and startup continues.
		if(!BuildEnvironment.defaultEnvironment.isReleaseBuild()) {
			try{
				Instrumentation.start("APPDYNAMICS_APP_KEY", getApplicationContext());
			}catch (IllegalStateException e){
				e.printStackTrace();
			}
		}

		NetworkHelper.getInstance().unbindNetwork(this);

		Fabric.with(this, new Crashlytics());
	}

	public void setApiClient(ApiFacade client) {
		apiClient = client;
	}

	public void setAccountManager(AccountManager client) {
		accountManager = client;
	}

	public void setDeviceManager(DeviceManager client) {
		deviceManager = client;
	}

	public void setSettings(SessionInfo client) {
		settings = client;
	}

	public void setSessionHelper(AppSettings client) {
		sessionHelper = client;
	}

	/**
	 * Opens the Nest camera feed, or the Nest app's store page if it is not installed.
	 */
	public void openNestCamera( String deviceID) {
		try {
			if (AppServices.isPackageInstalled(this, "com.nest.android")) {

				// A null or empty id falls back to the camera list URI; any other value is parsed
				// as the URI to open. Only this branch is tracked in analytics.
				if(deviceID == null || deviceID.isEmpty()) {
					deviceID = "nestmobile://cameras";
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(deviceID));
				startActivity(intent);

				//Track Nest device open
				AnalyticsTracker.getInstance().trackDeviceControl("Nest_Camera_livefeed");
			}else{
				// The Nest package name is put into the store URL format from resources.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getString(R.string.appirator_market_url), "com.nest.android")));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			// If no activity can handle either intent, the exception is logged and nothing is
			// shown.
			Crashlytics.logException(e);
		}

	}

	public void recordStartTime(String eventCategory, String eventAction) {
		long startTime = System.currentTimeMillis();
		// The key is category + "_" + action, so a second start for the same pair replaces the
		// earlier time.
		lastCallTimes.put(eventCategory+"_"+eventAction, startTime);
	}

	public void recordEndTime(String eventCategory, String eventAction, String label) {
		// Without a matching start nothing is sent; the entry is removed, so a repeated end for
		// the same pair is ignored.
		if(lastCallTimes.containsKey(eventCategory+"_"+eventAction)) {
			long duration = System.currentTimeMillis() - lastCallTimes.get(eventCategory+"_"+eventAction);
			lastCallTimes.remove(eventCategory+"_"+eventAction);
			pendingCommandValue = "-1";
			String baseApi = BuildEnvironment.defaultEnvironment.getHost();
			// Only the first dot-separated label of the host goes into the category, e.g. host
			// "a.b.c" gives "Login: a"; a host without dots is used whole.
			String[] baseApiParts = baseApi.split("\\.");
			int index = 0;
			if(baseApiParts.length > 1) {
				index = 1;
			}
			AnalyticsTracker.getInstance().sendTiming(eventCategory +": " + baseApiParts[0], duration,
					eventAction, label);
			// The second timing is grouped by hour of day, 0 to 23, in the device's default time
			// zone.
			AnalyticsTracker.getInstance().sendTiming("TimeOfDay: "+ baseApiParts[0], duration,
					Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), null);

		}
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public void launchDsActivity(String appDeviceId, String myqDeviceId, String deviceName) {
		Bundle dataBundle = new Bundle();
		dataBundle.putString(NotificationState.deviceIdExtra, appDeviceId);
		dataBundle.putString(NotificationState.accountIdExtra, myqDeviceId);
		dataBundle.putString(NotificationState.eventIdExtra, deviceName);
		startDsActivity(dataBundle);
	}

	public AccountManager getAccountManager() {
		return accountManager;
	}

	public SessionInfo getSettings() {
		return settings;
	}

	public ApiFacade getApiClient() {
		return apiClient;
	}

	/**
	 * Opens the login screen.
	 */
	public void startLoginScreen() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("requested_fragment", "fragment_login");
		// With NEW_TASK, CLEAR_TOP reuses a LoginActivity already in the task and drops the
		// activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Opens the Home screen in a new, cleared task.
	 */
	public void startHomeScreen() {
		Intent intent = new Intent(this, HomeTabsActivity.class);
		// CLEAR_TASK with NEW_TASK empties the task first, so Back cannot return to earlier
		// screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Opens the screen with the pulling-the-power-plug instructions in a new, cleared task.
	 */
	public void startPullingPlugScreen() {
		Intent intent = new Intent(this, PullingPlugActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}


	public NotificationState getUserInfo() {
		// Returns the shared NotificationState.INSTANCE, not the userInfo field.
		return NotificationState.INSTANCE;
	}

	/** Opens the app, or its Play Store page if the app cannot be launched. */
	public void openPlayStoreListing() {
		// Null when this package has no launchable activity; the store URI is opened then.
		Intent intent = getPackageManager().getLaunchIntentForPackage("com.veldetro.android.liftmaster.myq");
		if(intent == null) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + "com.veldetro.android.liftmaster.myq"));
		}
		// started from the application, not an activity, so it needs a task of its own
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/* Names the callers use for the members above */

	public void showHome() {
		startHomeScreen();
	}

	public void showMainScreen() {
		startHomeScreen();
	}

	public void launchMain() {
		startHomeScreen();
	}

	public void showLogin() {
		startLoginScreen();
	}

	public void showLoginError() {
		startLoginScreen();
	}

	/** The deactivation notice is the pulling-the-plug screen. */
	public void showDeactivationNotice() {
		startPullingPlugScreen();
	}

	/** Clears the stored session of a user who must sign out, then shows the login screen. */
	public void handleSignOut() {
		sessionHelper.clearSession();
		sessionHelper.save();
		apiClient.resetSession();
		startLoginScreen();
	}

	/** Opens the camera screen of a motion notification. */
	public void handlePushNotification(Bundle dataBundle) {
		startDsActivity(dataBundle);
	}

	public void openCameraView(String appDeviceId, String myqDeviceId, String deviceName) {
		launchDsActivity(appDeviceId, myqDeviceId, deviceName);
	}

	public void showSensorDetails(String appDeviceId, String myqDeviceId, String deviceName) {
		launchDsActivity(appDeviceId, myqDeviceId, deviceName);
	}

	/** Opens a Nest camera link. */
	public void openUrl(String url) {
		openNestCamera(url);
	}

	public void openCamera(String url) {
		openNestCamera(url);
	}

	public void openAppDownload() {
		openPlayStoreListing();
	}

	public void openMyqApp() {
		openPlayStoreListing();
	}

	/** The other app's account (and its login help) is reached through that app. */
	public void openMyqWebsite() {
		openPlayStoreListing();
	}

	public void trackEvent(String eventCategory, String eventAction) {
		recordStartTime(eventCategory, eventAction);
	}

	public void startTimedEvent(String eventCategory, String eventAction) {
		recordStartTime(eventCategory, eventAction);
	}

	public void startTimer(String eventCategory, String eventAction) {
		recordStartTime(eventCategory, eventAction);
	}

	public void endTimedEvent(String eventCategory, String eventAction, String label) {
		recordEndTime(eventCategory, eventAction, label);
	}

	public void stopTimer(String eventCategory, String eventAction, String label) {
		recordEndTime(eventCategory, eventAction, label);
	}

	public void logEvent(String eventCategory, String eventAction, String label) {
		AnalyticsTracker.getInstance().trackEvent(eventAction, label);
	}

	public void sendEvent(String eventCategory, String eventAction, String label) {
		AnalyticsTracker.getInstance().trackEvent(eventAction, label);
	}

	public void logUnexpectedState() {
		AppLog.log(AppLog.LogLevel.WARN, this, "Unexpected state");
	}
}
