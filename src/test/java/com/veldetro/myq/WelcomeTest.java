/*
 * Walks the screens before sign-in under Robolectric through an AppDriver: the welcome carousel,
 * the compatibility questions, the terms, sign-up, the developer menu of the login screen, the
 * deactivation notice and two screens started by intent. previewDevice stores a settings flag
 * before launch, and the tests that use it start on the welcome screen; the tests without it land
 * on the login screen. The helpers at the end supply the pacing these screens need: step and back
 * let a screen settle with app.run before acting, tapLink clicks the first clickable span of a
 * text, and chooseFromDialog clicks a list item of the latest dialog and then idles the main
 * looper.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.splashscreen.FeatureOnboardingActivity;
import com.veldetro.myq.features.splashscreen.FingerprintSplashActivity;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.features.login.PullingPlugActivity;
import com.veldetro.myq.features.startup.CompatibilityActivity;
import com.veldetro.myq.features.startup.SignUpActivity;
import com.veldetro.myq.features.startup.StartupScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start before sign-in: the welcome carousel, the compatibility questions, the terms, the
 * sign-up redirect, the developer menu of the login screen and the deactivation notice.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /** A device whose stored settings have the preview (set-up optimisation) mode on. */
    private static AppDriver previewDevice() throws Exception {
        AppDriver app = new AppDriver();
        // Saved before any launch, so the first launch reads it.
        AppServices.getSettingsHelper().setPreviewEnabled(true);
        AppServices.getSettingsHelper().save();
        return app;
    }

    /** From the start, the welcome carousel's door compatibility questions. */
    private static void openCompatibility(AppDriver app) throws Exception {
        app.launch();
        app.waitForActivity(StartupScreenActivity.class, 10000);
        app.tap(R.id.text_startup_door_compatibility);
        app.waitForActivity(CompatibilityActivity.class, 5000);
    }

    @Test
    public void welcomeCarouselAdvancesAndLeadsToItsThreeScreens() throws Exception {
        AppDriver app = previewDevice();
        try {
            app.launch();
            StartupScreenActivity welcome = app.waitForActivity(StartupScreenActivity.class, 10000);
            ViewPager pager = welcome.findViewById(R.id.pager_startup_screen);
            // describe gives the text of the screen in front; the first carousel page shows the
            // welcome text.
            assertTrue(app.describe(), app.describe().contains("Welcome"));
            // The carousel turns to its second page by itself, without a swipe.
            app.waitFor("the second page", () -> pager.getCurrentItem() == 1, 5000);

            app.tap(R.id.text_startup_door_compatibility);
            // Each entry opens its own screen, and Back returns to the carousel for the next one.
            back(app, app.waitForActivity(CompatibilityActivity.class, 5000));
            app.tap(R.id.button_startup_get_started);
            back(app, app.waitForActivity(SignUpActivity.class, 5000));
            // The sign-in entry is a link inside a text, not a button, so it is clicked through
            // its span.
            tapLink(app, R.id.text_startup_sign_in);
            // Signing in from the login screen the link opened completes the third path.
            app.signIn("owner@example.com", "Garage#2024");
        } finally {
            app.close();
        }
    }

    @Test
    public void compatibilityAnswersLeadToGetStartedOrBuyNow() throws Exception {
        AppDriver app = previewDevice();
        try {
            openCompatibility(app);
            // The close button is hidden on the first question; on a result screen it becomes
            // visible, as the brand test checks.
            assertEquals(View.INVISIBLE, app.current().findViewById(R.id.button_compatibility_close_toolbar).getVisibility());

            // Brand B without the Wi-Fi logo but with the connected-product logo: the home bridge
            app.tap(R.id.button_compatibility_liftmaster_logo);
            // step waits before each tap because each question screen needs time to appear; step
            // with 0 only waits, to reach the result screen.
            step(app, R.id.button_compatibility_wifi_no);
            step(app, R.id.button_compatibility_myq_yes);
            step(app, 0);
            assertTrue(app.describe(), app.describe().contains(text(R.string.MyQHomeBridge)));
            app.tap(R.id.button_compatibility_buy_now);
            // Buy Now shows a toast naming the web view screen.
            assertEquals("Buy Now Web View", ShadowToast.getTextOfLatestToast());

            // back to the connected-product question; without that logo: the smart garage
            app.tap(R.id.button_compatibility_back_toolbar);
            step(app, R.id.button_compatibility_myq_no);
            step(app, 0);
            assertTrue(app.describe(), app.describe().contains(text(R.string.MyQSmartGarage)));

            // back to the Wi-Fi question; with the Wi-Fi logo: Get started, then the terms
            app.tap(R.id.button_compatibility_back_toolbar);
            // Two Backs: from the connected-product question to the Wi-Fi question, after the
            // first Back left the result.
            app.tap(R.id.button_compatibility_back_toolbar);
            step(app, R.id.button_compatibility_wifi_yes);
            step(app, R.id.button_compatibility_get_started);
            // Get started opens sign-up, whose terms text appears after a moment.
            app.waitForActivity(SignUpActivity.class, 5000);
            app.waitFor("the terms", () -> app.current().findViewById(R.id.text_tos_license) != null, 5000);
        } finally {
            app.close();
        }
    }

    @Test
    public void brandsTakeTheirOwnPaths() throws Exception {
        AppDriver app = previewDevice();
        try {
            openCompatibility(app);

            // Merlin goes straight to Get started, with its own message
            app.tap(R.id.button_compatibility_merlin_logo);
            // No question follows this brand, so waiting alone reaches the result screen.
            step(app, 0);
            assertNotNull(app.current().findViewById(R.id.button_compatibility_get_started));
            assertTrue(app.describe(), app.describe().contains(text(R.string.Get_Started_Merlin_Msg)));
            // On a result screen the close button is visible.
            assertEquals(View.VISIBLE, app.current().findViewById(R.id.button_compatibility_close_toolbar).getVisibility());

            // Craftsman without the Wi-Fi logo is not asked about the other logo
            app.tap(R.id.button_compatibility_back_toolbar);
            step(app, R.id.button_compatibility_craftsman_logo);
            step(app, R.id.button_compatibility_wifi_no);
            step(app, 0);
            assertNotNull(app.current().findViewById(R.id.button_compatibility_buy_now));
            assertTrue(app.describe(), app.describe().contains(text(R.string.MyQSmartGarage)));

            // any other brand cannot work with it; close leaves the questions
            app.tap(R.id.button_compatibility_back_toolbar);
            // Two Backs: from the result to the Wi-Fi question, then to the brand question.
            app.tap(R.id.button_compatibility_back_toolbar);
            step(app, R.id.button_compatibility_other);
            step(app, 0);
            assertTrue(app.describe(), app.describe().contains(text(R.string.MyQSmartGarage)));
            // Close leaves the questions and returns to the carousel.
            app.tap(R.id.button_compatibility_close_toolbar);
            app.waitForActivity(StartupScreenActivity.class, 5000);
        } finally {
            app.close();
        }
    }

    @Test
    public void termsOpenTheLicenceAndPrivacyPagesTheServerNames() throws Exception {
        AppDriver app = previewDevice();
        try {
            app.launch();
            app.waitForActivity(StartupScreenActivity.class, 10000);
            app.tap(R.id.button_startup_get_started);
            app.waitForActivity(SignUpActivity.class, 5000);
            // Lets the terms text set up its links before the first tap.
            app.run(200);

            app.tap(R.id.text_tos_license);
            // outside collects the intents the app sends out; the licence link is the first one.
            app.waitFor("the licence page", () -> app.outside.size() == 1, 5000);
            Intent licence = app.outside.get(0);
            assertEquals(Intent.ACTION_VIEW, licence.getAction());
            // The opened address ends with the content name the licence link asks for.
            assertTrue(licence.getDataString(), licence.getDataString().endsWith("/content/LicenseAndTermsURL"));

            app.tap(R.id.text_tos_privacy);
            app.waitFor("the privacy page", () -> app.outside.size() == 2, 5000);
            assertTrue(app.outside.get(1).getDataString().endsWith("/content/PrivacyStatementURL"));
            // The log holds the content request for the privacy name, so the address was asked
            // from the server before it was opened.
            assertTrue(app.server.getLog().toString(), app.server.getLog().stream()
                    .anyMatch(r -> r.contains("Content/Get?") && r.contains("name=PrivacyStatementURL")));

            // The sign-in text at the foot of the terms is a link span as well.
            tapLink(app, R.id.text_tos_sign_in);
            app.waitForActivity(LoginActivity.class, 5000);
        } finally {
            app.close();
        }
    }

    @Test
    public void developerMenuChoosesTheServerAndTheFeatureMode() throws Exception {
        AppDriver app = new AppDriver();
        // Debug features are turned on and saved before launch; the login screen then shows the
        // server and feature-mode rows checked below.
        AppServices.getSettingsHelper().setDebugFeaturesEnabled(true);
        AppServices.getSettingsHelper().save();
        try {
            app.launch();
            app.waitForActivity(LoginActivity.class, 15000);
            app.run(200);
            TextView server = app.current().findViewById(R.id.text_login_server);
            TextView feature = app.current().findViewById(R.id.text_login_feature_mode);
            assertEquals(View.VISIBLE, server.getVisibility());
            assertEquals(View.VISIBLE, feature.getVisibility());
            // The server row shows the base URL the app currently uses, here the one of
            // app.server.
            assertEquals(app.server.getBaseUrl(), server.getText().toString());

            // the deactivation-notice mode, saved
            feature.performClick();
            // Item 3 of the feature-mode list is the deactivation-notice mode, confirmed with the
            // positive button next.
            chooseFromDialog(app, 3);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("Deactivation Notice", feature.getText().toString());
            // A fresh AppSettings loaded from storage shows that the choice was persisted, not
            // only displayed.
            AppSettings stored = new AppSettings(app.current());
            stored.load();
            assertTrue(stored.isEnableAssurelinkDeactivationNotice());

            // the test environment: written to the base-URL setting the requests use
            assertTrue(server.performLongClick());
            // Item 2 of the server list is the test environment.
            chooseFromDialog(app, 2);
            assertEquals("https://gateway-test.devices.example", server.getText().toString());
            stored.load();
            assertEquals("https://gateway-test.devices.example", stored.getBaseUrl());
            // With the base URL pointing elsewhere, the sign-in sends nothing to app.server, and
            // the app stays on the login screen.
            int seen = app.server.getLog().size();
            app.type(R.id.username, "owner@example.com");
            app.type(R.id.password, "Garage#2024");
            app.tap(R.id.login_button);
            // Long enough for a sign-in request to have shown up in the log had it gone to
            // app.server.
            app.run(1500);
            assertEquals(seen, app.server.getLog().size());
            assertTrue(app.current() instanceof LoginActivity);
        } finally {
            app.close();
        }
    }

    @Test
    public void deactivationNoticeFollowsSignInWhenTheServerSaysSo() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // Adds the notice feature to what the server already announces.
            app.server.setFeatures(app.server.getFeatures() + ",enable_assurelink_deactivation_notice");
            app.launch();
            app.waitForActivity(LoginActivity.class, 15000);
            app.type(R.id.username, "owner@example.com");
            app.type(R.id.password, "Garage#2024");
            app.tap(R.id.login_button);
            // A successful sign-in leads to the notice screen instead of home.
            PullingPlugActivity notice = app.waitForActivity(PullingPlugActivity.class, 15000);
            assertEquals(text(R.string.pulling_plug), notice.getTitle().toString());

            tapLink(app, R.id.text_moving_to_myq_message);
            app.current();
            // The link opens a support article, and the download button below opens a store
            // listing; both appear in outside in that order.
            assertEquals("https://support.vendor-home.example/article/new-app", app.outside.get(0).getDataString());
            app.tap(R.id.button_download);
            app.current();
            assertEquals("market://details?id=com.veldetro.android.liftmaster.myq", app.outside.get(1).getDataString());
            // Neither action closes the notice.
            assertTrue(app.current() instanceof PullingPlugActivity);
        } finally {
            app.close();
        }
    }

    @Test
    public void schedulingOnboardingPagesOnAndStartsSchedules() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            // The onboarding screen is started directly by its intent after a sign-in.
            Activity onboarding = startByIntent(app, FeatureOnboardingActivity.class);
            ViewPager pager = onboarding.findViewById(R.id.pager);
            // Two Next taps reach the third and last page, where Next is hidden.
            app.tap(R.id.next);
            app.tap(R.id.next);
            app.run(300);
            assertEquals(2, pager.getCurrentItem());
            assertEquals(View.GONE, onboarding.findViewById(R.id.next).getVisibility());
            // Back does not close the onboarding.
            onboarding.onBackPressed();
            assertFalse(onboarding.isFinishing());

            // Clicks the start button on each page that shows it; the loop expects every page to
            // have that button, visible or not.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View start = pager.getChildAt(i).findViewById(R.id.image_splashdetails_start_now);
                if (start.getVisibility() == View.VISIBLE) {
                    start.performClick();
                }
            }
            HomeTabsActivity home = app.waitForActivity(HomeTabsActivity.class, 5000);
            assertTrue(onboarding.isDestroyed());
            // Starting opens home with the new-schedule fragment requested and destroys the
            // onboarding.
            assertEquals("new_Schedule", home.getIntent().getStringExtra("requested_fragment"));
            // A display time above zero shows that the onboarding recorded when it was shown.
            assertTrue(prefs(app).getLong("feature_onboarding_display_time", 0) > 0);
        } finally {
            app.close();
        }
    }

    @Test
    public void fingerprintOptInTurnsFingerprintOnInPlaceOfThePasscode() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            // A passcode is turned on first, so the opt-in has to replace it.
            AppServices.getSettingsHelper().setPasscode("1234");
            AppServices.getSettingsHelper().setPasscodeEnabled(true);
            Activity optIn = startByIntent(app, FingerprintSplashActivity.class);
            // Disable, then enable: the last choice is the one Done keeps.
            app.tap(R.id.fingerprint_disable);
            app.tap(R.id.fingerprint_enable);
            app.tap(R.id.button_done);
            app.waitFor("the opt-in to close", () -> app.current() != optIn, 5000);
            // Read straight from the preferences file, so these are saved values: fingerprint on,
            // passcode off, login at launch on.
            assertTrue(prefs(app).getBoolean("fingerprint", false));
            assertFalse(prefs(app).getBoolean("passcode_enabled", true));
            assertTrue(prefs(app).getBoolean("loginLaunch", false));

            // declining leaves the settings as they are
            AppServices.getSettingsHelper().setFingerprint(false);
            // Fingerprint is turned off and saved, so the declined run starts from off.
            AppServices.getSettingsHelper().save();
            Activity again = startByIntent(app, FingerprintSplashActivity.class);
            app.tap(R.id.fingerprint_disable);
            app.tap(R.id.button_done);
            app.waitFor("the opt-in to close", () -> app.current() != again, 5000);
            // After declining, fingerprint is still off.
            assertFalse(prefs(app).getBoolean("fingerprint", true));
        } finally {
            app.close();
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static String text(int id) {
        // Reads a string resource through the application, for comparing with screen text.
        return AppServices.getApplication().getString(id);
    }

    /** Starts a screen by its intent, as another app or the system would. */
    private static Activity startByIntent(AppDriver app, Class<? extends Activity> type) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // NEW_TASK is required when starting an activity from the application context rather than
        // from an activity.
        context.startActivity(new Intent(context, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity screen = app.waitForActivity(type, 5000);
        // Lets the new screen settle before the caller taps on it.
        app.run(300);
        return screen;
    }

    private static SharedPreferences prefs(AppDriver app) {
        // The app's preferences file; the tests read its keys directly to check what was saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LiftmasterMyQPrefs", Context.MODE_MULTI_PROCESS);
    }

    /** Lets the question screen settle, then taps the given button of it (0: none). */
    private static void step(AppDriver app, int id) throws Exception {
        // 300 ms lets the screen from the previous tap settle before the next tap.
        app.run(300);
        if (id != 0) {
            app.tap(id);
        }
    }

    /** Presses Back on the given screen and waits until it is gone. */
    private static void back(AppDriver app, Activity screen) throws Exception {
        app.run(200);
        screen.onBackPressed();
        app.waitFor("the screen to close", () -> app.current() != screen, 5000);
    }

    /** Taps the link (clickable span) in a text of the screen in front. */
    static void tapLink(AppDriver app, int id) {
        TextView view = app.current().findViewById(id);
        // Fails with the text shown when it holds no link; only the first span is clicked.
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class);
        assertFalse("no link in " + view.getText(), spans.length == 0);
        // Calls the span's handler directly, as a tap on the link would.
        spans[0].onClick(view);
    }

    /** Chooses an item of the list dialog (context menu) shown last. */
    private static void chooseFromDialog(AppDriver app, int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // performItemClick needs the item's view, so the adapter builds one here rather than
        // relying on the list being laid out.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getItemIdAtPosition(position));
        // Idling the main looper runs what the choice posted, so the caller can check its effect
        // at once.
        shadowOf(app.current().getMainLooper()).idle();
    }
}
