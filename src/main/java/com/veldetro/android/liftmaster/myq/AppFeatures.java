package com.veldetro.android.liftmaster.myq;

/**
 * Build checks under the names the feature splash uses; see BuildEnvironment.DeviceInfo.
 */
public class AppFeatures {

	public static class FeatureChecks extends BuildEnvironment.DeviceInfo {

		public static boolean isPromotionMarket() {
			return isPrimaryBrandBuild();
		}

		public static boolean isPromotionBeta() {
			return isSecondaryBrandBuild();
		}

		public static boolean usesShortSplash() {
			return isScheduleDevice();
		}

		/** The terms must always be accepted. */
		public static boolean requiresTermsAcceptance() {
			return true;
		}
	}
}
