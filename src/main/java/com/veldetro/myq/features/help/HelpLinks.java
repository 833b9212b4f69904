/*
 * Opens help, legal and product pages from an activity. Most entry points pick a string resource,
 * often the CMS variant when settings enable CMS content, and pass its text as a content key to
 * openWebPage. openWebPage asks the API client to resolve that key for a brand source, and the
 * resolved payload must be a valid URL. The mode then decides how it opens: "addDevice" goes to
 * the add-device screen's web view, "actionView" to an external viewer, and any other mode to the
 * in-app web view. A few methods skip the lookup and open a fixed or formatted address directly.
 */
package com.veldetro.myq.features.help;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.veldetro.account.UserApi;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.EnvironmentConfig;
import com.veldetro.myq.base.BaseActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.activity.WebViewFragmentActivity;

public class HelpLinks {

    /**
     * This page always opens in the in-app web view; only the resource used, CMS or plain, depends
     * on settings.
     */
    public static void openLegalDisclaimer(final BaseActivity activity) {
        int legalDisclaimerUrl;
        if (AppServices.getSettingsHelper().useCmsContent()) {
            legalDisclaimerUrl = R.string.CmsLegalDisclaimerURL;
        } else {
            legalDisclaimerUrl = R.string.LegalDisclaimerURL;
        }
        openUrlWithMode(activity, activity.getString(legalDisclaimerUrl), "showWebView");
    }

