package com.veldetro.android.liftmaster.myq;

import com.veldetro.api.ApiConstants.Environment2;

/**
 * Resolved once at class load; the fixed "release" argument always gives PRODUCTION.
 */
public class BuildEnvironment {

	// the environment to use, depending on build type and brand
	public static final Environment2 defaultEnvironment = EnvironmentConfig.resolveEnvironment("release", "southgate");
}
