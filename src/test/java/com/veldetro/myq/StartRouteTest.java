/*
 * Checks where a launch or a deep link leads and when the app asks for the password again, under
 * Robolectric through an AppDriver and the log and store of its server. count matches request
 * lines by prefix, so lines carrying a query string still count, and validations sums the v4 and
 * v5 sign-in endpoints. signInRemembered sets up a session that the next launch resumes by itself.
 * The tests then change the server's features, the stored login flags or the server's tokens and
 * check which requests and screens follow.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloudstub.CloudServer;
import cloudstub.ProfileRoutes;

/** Where the launcher and links lead, the sign-in gates inside the app, renewed and forced-out sessions. */
@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {
    private static final String OWNER = "owner@example.com";
    private static final String PASSWORD = "Garage#2024";

    /**
     * Prefix match: any logged line that starts with the request counts, whatever follows it.
     */
    private static long count(AppDriver app, String request) {
        return app.server.getLog().stream().filter(r -> r.startsWith(request)).count();
    }

    private static long validations(AppDriver app) {
        return count(app, "POST /api/v4/User/Validate") + count(app, "POST /api/v5/login");
    }

    /**
     * Reads a text view of the screen currently in front; the cast fails if that id is not a
     * TextView there.
     */
    private static String field(AppDriver app, int id) {
        return ((TextView) app.current().findViewById(id)).getText().toString();
    }

    /** Signs in with "remember me" on, so the next launch signs in by itself. */
    private static HomeTabsActivity signInRemembered(AppDriver app) throws Exception {
        app.launch();
        app.waitForActivity(LoginActivity.class, 15000);
        // Remember me starts unchecked, so one tap turns it on.
        app.tap(R.id.login_remember_checkbox);
        return app.signIn(OWNER, PASSWORD);
    }

    @Test
    public void linksOpenTheLoginScreenForTheirJob() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // A registration code the profile routes issue for the pending account; the link
            // carrying it completes the registration, which the store's active flag confirms
            // below.
            String code = app.server.part(ProfileRoutes.class).registrationCode("pending@example.com");
            // The email parameter is percent-encoded, %40 standing for the at sign.
            app.open(Uri.parse("assurelink://open?email=pending%40example.com&myqregcode=" + code));
            app.waitForActivity(LoginActivity.class, 15000);
            app.waitFor("the registration answer", () -> app.alert() != null, 15000);
            assertTrue(app.alert(), app.alert().startsWith("Registration Complete"));
            assertEquals("pending@example.com", field(app, R.id.username));
            assertTrue(app.server.store.user("pending@example.com").active);

            app.open(Uri.parse("assurelink://open?email=guest%40example.com&invitationId=inv-7&from=owner"));
            // Waits for the username as well as the screen, because a login activity is already in
            // front from the previous link.
            app.waitFor("the invitation's login", () -> app.current() instanceof LoginActivity
                    && "guest@example.com".equals(field(app, R.id.username)), 15000);
            // An invitation link fills the username and shows the linking greeting.
            assertEquals("Sign in to link your account.", field(app, R.id.text_login_greeting));

            app.open(Uri.parse("assurelink://open?email=new%40example.com&confirmationCode=C-12"));
            app.waitFor("the confirmation's login", () -> app.current() instanceof LoginActivity
                    && "new@example.com".equals(field(app, R.id.username)), 15000);
            // A confirmation link fills the username but leaves the greeting empty.
            assertEquals("", field(app, R.id.text_login_greeting));
        } finally {
            app.close();
        }
    }

    @Test
    public void forcedSignOutAtLaunchClearsTheSession() throws Exception {
        AppDriver app = new AppDriver();
        try {
            signInRemembered(app);
            // Adding this flag to all features makes the next launch end the remembered session.
            app.server.setFeatures(CloudServer.ALL_FEATURES + ",final_release_assurelink_migration");
            app.launch();
            app.waitForActivity(LoginActivity.class, 15000);
            // The launch still signs in once with the remembered credentials before sending the
            // user out, which gives the second request.
            assertEquals(2, validations(app));
            AppSettings settings = AppServices.getSettingsHelper();
            // Both stored credentials are cleared, not only the form fields.
            assertNull(settings.getUsername());
            assertNull(settings.getPassword());
            assertEquals("", field(app, R.id.username));
            app.signIn(OWNER, PASSWORD);
            // A fresh sign-in stores the username again, read through the same settings object.
            assertEquals(OWNER, settings.getUsername());
        } finally {
            app.close();
        }
    }

    @Test
    public void accountAndDoorAskForTheLoginAgainWhenTheSettingsSaySo() throws Exception {
        AppDriver app = new AppDriver();
        try {
            signInRemembered(app);
            AppSettings settings = AppServices.getSettingsHelper();
            // These two flags make the door command and the account view each ask for the password
            // first; they are saved so the running app reads them.
            settings.setLoginFlag(1, true);
            settings.setLoginFlag(2, true);
            settings.save();

            app.waitFor("the door", () -> app.findText("Left Door") != null, 10000);
            // The card is the parent of the door's title, and its icon is the control that sends
            // the command.
            View card = (View) app.findText("Left Door").getParent();
            app.touch(card.findViewById(R.id.device_icon));
            app.waitForActivity(LoginActivity.class, 5000);
            assertEquals("Please sign in to control Left Door.", field(app, R.id.text_login_greeting));
            // The door is still closed: the command waits until the sign-in is done.
            assertEquals("closed", app.server.store.device("CG0000000101").state.get("door_state"));
            app.signIn(OWNER, PASSWORD);
            app.waitFor("the door to open", () -> !"closed".equals(
                    app.server.store.device("CG0000000101").state.get("door_state")), 10000);
            // Each gate's sign-in is a real server sign-in: this one is the second, and the
            // account gate below makes the third.
            assertEquals(2, validations(app));

            app.tap(R.id.account_view);
            app.waitForActivity(LoginActivity.class, 5000);
            assertEquals("Please sign in to view your account.", field(app, R.id.text_login_greeting));
            HomeTabsActivity home = app.signIn(OWNER, PASSWORD);
            // The sign-in returns to home, where the account fragment appears once the request it
            // held goes ahead.
            app.waitFor("the account", () -> home.getSupportFragmentManager().findFragmentByTag("account") != null, 5000);
            assertEquals(3, validations(app));
        } finally {
            app.close();
        }
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheRequestSentAgain() throws Exception {
        // The renewal scenario with every feature announced.
        renewsAnExpiredSession(CloudServer.ALL_FEATURES);
    }

    @Test
    public void anExpiredV4SessionIsRenewedAndTheRequestSentAgain() throws Exception {
        // The same scenario with a single feature flag announced instead of all of them.
        renewsAnExpiredSession("enable_mu");
    }

    /** A door tapped after the server dropped the session: the app signs in again and sends the command. */
    private static void renewsAnExpiredSession(String features) throws Exception {
        AppDriver app = new AppDriver();
        try {
            // Set before the first launch so the app reads the features when it signs in.
            app.server.setFeatures(features);
            signInRemembered(app);
            app.waitFor("the door", () -> app.findText("Left Door") != null, 10000);
            // Expires the tokens in the server's store; the app still holds its old session.
            app.server.store.expireTokens();
            // Index of the first request sent after the expiry.
            int expired = app.server.getLog().size();
            View card = (View) app.findText("Left Door").getParent();
            app.touch(card.findViewById(R.id.device_icon));
            app.waitFor("the door to open", () -> !"closed".equals(
                    app.server.store.device("CG0000000101").state.get("door_state")), 15000);
            // At least the first sign-in and the renewal; more are allowed.
            assertTrue(validations(app) >= 2);
            assertTrue(app.current() instanceof HomeTabsActivity);
            // each request the server refused went again after the new sign-in
            List<String> log = app.server.getLog();
            // Scans forward from the expiry to the first sign-in request; running past the end of
            // the log throws, which fails the test when no renewal was logged.
            int login = expired;
            while (!log.get(login).startsWith("POST /api/v4/User/Validate") && !log.get(login).startsWith("POST /api/v5/login")) {
                login++;
            }
            // At least one request must have been refused before the renewal.
            assertTrue(log.toString(), login > expired);
            // Each request between the expiry and the renewal must appear again after it, that is,
            // it was resent; matching is by exact line, so one resend satisfies several identical
            // refusals.
            for (String refused : log.subList(expired, login)) {
                assertTrue(log.toString(), log.subList(login + 1, log.size()).contains(refused));
            }
        } finally {
            app.close();
        }
    }
}