    public static void openUrl(final BaseActivity activity, String url) {
        // Opens the address as given, with no content lookup; the new activity slides in from the
        // bottom.
        Intent webViewIntent = new Intent(activity, WebViewFragmentActivity.class);
        webViewIntent.putExtra("web_view_url", url);
        activity.startActivity(webViewIntent);
        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.non_move);
    }

    public static void openUrlWithMode(final BaseActivity activity, final String appId, final String mode) {
        // Every lookup made through this method uses the primary brand source; only
        // openLicenseAndTermsExternal passes a different source.
        openWebPage(activity, appId, mode, EnvironmentConfig.brandSouthgate);
    }

    private static void openWebPage(final BaseActivity activity, final String appId, final String mode, String source) {

        // The API client is reset before each content request.
        AppServices.getApiClient().reset();
        // Captured before the request so that both callbacks can dismiss whatever progress
        // messages the activity is showing.
        final MessageHelper helper = activity.getHelper();
        AppServices.getApiClient().requestContent(appId, source, new UserApi.RegionContentCallback() {
            @Override
            public void onContentWithPayload(String accountId, String username, String payload) {
                helper.dismissAll();
                // An empty or malformed payload takes the same path as a failed request, and
                // because the message is null the user sees the no-network error.
                if (TextUtils.isEmpty(payload) || !URLUtil.isValidUrl(payload)) {
                    onContent(null, null);
                    return;
                }

                // Mode strings are compared exactly; "showWebView" has no branch of its own and
                // reaches the final else, as any unknown mode does.
                if (mode.equals("addDevice")) {
                    Intent addDeviceIntent = new Intent(activity, AddDeviceActivity.class);
                    addDeviceIntent.putExtra("target_fragment", "web_view");
                    addDeviceIntent.putExtra("webview_url", payload);
                    activity.startActivity(addDeviceIntent);
                    activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.non_move);
                } else if (mode.equals("actionView")) {
                    Uri uri = Uri.parse(payload);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                } else {
                    openUrl(activity, payload);
                }
            }

            @Override
            public void onContent(String errorMessage, String logMessage) {
                helper.dismissAll();
                // Both a null and an empty message fall back to the no-network text.
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = activity.getString(R.string.NoNetworkError);
                }
                DialogHelper.getInstance().showError(activity, errorMessage);
            }
        });
    }

    public static void openPrivacyStatement(final BaseActivity activity) {
        String mode;
        // Retailer builds open the statement in an external viewer, and other builds in the in-app
        // web view.
        if (BuildEnvironment.defaultEnvironment.isRetailerBuild()) {
            mode = "actionView";
        } else {
            mode = "showWebView";
        }

        int privacyStatementLink;
        if (AppServices.getSettingsHelper().useCmsContent()) {
            privacyStatementLink = R.string.CmsPrivacyStatementURL;
        } else {
            privacyStatementLink = R.string.PrivacyStatementURL;
        }
        openUrlWithMode(activity, activity.getString(privacyStatementLink), mode);
    }

    /**
     * Builds the address locally without a lookup: the environment host fills the first %s and the
     * serial number, inserted as given, fills the second.
     */
    public static void openUpdateDeviceHelp(final BaseActivity activity, final String serialNumber) {
        final String urlFormat = "https://%s/Home/UpdateDevice?serialNumber=%s";
        String url = String.format(urlFormat, BuildEnvironment.defaultEnvironment.getHost(), serialNumber);
        openUrl(activity, url);
    }

    public static void openLicenseAndTermsExternal(final BaseActivity activity) {
        int licenseAndTermsLink;
        licenseAndTermsLink = R.string.LicenseAndTermsURL;
        // Unlike openLicenseAndTerms, this always uses the plain resource, always opens
        // externally, and resolves against the secondary brand source.
        openWebPage(activity, activity.getString(licenseAndTermsLink), "actionView", EnvironmentConfig.secondaryBrand);
    }

    public static void openLicenseAndTerms(final BaseActivity activity) {
        final String mode = BuildEnvironment.defaultEnvironment.isRetailerBuild() ? "actionView" : "showWebView";

        int licenseAndTermsLink;
        if (AppServices.getSettingsHelper().useCmsContent()) {
            licenseAndTermsLink = R.string.CmsLicenseAndTermsURL;
        } else {
            licenseAndTermsLink = R.string.LicenseAndTermsURL;
        }
        openUrlWithMode(activity, activity.getString(licenseAndTermsLink), mode);
    }

    public static void openLearnMore(final BaseActivity activity) {
        int learnMoreLink;
        if (AppServices.getSettingsHelper().useCmsContent()) {
            learnMoreLink = R.string.CmsLearnMoreUrl;
        } else {
            learnMoreLink = R.string.LearnMoreUrl;
        }
        openUrlWithMode(activity, activity.getString(learnMoreLink), "actionView");
        // The event is tracked right after the request is issued, independent of which callback
        // the request later reaches.
        AnalyticsTracker.getInstance().trackEvent("loginLearnMore", null);
    }

    public static void openQuickStartGuide(final BaseActivity activity) {
        int quickStartGuideLink;
        quickStartGuideLink = R.string.QuickStartURL;
        // The quick start resource has no CMS variant, and the page always opens externally.
        openUrlWithMode(activity, activity.getString(quickStartGuideLink), "actionView");
    }

    public static void openUsersGuide(final BaseActivity activity) {
        int userGuideLink;
        if (AppServices.getSettingsHelper().useCmsContent()) {
            userGuideLink = R.string.CmsUsersGuideURL;
        } else {
            userGuideLink = R.string.UsersGuideURL;
        }
        openUrlWithMode(activity, activity.getString(userGuideLink), "actionView");
    }

    public static void openFaq(final BaseActivity activity) {
        // The mode here depends on whether the build has a support screen, not on the retailer
        // flag that the other pages use.
        final String mode = BuildEnvironment.defaultEnvironment.hasSupportScreen() ? "actionView" : "showWebView";

        int faqLink;
        if (AppServices.getSettingsHelper().useCmsContent()) {
            faqLink = R.string.CmsFAQURL;
        } else {
            faqLink = R.string.FAQURL;
        }
        openUrlWithMode(activity, activity.getString(faqLink), mode);
    }

    public static void openAccountLinkingInfo(final BaseActivity activity) {
        final String mode = BuildEnvironment.defaultEnvironment.isRetailerBuild() ? "actionView" : "showWebView";

        int linkingInfoLink;
        if (AppServices.getSettingsHelper().useCmsContent()) {
            linkingInfoLink = R.string.CmsAccountLinkingInfoURL;
        } else {
            linkingInfoLink = R.string.AccountLinkingInfoURL;
        }
        openUrlWithMode(activity, activity.getString(linkingInfoLink), mode);
    }

    public static void openSensorLowBatteryInfo(final BaseActivity activity) {
        final String mode = "showWebView";

        int sensorLowBatteryUrl;
        if (AppServices.getSettingsHelper().useCmsContent()) {
            sensorLowBatteryUrl = R.string.CmsSensorLowBatteryUrl;
        } else {
            sensorLowBatteryUrl = R.string.SensorLowBatteryUrl;
        }
        openUrlWithMode(activity, activity.getString(sensorLowBatteryUrl), mode);
    }

    public static void openLampControlProduct(final BaseActivity activity) {
        // Opened directly in an external viewer without a content lookup; dealer builds are
        // checked before retailer builds, so a build that reports both gets the dealer address.
        String lampControlUrl = "https://www.vendor-home.example/smart-products/remote-lamp-control"; // Default URL
        if (BuildEnvironment.defaultEnvironment.isDealerBuild()) {
            lampControlUrl = "https://www.dealer-brand.example/accessories/remote-lamp-control";
        } else if (BuildEnvironment.defaultEnvironment.isRetailerBuild()) {
            lampControlUrl = "http://www.retailer.example/plug-in-remote-light-control";
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lampControlUrl)));
    }

    public static void openMyQNewAppArticle(final BaseActivity activity) {
        String articleLink = "https://support.vendor-home.example/article/new-app";
        // A fixed address, opened externally with no lookup and no build check.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(articleLink)));
    }

    public static void openBuyInternetGateway(final BaseActivity activity) {
        int internetGatewayUrl;
        internetGatewayUrl = R.string.buyInternetGatewayUrl;
        openUrlWithMode(activity, activity.getString(internetGatewayUrl), "actionView");
    }

    public static void openAddRemoveHelp(final BaseActivity activity) {
        openUrlWithMode(activity, activity.getString(R.string.AddRemoveHelpURL), "actionView");
    }

    public static void openPurchaseWorkLight(final BaseActivity activity) {
        // A fixed resource with no CMS choice, shown in the in-app web view.
        openUrlWithMode(activity, activity.getString(R.string.PurchaseWorkLightURL), "showWebView");
    }

    /** Device help link of the device management screen: the add/remove help page. */
    public static void openDeviceHelp(final BaseActivity activity) {
        // Behaves exactly like openAddRemoveHelp, including its external viewer mode.
        openAddRemoveHelp(activity);
    }

    /** Hardware update page for the given serial number. */
    public static void openHardwareUpdate(final BaseActivity activity, final String serialNumber) {
        openUpdateDeviceHelp(activity, serialNumber);
    }

    /** Shop link of the device management screen. */
    public static void openShop(final BaseActivity activity) {
        // Resolves the gateway purchase resource and opens it in an external viewer.
        openBuyInternetGateway(activity);
    }
}
