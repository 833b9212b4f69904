/*
 * Runs the app's account flows end to end under Robolectric, each test building its own AppDriver
 * with a stub cloud server and closing it in a finally block. Steps act on views through the
 * driver (tap, type, menu item, opened app link) and then wait for a screen, dialog or toast;
 * results are checked both on screen and in the server's store. Registration, e-mail change and
 * invitation codes are read from the server's route parts and put into app links, so those flows
 * run with no mail. Helpers find the current screen by class name, wait for the sign-up form,
 * expect refusal dialogs, fill the sign-up fields and type four-digit passcodes.
 */
package com.veldetro.myq;

import static org.junit.Assert.*;

import android.Manifest;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.account.AccountCreateFragment;
import com.veldetro.myq.features.account.AccountEditFragment;
import com.veldetro.myq.features.account.AccountEditFragment2;
import com.veldetro.myq.features.account.AccountFragment;
import com.veldetro.myq.features.account.ChangeEmailFragment;
import com.veldetro.myq.features.account.EnvironmentManagerFragment;
import com.veldetro.myq.features.account.PasswordChangeFragment;
import com.veldetro.myq.features.account.SecuritySettingsFragment;
import com.veldetro.myq.features.login.ManagePasscodeFragment;
import com.veldetro.myq.features.account.SignUpFragment;
import com.veldetro.myq.features.account.VerifyEmailFragment;
import com.veldetro.myq.features.login.LoginFragment;
import com.veldetro.myq.features.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;
import cloudstub.MemberRoutes;
import cloudstub.ProfileRoutes;

