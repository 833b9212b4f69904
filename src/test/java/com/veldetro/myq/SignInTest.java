/*
 * Drives the login screen end to end under Robolectric through an AppDriver, then checks the
 * outcome through the AppServices settings and the log and store of app.server. The validations
 * helper counts both sign-in endpoints, v4 validate and v5 login, so a test can assert how many
 * real sign-ins each step caused, whichever endpoint the app chose. Every test builds its own
 * driver and closes it in finally. The passcode and fingerprint tests first sign in and store the
 * alternate method through signInAndStore, then relaunch to reach it.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Signing in from the login screen: e-mail and password, passcode, fingerprint, reset and activation. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * These credentials sign in successfully in every test here; other accounts below are used
     * only to draw a server error or a not-activated answer.
     */
    private static final String OWNER = "owner@example.com";
    private static final String PASSWORD = "Garage#2024";

    /**
     * Exact string equality: a logged line with anything after the path is not counted. Both
     * endpoints are summed because the same sign-in may go through either.
     */
    private static long validations(AppDriver app) {
        return app.server.getLog().stream().filter(r -> r.equals("POST /api/v4/User/Validate")
                || r.equals("POST /api/v5/login")).count();
    }

    /**
     * Used for the first launch and for each relaunch alike; fails if the login activity is not in
     * front within 15 seconds.
     */
    private static LoginActivity loginScreen(AppDriver app) throws Exception {
        app.launch();
        return app.waitForActivity(LoginActivity.class, 15000);
    }

    @Test
    public void signInWithRememberMeSignsInAtTheNextLaunch() throws Exception {
        AppDriver app = new AppDriver();
        try {
            LoginActivity login = loginScreen(app);
            CheckBox remember = login.findViewById(R.id.login_remember_checkbox);
            // The box starts unchecked, so the single tap below turns remember me on rather than
            // off.
            assertFalse(remember.isChecked());
            app.tap(R.id.login_remember_checkbox);
            app.signIn(OWNER, PASSWORD);
            AppSettings settings = AppServices.getSettingsHelper();
            // Remembered login means the next launch skips the form, so loginLaunch stays off and
            // the username stays stored.
            assertTrue(settings.isRememberLogin());
            assertFalse(settings.isLoginLaunch());
            assertEquals(OWNER, settings.getUsername());
            // One request so far: the sign-in itself.
            assertEquals(1, validations(app));

            app.launch();
            // The relaunch signs in by itself with the stored credentials, which shows up as the
            // second sign-in request.
            app.waitFor("the next screen", () -> app.current() instanceof HomeTabsActivity, 15000);
            assertEquals(2, validations(app));

            // a password changed elsewhere: the launch falls back to the login screen
            app.server.store.user(OWNER).password = "Changed#2024";
            loginScreen(app);
            // Three requests prove the relaunch did send the stale password before falling back,
            // rather than skipping the request.
            assertEquals(3, validations(app));
        } finally {
            app.close();
        }
    }

    @Test
    public void signInWithoutRememberMeAsksAgainAtTheNextLaunch() throws Exception {
        AppDriver app = new AppDriver();
        try {
            loginScreen(app);
            app.signIn(OWNER, PASSWORD);
            AppSettings settings = AppServices.getSettingsHelper();
            assertFalse(settings.isRememberLogin());
            // Without remember me, loginLaunch stays on, which sends the next launch to the login
            // form.
            assertTrue(settings.isLoginLaunch());

            LoginActivity login = loginScreen(app);
            // The relaunch shows an empty password field and sends nothing, so the count is still
            // 1.
            assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
            assertEquals(1, validations(app));

            // the next sign-in goes through the v5 API the server announced
            app.type(R.id.username, OWNER);
            app.type(R.id.password, "Wrong#2024");
            app.tap(R.id.login_button);
            app.waitFor("the server's error", () -> app.alert() != null, 15000);
            assertTrue(app.alert(), app.alert().contains("The e-mail address or password is incorrect."));
            // Exactly one v5 login in the log, and it belongs to this wrong-password attempt, so
            // the earlier sign-in must have used the v4 validate request.
            assertEquals(1, app.server.getLog().stream().filter(r -> r.equals("POST /api/v5/login")).count());
        } finally {
            app.close();
        }
    }

    @Test
    public void loginFormIsCheckedAndTheServersErrorShown() throws Exception {
        AppDriver app = new AppDriver();
        try {
            loginScreen(app);
            // Each row holds the username, the password and the expected end of the alert;
            // endsWith allows a title before the message.
            String[][] cases = {
                    {"", PASSWORD, "Please enter a valid email address."},
                    {"owner@example", PASSWORD, "Please enter a valid email address."},
                    {OWNER, "", "Please enter your password."},
            };
            for (String[] c : cases) {
                app.type(R.id.username, c[0]);
                app.type(R.id.password, c[1]);
                app.tap(R.id.login_button);
                assertTrue(app.alert(), app.alert().endsWith(c[2]));
                // Dismissing the alert is needed so that the next row's app.alert() reads the new
                // one.
                app.answer(DialogInterface.BUTTON_POSITIVE);
            }
            // All three checks happen on the device: none of the rows reached the server.
            assertEquals(0, validations(app));

            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Kept so the real network can be restored after the offline case.
            NetworkInfo network = cm.getActiveNetworkInfo();
            // The username left by the last row is the valid one and a password is typed next, so
            // only the missing connection can cause this alert.
            shadowOf(cm).setActiveNetworkInfo(null);
            app.type(R.id.password, PASSWORD);
            app.tap(R.id.login_button);
            assertEquals("No Connection: No internet connection. Please check your network.", app.alert());
            app.answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(0, validations(app));

            // Back online, a wrong password reaches the server once, and the refusal keeps the
            // user on the login screen.
            shadowOf(cm).setActiveNetworkInfo(network);
            app.type(R.id.password, "Wrong#2024");
            app.tap(R.id.login_button);
            app.waitFor("the server's error", () -> app.alert() != null, 15000);
            assertTrue(app.alert(), app.alert().endsWith("The e-mail address or password is incorrect."));
            assertEquals(1, validations(app));
            assertTrue(app.current() instanceof LoginActivity);
        } finally {
            app.close();
        }
    }

    @Test
    public void notActivatedUserCanHaveTheActivationMailSentAgain() throws Exception {
        AppDriver app = new AppDriver();
        try {
            loginScreen(app);
            // This account exists but is not activated, so the sign-in is answered with a question
            // instead of a plain error.
            app.type(R.id.username, "pending@example.com");
            app.type(R.id.password, PASSWORD);
            app.tap(R.id.login_button);
            app.waitFor("the not-activated question", () -> app.alert() != null, 15000);
            assertTrue(app.alert(), app.alert().startsWith("Account Not Activated"));
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the activation answer", () -> app.alert() != null
                    && app.alert().startsWith("Activation Email Sent"), 15000);
            // The store records each address an activation mail went to; the list holds exactly
            // this one, so the mail was sent once.
            assertEquals("[pending@example.com]", app.server.store.activationMails.toString());
        } finally {
            app.close();
        }
    }

    @Test
    public void forgotPasswordAsksTheServerForAReset() throws Exception {
        AppDriver app = new AppDriver();
        try {
            loginScreen(app);
            // An incomplete address: forgot password first asks for confirmation, answered on the
            // next line, and then the address check rejects it.
            app.type(R.id.username, "owner@");
            app.tap(R.id.login_forgot_password_button);
            app.answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(app.alert(), app.alert().endsWith("Please enter a valid email address."));
            app.answer(DialogInterface.BUTTON_POSITIVE);

            // A well-formed but unknown address passes the device check and reaches the server,
            // whose error text is shown.
            app.type(R.id.username, "nobody@example.com");
            app.tap(R.id.login_forgot_password_button);
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the server's error", () -> app.alert() != null, 15000);
            assertTrue(app.alert(), app.alert().endsWith("No user with that e-mail address."));
            app.answer(DialogInterface.BUTTON_POSITIVE);

            app.type(R.id.username, OWNER);
            app.tap(R.id.login_forgot_password_button);
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the reset answer", () -> app.alert() != null
                    && app.alert().startsWith("Reset Password"), 15000);
            // Only the known owner produced a reset: the unknown address from the step before is
            // not in the list.
            assertEquals("[" + OWNER + "]", app.server.store.passwordResets.toString());
        } finally {
            app.close();
        }
    }

    /** Signs in without "remember me" and stores a passcode or fingerprint sign-in, as the security settings do. */
    private static void signInAndStore(AppDriver app, String passcode, boolean fingerprint) throws Exception {
        loginScreen(app);
        app.signIn(OWNER, PASSWORD);
        AppSettings settings = AppServices.getSettingsHelper();
        // A null passcode leaves the passcode settings untouched, as the fingerprint-only test
        // needs.
        if (passcode != null) {
            settings.setPasscode(passcode);
            settings.setPasscodeEnabled(true);
        }
        settings.setFingerprint(fingerprint);
        // Saving persists the changes so the next launch's login screen reads them.
        settings.save();
    }

    /**
     * Sets one digit at a time into whichever field holds focus, so it relies on the passcode form
     * moving focus to the next digit field after each entry; a four-digit PIN fills four fields.
     */
    private static void enterPin(AppDriver app, String pin) {
        for (char c : pin.toCharArray()) {
            ((EditText) app.current().getWindow().getDecorView().findFocus()).setText(String.valueOf(c));
        }
    }

    @Test
    public void passcodeSignsInAndTheFourthWrongOneFallsBackToThePassword() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // The sign-in is request 1; the stored passcode makes the next launch show the
            // passcode form instead of the password form.
            signInAndStore(app, "2580", false);
            LoginActivity login = loginScreen(app);
            // Gives the passcode form time to appear before it is checked.
            app.run(300);
            assertTrue(login.findViewById(R.id.passcode_form).isShown());
            enterPin(app, "2580");
            app.waitForActivity(HomeTabsActivity.class, 15000);
            // The right passcode signs in with the stored credentials, which is the second
            // request.
            assertEquals(2, validations(app));

            login = loginScreen(app);
            app.run(300);
            // Each of three wrong PINs gives an alert and keeps the passcode form; the fourth
            // below switches to the password form.
            for (int i = 1; i <= 3; i++) {
                enterPin(app, "1111");
                assertTrue(app.alert(), app.alert().endsWith("Incorrect passcode."));
                app.answer(DialogInterface.BUTTON_POSITIVE);
                assertTrue(login.findViewById(R.id.passcode_form).isShown());
            }
            enterPin(app, "1111");
            // The fourth wrong PIN is not followed by answering an alert, and it sends nothing:
            // the count stays at 2.
            assertFalse(login.findViewById(R.id.passcode_form).isShown());
            assertTrue(login.findViewById(R.id.layout_login_form).isShown());
            // The password form comes up empty, username included.
            assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
            assertEquals(2, validations(app));
            // From the password form the alternate link offers the passcode again, and tapping it
            // brings the passcode form back.
            assertEquals("Sign in using passcode", ((TextView) login.findViewById(R.id.text_login_alternate)).getText().toString());
            app.tap(R.id.layout_login_alternate);
            assertTrue(login.findViewById(R.id.passcode_form).isShown());
        } finally {
            app.close();
        }
    }

    @Test
    public void fingerprintSignsIn() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // Fingerprint sign-in needs the permission, detected hardware and at least one
            // enrolled fingerprint; all three are set before the app reads them at launch.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
            ShadowFingerprintManager fingerprints = Shadow.extract(
                    RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
            fingerprints.setIsHardwareDetected(true);
            fingerprints.setDefaultFingerprints(1);
            // A null passcode means only fingerprint sign-in is stored.
            signInAndStore(app, null, true);
            LoginActivity login = loginScreen(app);
            app.run(300);
            TextView status = login.findViewById(R.id.fingerprint_status);
            assertTrue(login.findViewById(R.id.layout_fingerform).isShown());
            // A failed read shows the not-recognised status and sends nothing, so the count stays
            // at the first sign-in.
            fingerprints.authenticationFails();
            assertEquals(login.getString(R.string.fingerprint_not_recognized), status.getText().toString());
            assertEquals(1, validations(app));
            // A successful read signs in with the stored credentials, the second request, and
            // opens the home screen.
            fingerprints.authenticationSucceeds();
            app.waitForActivity(HomeTabsActivity.class, 15000);
            assertEquals(2, validations(app));
        } finally {
            app.close();
        }
    }
}
