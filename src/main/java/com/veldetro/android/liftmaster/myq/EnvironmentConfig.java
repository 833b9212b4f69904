package com.veldetro.android.liftmaster.myq;

import com.veldetro.api.ApiConstants.Environment2;

public class EnvironmentConfig {

	public static String brandNorthgate = "northgate";
	public static String brandEastgate = "eastgate";
	public static String brandSouthgate = "southgate";
	public static String brandWestgate = "westgate";

	// brand of the partner app, named as the source of its content (licence and terms)
	public static String secondaryBrand = brandNorthgate;

	public static String buildDebug = "debug";
	public static String buildRelease = "release";

	/** Resolves the environment to use for the passed in build; the brand is not used. */
	public static Environment2 resolveEnvironment(String build, String brand) {
		// A case-insensitive "release" gives PRODUCTION; every other build, "debug" included,
		// gives DEVELOPMENT. A null build throws NullPointerException.
		if(build.equalsIgnoreCase(buildRelease)) {
			return Environment2.PRODUCTION;
		}else{
			return Environment2.DEVELOPMENT;
		}
	}
}
