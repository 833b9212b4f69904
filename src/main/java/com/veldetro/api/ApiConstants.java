package com.veldetro.api;

import android.text.TextUtils;

import com.veldetro.android.liftmaster.myq.AppServices;

/**
 * Build environments and the languages the API serves.
 */
public class ApiConstants {

    /** Language codes the API accepts as Culture; the first is the fallback. */
    public static final String[] languages = {"en", "es", "de", "fr", "nl"};

    /** Version of this build, the same value as the App-Version request header. */
    private static final String BUILD_VERSION = "3.123.18.32343";

    /**
     * The environment a build talks to. Each has its own API host and accounts host; setBaseUrl
     * (the login screen's environment menu) replaces the base URL it shows.
     * Brand and market flags are those of this build, the retailer's brand sold in North America
     * (neither the primary nor the partner brand), and do not depend on the environment.
     */
    public enum Environment2 {
        PRODUCTION("gateway.devices.example", "external.device.example", true),
        DEVELOPMENT("gateway-test.devices.example", "externaldev.device.example", false);

        private final String host;
        private final String apiHost;
        private final boolean production;
        private String baseUrl;

        Environment2(String host, String apiHost, boolean production) {
            this.host = host;
            this.apiHost = apiHost;
            this.production = production;
        }

        public String getHost() {
            return host;
        }

        /** Host that AccountService maps to the accounts host. */
        public String getApiHost() {
            return apiHost;
        }

        /** The base URL the requests use: the stored setting (BuildEnvironment.getHost) when set. */
        public String getBaseUrl() {
            String stored = AppServices.isInitialized() ? AppServices.getSettingsHelper().getBaseUrl() : null;
            if (!TextUtils.isEmpty(stored)) {
                return stored;
            }
            return baseUrl != null ? baseUrl : "https://" + host;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public boolean isProduction() {
            return production;
        }

        public boolean isReleaseBuild() {
            return production;
        }

        public boolean isDemo() {
            return false;
        }

        public String getBuildVersion() {
            return BUILD_VERSION;
        }

        public String getVersionName() {
            return BUILD_VERSION;
        }

        public boolean isPrimaryBrand() {
            return false;
        }

        public boolean isPartnerBrand() {
            return false;
        }

        public boolean isCraftsman() {
            return true;
        }

        public boolean isRetailerBuild() {
            return true;
        }

        public boolean isDealerBuild() {
            return false;
        }

        public boolean hasSupportScreen() {
            return true;
        }

        public boolean isNonNorthAmerican() {
            return false;
        }

        public boolean isAustralasia() {
            return false;
        }

        public boolean isGateAndCommercialEnabled() {
            return true;
        }

        public boolean isLightControlHidden() {
            return false;
        }

        public boolean isLockIconEnabled() {
            return false;
        }

        public boolean isLockStatusEnabled() {
            return false;
        }
    }
}
