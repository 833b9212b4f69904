package com.veldetro.android.liftmaster.myq;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.veldetro.api.ApiConstants.Environment2;
import com.veldetro.myq.features.splashscreen.FeatureOnboardingActivity;

/**
 * Resolved once at class load; the fixed "release" argument always gives PRODUCTION.
 */
public class BuildEnvironment {

	// the environment to use, depending on build type and brand
	public static final Environment2 defaultEnvironment = EnvironmentConfig.resolveEnvironment("release", "southgate");

	/**
	 * The host of every cloud request: the base URL stored in the settings ("base_url", written by
	 * the login screen's environment menu) when one is set, as it is stored (scheme and port
	 * included), otherwise the host of the default environment.
	 */
	public static String getHost() {
		String baseUrl = AppServices.isInitialized() ? AppServices.getSettingsHelper().getBaseUrl() : null;
		if(!TextUtils.isEmpty(baseUrl)) {
			return baseUrl;
		}
		return defaultEnvironment.getHost();
	}

	/** Value of the MyQApplicationId header: the application's id. */
	public static String getApplicationId() {
		return AppServices.getApplication().getPackageName();
	}

	public static boolean isProduction() {
		return defaultEnvironment.isProduction();
	}

	public static boolean isDemoEnvironment() {
		return defaultEnvironment.isDemo();
	}

	public static boolean isLanguageSelectionDisabled() {
		return DeviceInfo.hidesLanguageOption();
	}

	/**
	 * Build, brand and screen checks.
	 */
	public static class DeviceInfo {

		public static boolean isReleaseBuild() {
			return defaultEnvironment.isReleaseBuild();
		}

		public static boolean isDevBuild() {
			return !isReleaseBuild();
		}

		public static boolean isPrimaryBrandBuild() {
			return defaultEnvironment.isPrimaryBrand();
		}

		public static boolean isSecondaryBrandBuild() {
			return defaultEnvironment.isPartnerBrand();
		}

		/** The maker's own brand. */
		public static boolean isVeldetro() {
			return isPrimaryBrandBuild();
		}

		/** Builds outside North America lose the shop, partner linking, legal and language options. */
		public static boolean isRestrictedRegion() {
			return defaultEnvironment.isNonNorthAmerican();
		}

		public static boolean isRestrictedBuild() {
			return isRestrictedRegion();
		}

		public static boolean hidesLanguageOption() {
			return isRestrictedRegion();
		}

		public static boolean isLanguageSelectionHidden() {
			return hidesLanguageOption();
		}

		/** Schedule devices show the two-page onboarding (pages 1 and 3). */
		public static boolean isScheduleDevice() {
			return FeatureOnboardingActivity.pageCount == 2;
		}

		public static boolean isTablet() {
			return getConfiguration().smallestScreenWidthDp >= 600;
		}

		public static boolean isWideLayout() {
			return getConfiguration().screenWidthDp >= 600;
		}

		/** Tablets show the devices as a grid only. */
		public static boolean supportsListView() {
			return !isTablet();
		}

		/** The work-light error is reported by the device's own attribute. */
		public static boolean isWorkLightErrorSupported() {
			return true;
		}

		private static Configuration getConfiguration() {
			return AppServices.getApplication().getResources().getConfiguration();
		}
	}
}