/** The account jobs: sign-up, links, the account hub and its screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A plain substring test on the fully qualified class name in the driver's description, so
     * asking for AccountEditFragment also matches while AccountEditFragment2 is described.
     */
    private static boolean shows(AppDriver app, Class<?> fragment) {
        return app.describe().contains(fragment.getName());
    }

    /**
     * Waits for the sign-up form to finish loading: the countries come first (United States chosen),
     * then the time zones; until both spinners hold a choice the loading dialog covers the form and
     * a submit is refused as incomplete.
     */
    private static void waitForSignUpForm(AppDriver app, Class<?> fragment) throws Exception {
        // String.valueOf turns a missing country choice into the text "null", so the check is
        // false rather than throwing; the time zone only has to be chosen, not any particular one.
        app.waitFor("the sign-up form", () -> shows(app, fragment)
                && "United States".equals(String.valueOf(((Spinner) app.current()
                        .findViewById(R.id.fragment_account_create_spinner_country)).getSelectedItem()))
                && ((Spinner) app.current().findViewById(R.id.fragment_account_create_spinner_time_zone))
                        .getSelectedItem() != null, 10000);
    }

    @Test
    public void newUserSignsUpConfirmsByLinkAndSignsIn() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.waitForActivity(LoginActivity.class, 15000);
            app.tap(R.id.login_dont_have_account_text_view);
            waitForSignUpForm(app, AccountCreateFragment.class);
            app.type(R.id.fragment_account_create_firstname_edittext, "Nora");
            app.type(R.id.fragment_account_create_lastname_edittext, "New");
            app.type(R.id.fragment_account_create_email_edittext, "nora@example.com");
            app.type(R.id.fragment_account_create_password_edittext, "Door#Open1");
            app.type(R.id.fragment_account_create_confirm_password_edittext, "Door#Open1");
            app.type(R.id.fragment_account_create_zip_edittext, "60601");
            ((CheckBox) app.current().findViewById(R.id.check_acctcreate_agree)).setChecked(true);
            // All fields are filled and the terms box ticked, so this submit passes every check
            // that signUpFormRefusesBadInputAndGuidesThePassword triggers.
            app.tap(R.id.single_button);
            app.waitFor("the check-your-e-mail screen", () -> shows(app, VerifyEmailFragment.class), 10000);
            // The account exists on the server but stays inactive until the link below is opened.
            assertFalse(app.server.store.user("nora@example.com").active);

            String code = app.server.part(ProfileRoutes.class).registrationCode("nora@example.com");
            // The @ in the address is written as %40 so the query value decodes back to the plain
            // address; the code comes from the server's own record.
            app.open("assurelink://register?email=nora%40example.com&myqregcode=" + code);
            app.waitFor("the registration message", () -> app.dialogMessage() != null, 15000);
            // Opening the link is what activates the account; the dialog is answered before
            // signing in because it would cover the login form.
            assertTrue(app.server.store.user("nora@example.com").active);
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.signIn("nora@example.com", "Door#Open1");
        } finally {
            app.close();
        }
    }

    /** Taps the button and expects the screen to refuse with this message. */
    private static void refused(AppDriver app, Runnable submit, int message) throws Exception {
        submit.run();
        // A short run lets the validation dialog appear; these checks need no server answer,
        // unlike the password check in ownerChangesTheEmailAndConfirmsItByLink, which uses
        // waitFor.
        app.run(100);
        // The message must match the string resource exactly, so a changed wording fails the test.
        assertEquals(app.current().getString(message), app.dialogMessage());
        // Dismissing the dialog lets the next step type into the form again.
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Every call overwrites all six fields, last name and ZIP with fixed values, so each refusal
     * in the sign-up tests follows from the one field that changed.
     */
    private static void fill(AppDriver app, String first, String email, String password, String confirm) {
        app.type(R.id.fragment_account_create_firstname_edittext, first);
        app.type(R.id.fragment_account_create_lastname_edittext, "New");
        app.type(R.id.fragment_account_create_email_edittext, email);
        app.type(R.id.fragment_account_create_password_edittext, password);
        app.type(R.id.fragment_account_create_confirm_password_edittext, confirm);
        app.type(R.id.fragment_account_create_zip_edittext, "60601");
    }

    @Test
    public void signUpFormRefusesBadInputAndGuidesThePassword() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.waitForActivity(LoginActivity.class, 15000);
            app.tap(R.id.login_dont_have_account_text_view);
            waitForSignUpForm(app, AccountCreateFragment.class);
            Runnable submit = () -> app.tap(R.id.single_button);
            // Nothing is typed yet, so the name check is the first to fail; the order of the
            // refusals that follow shows the order of the checks: name, e-mail, password match,
            // strength, length, terms.
            refused(app, submit, R.string.EnterName);
            fill(app, "Nora", "nora@example", "Door#Open1", "Door#Open1");
            // The address has no dot after the @, which the e-mail check refuses.
            refused(app, submit, R.string.AccountEmailInvalid);
            fill(app, "Nora", "nora@example.com", "Door#Open1", "Door#Open2");
            refused(app, submit, R.string.AccountPasswordMismatch);
            fill(app, "Nora", "nora@example.com", "dooropen1", "dooropen1");
            // A matching pair with no capital and no symbol fails the strength rule before any
            // length check.
            refused(app, submit, R.string.PasswordStrength_Message);
            // 44 characters that pass the strength rule but are refused as too long.
            String tooLong = "Door#Open1-and-then-a-good-deal-longer-still";
            fill(app, "Nora", "nora@example.com", tooLong, tooLong);
            refused(app, submit, R.string.PasswordTooLongError);
            fill(app, "Nora", "nora@example.com", "Door#Open1", "Door#Open1");
            // The terms box is never ticked in this test, so the last refusal is always the terms
            // one.
            refused(app, submit, R.string.TermsOfUseError);
            // No refused submit reached the server.
            assertNull(app.server.store.user("nora@example.com"));

            // the live checklist: shown for a weak password once the field had focus, replaced by the valid note
            EditText password = app.current().findViewById(R.id.fragment_account_create_password_edittext);
            // Focus comes before the text, since the checklist is only shown once the field has
            // had focus.
            password.requestFocus();
            password.setText("door");
            View checklist = app.current().findViewById(R.id.LL_password_requirements);
            View valid = app.current().findViewById(R.id.tv_password_valid);
            assertEquals(View.VISIBLE, checklist.getVisibility());
            assertEquals(View.GONE, valid.getVisibility());
            // "door" has lowercase letters and no capitals
            assertEquals(R.drawable.ic_green_check, icon(app, R.id.password_requirement_2a));
            assertEquals(R.drawable.ic_red_x, icon(app, R.id.password_requirement_2b));
            // A password that meets every rule hides the checklist and shows the single valid note
            // instead.
            password.setText("Door#Open1");
            assertEquals(View.GONE, checklist.getVisibility());
            assertEquals(View.VISIBLE, valid.getVisibility());
        } finally {
            app.close();
        }
    }

    /** The resource of the icon a checklist row shows. */
    private static int icon(AppDriver app, int row) {
        TextView v = app.current().findViewById(row);
        // getCompoundDrawables returns left, top, right, bottom, so index 0 is the row's left
        // icon; the shadow reports the drawable resource it was made from.
        return org.robolectric.Shadows.shadowOf(v.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void invitedUserSignsUpFromTheInvitationLink() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // an earlier sign-in on this phone left the server's v5 features on
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            // The stub holds a pending member for this address on account acct-1; its id goes into
            // the link.
            String invitation = app.server.part(MemberRoutes.class).member("acct-1", "expired@example.com").id;
            app.open("assurelink://invite?email=expired%40example.com&invitationId=" + invitation + "&from=Olivia");
            // Opening the invitation returns the app to the login screen, which greets the invitee
            // and prefills the address.
            LoginActivity login = app.waitForActivity(LoginActivity.class, 15000);
            app.waitFor("the invitation greeting", () -> app.describe()
                    .contains(login.getString(R.string.Account_Linking_Login)), 5000);
            assertEquals("expired@example.com", ((EditText) login.findViewById(R.id.username)).getText().toString());

            app.tap(R.id.login_dont_have_account_text_view);
            // This path uses SignUpFragment, not AccountCreateFragment, and submits from a menu
            // item instead of a button.
            waitForSignUpForm(app, SignUpFragment.class);
            Runnable submit = () -> app.menu(R.id.submit);
            // A password alone is still refused for the missing name.
            app.type(R.id.fragment_account_create_password_edittext, "Door#Open1");
            refused(app, submit, R.string.EnterName);
            // The confirmation has a zero where the password has the letter O.
            fill(app, "Eve", "expired@example.com", "Door#Open1", "Door#0pen1");
            refused(app, submit, R.string.AccountPasswordMismatch);
            fill(app, "Eve", "expired@example.com", "Door#Open1", "Door#Open1");
            // No terms box is ticked on this path, yet the submit goes through.
            submit.run();
            // the invited address signs up: back to the login screen, the invitation taken up
            app.waitFor("the login form", () -> shows(app, LoginFragment.class), 10000);
            assertNotNull(app.server.store.user("expired@example.com"));
            assertTrue(app.server.part(MemberRoutes.class).member("acct-1", "expired@example.com").accepted);
        } finally {
            app.close();
        }
    }

    /** Signs in as the owner and opens an entry of the drawer's Account hub. */
    private static void openAccountEntry(AppDriver app, int row, Class<?> screen) throws Exception {
        // Launches and signs in on every call, so it also serves after newProcess to reach the
        // screen again.
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.tap(R.id.account_view);
        app.waitFor("the account hub", () -> shows(app, AccountFragment.class), 5000);
        app.tap(row);
        app.waitFor(screen.getSimpleName(), () -> shows(app, screen), 5000);
    }

    @Test
    public void ownerEditsTheProfile() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openAccountEntry(app, R.id.row_account_edit, AccountEditFragment.class);
            // The stub's stored city appears once the profile has loaded from the server.
            app.waitFor("the profile", () -> app.describe().contains("Springfield"), 5000);
            app.type(R.id.account_first_name, "");
            app.tap(R.id.single_button);
            // An empty first name is refused on screen before anything is sent.
            app.run(200);
            assertEquals(app.current().getString(R.string.EnterName), app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.type(R.id.account_first_name, "Olive");
            app.type(R.id.account_city, "Shelbyville");
            ((CompoundButton) app.current().findViewById(R.id.fragment_edit_account_email_checkbox)).setChecked(true);
            app.tap(R.id.single_button);
            app.waitFor("the account hub again", () -> shows(app, AccountFragment.class), 10000);
            assertEquals("Olive", app.server.store.user("owner@example.com").firstName);
            // Both the name and the city changed on the server after a single save.
            assertEquals("Shelbyville", app.server.store.user("owner@example.com").address.optString("City"));
            // reopened at the next start, the form shows the choice again
            app.newProcess();
            openAccountEntry(app, R.id.row_account_edit, AccountEditFragment.class);
            app.waitFor("the profile again", () -> app.describe().contains("Shelbyville"), 5000);
            assertTrue(((CompoundButton) app.current().findViewById(R.id.fragment_edit_account_email_checkbox)).isChecked());
            // and the owner can take the choice back
            ((CompoundButton) app.current().findViewById(R.id.fragment_edit_account_email_checkbox)).setChecked(false);
            app.tap(R.id.single_button);
            app.waitFor("the account hub again", () -> shows(app, AccountFragment.class), 10000);
            app.newProcess();
            openAccountEntry(app, R.id.row_account_edit, AccountEditFragment.class);
            app.waitFor("the profile again", () -> app.describe().contains("Shelbyville"), 5000);
            // Unticking it is kept across a restart too.
            assertFalse(((CompoundButton) app.current().findViewById(R.id.fragment_edit_account_email_checkbox)).isChecked());
        } finally {
            app.close();
        }
    }

    @Test
    public void ownerChangesTheEmailAndConfirmsItByLink() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openAccountEntry(app, R.id.row_change_email, ChangeEmailFragment.class);
            Runnable next = () -> app.tap(R.id.button_right);
            app.type(R.id.edit_email_new, "olivia@example.com");
            // The confirmation differs in its domain ending, so the mismatch refusal comes first.
            app.type(R.id.edit_email_confirm_new, "olivia@example.org");
            app.type(R.id.edit_email_password, "Garage#2024");
            refused(app, next, R.string.AccountNewEmailMismatch);
            // The confirmation now differs from the new address only by a capital letter, and the
            // next refusal is about the password, so this check accepts a difference in case.
            app.type(R.id.edit_email_confirm_new, "Olivia@example.com");
            app.type(R.id.edit_email_password, "wrong#Pass1");
            next.run();
            String incorrect = app.current().getString(R.string.AccountPasswordIncorrect);
            // The password is checked against the server, so the test waits for the answer instead
            // of a fixed short run.
            app.waitFor("the password refusal", () -> incorrect.equals(app.dialogMessage()), 10000);
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.type(R.id.edit_email_password, "Garage#2024");
            next.run();
            String progress = app.current().getString(R.string.ChangingEmail);
            // A progress message shows first; the wait skips it and stops at the next message,
            // which must name the new address.
            app.waitFor("the check-your-e-mail note", () -> app.dialogMessage() != null
                    && !progress.equals(app.dialogMessage()), 10000);
            ProfileRoutes profile = app.server.part(ProfileRoutes.class);
            // The server keeps the pending change keyed by the new address, with the old one
            // recorded.
            assertEquals("owner@example.com", profile.emailChange("olivia@example.com").oldEmail);
            assertTrue(app.dialogMessage().contains("olivia@example.com"));
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);

            app.open("assurelink://confirm?email=olivia%40example.com&confirmationCode="
                    + profile.emailChangeCode("olivia@example.com"));
            app.waitFor("the changed address", () -> app.server.store.user("olivia@example.com") != null, 15000);
            // After confirming, the account is found under the new address only.
            assertNull(app.server.store.user("owner@example.com"));
            app.waitFor("the confirmation toast", () -> ShadowToast.getLatestToast() != null
                    && ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText()
                    .toString().contains("olivia@example.com"), 5000);
        } finally {
            app.close();
        }
    }

    @Test
    public void ownerChangesThePasswordAndSignsInWithIt() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openAccountEntry(app, R.id.row_change_password, PasswordChangeFragment.class);
            Runnable next = () -> app.tap(R.id.button_right);
            app.type(R.id.edit_password, "Garage#2025");
            app.type(R.id.edit_password_new, "Gate#Shut99");
            app.type(R.id.edit_password_confirm, "Gate#Shut99");
            // A wrong current password with a valid, matching new pair shows that the current
            // password is checked first.
            refused(app, next, R.string.AccountPasswordIncorrect);
            app.type(R.id.edit_password, "Garage#2024");
            app.type(R.id.edit_password_confirm, "Gate#Shut98");
            // The current password is now right, so the differing confirmation is refused next.
            refused(app, next, R.string.AccountPasswordMismatch);
            app.type(R.id.edit_password_new, "gateshut");
            app.type(R.id.edit_password_confirm, "gateshut");
            // A matching weak pair comes to the strength check last.
            refused(app, next, R.string.PasswordStrength_Message);
            app.type(R.id.edit_password_new, "Gate#Shut99");
            app.type(R.id.edit_password_confirm, "Gate#Shut99");
            next.run();
            app.waitFor("the new password on the server",
                    () -> "Gate#Shut99".equals(app.server.store.user("owner@example.com").password), 10000);

            // Launching again and signing in with the new password shows that the server and the
            // app agree on it.
            app.launch();
            app.signIn("owner@example.com", "Gate#Shut99");
        } finally {
            app.close();
        }
    }

    private static void enterPin(AppDriver app, String pin) throws Exception {
        // Passcodes are exactly four digits; pin.substring(i, i + 1) puts one digit in each box,
        // so "2468" fills them with 2, 4, 6 and 8.
        int[] boxes = {R.id.passcode1, R.id.passcode2, R.id.passcode3, R.id.passcode4};
        for (int i = 0; i < 4; i++) {
            EditText box = app.current().findViewById(boxes[i]);
            // Each box takes focus before its digit, as a user moving box to box would.
            box.requestFocus();
            box.setText(pin.substring(i, i + 1));
        }
        // The pause lets the screen act on the full passcode before the caller looks at it.
        app.run(300);
    }

    @Test
    public void ownerSetsAPasscodeThatTheNextStartAsksFor() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openAccountEntry(app, R.id.row_security, SecuritySettingsFragment.class);
            CompoundButton passcode = app.current().findViewById(R.id.security_passcode).findViewById(R.id.switch_button);
            passcode.setChecked(true);
            app.waitFor("the passcode screen", () -> shows(app, ManagePasscodeFragment.class), 5000);
            enterPin(app, "2468");
            // After the first entry the same screen asks again, now headed for re-entry.
            assertEquals("Re-enter Passcode", ((TextView) app.current().findViewById(R.id.passcode_header)).getText().toString());
            enterPin(app, "1357");
            // A second entry that differs is refused; the two entries that follow show the flow
            // starts over from the first entry.
            assertEquals(app.current().getString(R.string.PinMatchFail), app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            enterPin(app, "2468");
            enterPin(app, "2468");
            app.waitFor("the security screen again", () -> shows(app, SecuritySettingsFragment.class), 5000);
            // The passcode is saved on the device, so the next launch asks for it.
            assertTrue(AppServices.getSettingsHelper().hasPasscode());

            app.launch();
            LoginActivity login = app.waitForActivity(LoginActivity.class, 15000);
            // The login screen shows the passcode form instead of asking for a password; the right
            // passcode leads straight home.
            app.waitFor("the passcode form", () -> login.findViewById(R.id.passcode_form).isShown(), 5000);
            enterPin(app, "2468");
            app.waitFor("the home screen", () -> app.current() instanceof HomeTabsActivity, 15000);

            // turning it off asks for it first
            app.tap(R.id.account_view);
            app.waitFor("the account hub", () -> shows(app, AccountFragment.class), 5000);
            app.tap(R.id.row_security);
            app.waitFor("the security screen", () -> shows(app, SecuritySettingsFragment.class), 5000);
            app.tap(R.id.security_passcode);
            app.waitFor("the passcode screen", () -> shows(app, ManagePasscodeFragment.class), 5000);
            // Turning the passcode off first asks for the current one, and a wrong one is refused.
            enterPin(app, "1111");
            assertEquals(app.current().getString(R.string.InvalidPin), app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            enterPin(app, "2468");
            // Only after the right passcode does the turn-off control end the passcode.
            app.tap(R.id.turn_passcode_off);
            app.waitFor("the security screen again", () -> shows(app, SecuritySettingsFragment.class), 5000);
            assertFalse(AppServices.getSettingsHelper().hasPasscode());
        } finally {
            app.close();
        }
    }

    @Test
    public void registrationLinkWithAWrongCodeIsRefused() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // Opened without signing in; the stub already holds this address as an inactive
            // account.
            app.open("assurelink://register?email=pending%40example.com&myqregcode=NOT-THE-CODE");
            app.waitFor("the refusal", () -> app.dialogMessage() != null, 15000);
            assertTrue(app.dialogMessage().startsWith("The registration code is not valid."));
            // The wrong code leaves the account inactive.
            assertFalse(app.server.store.user("pending@example.com").active);
        } finally {
            app.close();
        }
    }

    @Test
    public void environmentPickerSwitchIsKept() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openAccountEntry(app, R.id.row_environment_manager, EnvironmentManagerFragment.class);
            CompoundButton picker = app.current().findViewById(R.id.include_envmanager_show_env_picker)
                    .findViewById(R.id.switch_button);
            // The picker switch starts off for this account.
            assertFalse(picker.isChecked());
            picker.setChecked(true);
            app.tap(R.id.button_right);
            app.waitFor("the account hub again", () -> shows(app, AccountFragment.class), 5000);
            // A fresh AppSettings loaded from storage shows that the choice was written out, not
            // only held by the open screen.
            AppSettings saved = new AppSettings(app.current());
            saved.load();
            assertTrue(saved.isShowEnvironmentPicker());
        } finally {
            app.close();
        }
    }

    @Test
    public void fingerprintLoginNeedsAnEnrolledFingerAndReplacesThePasscode() throws Exception {
        AppDriver app = new AppDriver();
        try {
            ShadowFingerprintManager reader = Shadow.extract(RuntimeEnvironment.getApplication()
                    .getSystemService(FingerprintManager.class));
            // The reader is present but no finger is enrolled yet.
            reader.setIsHardwareDetected(true);
            // a normal permission, granted when the app is installed
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
            openAccountEntry(app, R.id.row_security, SecuritySettingsFragment.class);
            AppSettings settings = AppServices.getSettingsHelper();
            // A passcode is set directly so the test can show that turning fingerprint on replaces
            // it.
            settings.setPasscode("2468");
            settings.setPasscodeEnabled(true);
            CompoundButton fingerprint = app.current().findViewById(R.id.security_fingerprint).findViewById(R.id.switch_button);
            assertTrue(fingerprint.isShown());

            fingerprint.setChecked(true);
            app.run(200);
            // With no enrolled finger, turning the switch on shows an enroll prompt and leaves the
            // switch off and the passcode kept.
            assertEquals(app.current().getString(R.string.enroll_fingerprint), app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            assertFalse(fingerprint.isChecked());
            assertTrue(settings.hasPasscode());

            reader.setDefaultFingerprints(1);
            // With one finger enrolled the switch stays on, fingerprint sign-in is saved and the
            // passcode is cleared.
            fingerprint.setChecked(true);
            assertTrue(settings.hasFingerprint());
            assertFalse(settings.hasPasscode());
        } finally {
            app.close();
        }
    }

    @Test
    public void ownerRenamesTheAccountInTheNewProfileEditor() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // Adding the new_account_edit feature makes the Account hub's edit row open
            // AccountEditFragment2 instead of AccountEditFragment.
            app.server.setFeatures(CloudServer.ALL_FEATURES + ",new_account_edit");
            openAccountEntry(app, R.id.row_account_edit, AccountEditFragment2.class);
            app.waitFor("the profile", () -> app.describe().contains("Owner Home"), 5000);
            // A name of only spaces counts as empty and is refused.
            app.type(R.id.account_name, "  ");
            app.menu(R.id.save);
            app.run(200);
            assertEquals(app.current().getString(R.string.EnterAccountName), app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.type(R.id.account_name, "Lake House");
            app.menu(R.id.save);
            // The rename reaches the server's record for acct-1 before the hub is shown again.
            app.waitFor("the account renamed", () -> "Lake House".equals(app.server.store.accounts.get("acct-1").name), 10000);
            app.waitFor("the account hub again", () -> shows(app, AccountFragment.class), 10000);
        } finally {
            app.close();
        }
    }
}
