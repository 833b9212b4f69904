/*
 * Robolectric tests that drive the app through an AppDriver against a stub cloud server to check
 * account sharing: an owner managing users and invitations, a guest answering an invitation and
 * switching accounts, the multi-user prompts and overlays, and moving an account to the newer app.
 * Each test builds its own driver, may change the server's store, members or feature flags before
 * launch, and steps through screens with the private helpers. It then asserts on on-screen text
 * and on the records kept by MemberRoutes and Store. The helpers that call launch themselves
 * expect a fresh driver, and close() in finally runs even when an assertion fails.
 */
package com.veldetro.myq;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.multiuser.ConfirmInvitationFragment;
import com.veldetro.myq.features.account.AccountInvitationsFragment;
import com.veldetro.myq.features.account.GuestDetailsFragment;
import com.veldetro.myq.features.multiuser.SwitchAccountDialog;
import com.veldetro.myq.features.splashscreen.MultiuserOverlayFragment;
import com.veldetro.myq.features.migrateusers.MigrateUsersActivity;
import com.veldetro.myq.features.migrateusers.VerifyMyqLoginFragment;
import com.veldetro.myq.features.multiuser.InviteUserFragment;
import com.veldetro.myq.features.multiuser.ManageAccessLevelFragment;
import com.veldetro.myq.features.multiuser.ManageUsersFragment;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.features.migrateusers.ConfirmAccountTransferFragment;
import com.veldetro.myq.features.migrateusers.DownloadMyqFragment;
import com.veldetro.myq.features.splashscreen.MultiuserMainFragment;
import com.veldetro.myq.features.splashscreen.MultiuserMenuFragment;
import com.veldetro.myq.features.splashscreen.MultiuserOnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;
import cloudstub.MemberRoutes;
import cloudstub.Store;

/** Sharing the account: members, invitations, access levels, guest access, switching accounts, migration. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * A plain substring test of the fragment's fully qualified class name against the driver's
     * description of the screen.
     */
    private static boolean shows(AppDriver app, Class<?> fragment) {
        return app.describe().contains(fragment.getName());
    }

    /**
     * Waits until both the users screen and the seeded expired invitation appear in the
     * description, so callers find the lists filled and not just the fragment attached. Callers
     * that remove or change that invitation must do it after this returns, or the wait runs out
     * after 10000 ms.
     */
    private static void openManageUsers(AppDriver app) throws Exception {
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.drawer("manage_users");
        app.waitFor("the users of the account", () -> shows(app, ManageUsersFragment.class)
                && app.describe().contains("expired@example.com"), 10000);
    }

    /** Signs the guest in and opens the owner's invitation from the Account hub. */
    private static void openInvitation(AppDriver app) throws Exception {
        app.launch();
        app.signIn("guest@example.com", "Garage#2024");
        app.tap(R.id.account_view);
        // Matched by simple name, since the account hub's class is not referenced here.
        app.waitFor("the account hub", () -> app.describe().contains("AccountFragment"), 5000);
        app.tap(R.id.row_guest_invites);
        // Waiting for the inviting owner's name means the list has rows before its first child is
        // clicked.
        app.waitFor("the invitations", () -> shows(app, AccountInvitationsFragment.class)
                && app.describe().contains("Olivia Owner"), 10000);
        ((ViewGroup) app.current().findViewById(R.id.layout_invites_invite_list)).getChildAt(0).performClick();
        app.waitFor("the invitation", () -> shows(app, GuestDetailsFragment.class), 5000);
    }

    /** Taps the row of the list that shows this text. */
    private static void tapRow(AppDriver app, int listId, String text) {
        ListView list = app.current().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter (null convertView) only to read its texts.
            // performItemClick then fires the list's item listener with that row, its position and
            // adapter id, without needing the row to be on screen.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // The failure message carries the whole screen description, to show what the list held
        // instead.
        throw new AssertionError("No row " + text + " on " + app.describe());
    }

    /**
     * Returns the index of the first entry equal to the label, e.g. "Family". The label is the
     * receiver of equals, so a non-String item never matches, and an AssertionError replaces a -1
     * that setSelection would otherwise get.
     */
    private static int position(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError("No " + label);
    }


    /** Signs in on the login screen up to the multi-user prompt the home screen opens. */
    private static void signInToPrompt(AppDriver app, String email) throws Exception {
        app.launch();
        app.waitForActivity(LoginActivity.class, 15000);
        app.type(R.id.username, email);
        app.type(R.id.password, "Garage#2024");
        app.tap(R.id.login_button);
        // Typing into the login fields directly, rather than using signIn, lets the wait target
        // the multi-user prompt, which gets up to 15000 ms.
        app.waitFor("the multi-user prompt", () -> shows(app, MultiuserMainFragment.class), 15000);
    }

    /** Picks an account in the switch dialog the account header opens. */
    private static void switchTo(AppDriver app, String account) throws Exception {
        // The null check comes first so isShown() is never called on a missing header.
        app.waitFor("the account header", () -> app.current().findViewById(R.id.layout_acctheader) != null
                && app.current().findViewById(R.id.layout_acctheader).isShown(), 10000);
        app.tap(R.id.layout_acctheader);
        app.run(1500);
        // Keeps the last SwitchAccountDialog among the fragments. If none is attached, dialog
        // stays null and the lookup below fails.
        SwitchAccountDialog dialog = null;
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof SwitchAccountDialog) {
                dialog = (SwitchAccountDialog) f;
            }
        }
        ViewGroup choices = dialog.getDialog().findViewById(R.id.account_list_container);
        // Every row whose texts contain the account name is clicked, not only the first.
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (AppDriver.texts(choices.getChildAt(i)).toString().contains(account)) {
                choices.getChildAt(i).performClick();
            }
        }
        app.run(3000);
    }

    /** Opens the migration from the banner on the device list. */
    private static void openMigration(AppDriver app) throws Exception {
        app.waitFor("the migration banner", () -> app.current().findViewById(R.id.button_initialize_transfer) != null
                && app.current().findViewById(R.id.button_initialize_transfer).isShown(), 10000);
        app.tap(R.id.button_initialize_transfer);
        app.waitForActivity(MigrateUsersActivity.class, 10000);
        app.run(500);
    }

    @Test
    public void noInvitationOverTheAccountsCap() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // the owner and the two pending invitations fill an account allowed three users
            app.server.store.accounts.get("acct-1").userAllowance = 3;
            openManageUsers(app);
            app.menu(R.id.invite_new_user);
            app.run(300);
            // The cap message must be the dialog text, and the invite form must not have opened
            // behind it.
            assertEquals(app.current().getString(R.string.Max_Guests_Message), app.dialogMessage());
            assertFalse(shows(app, InviteUserFragment.class));
        } finally {
            app.close();
        }
    }

    @Test
    public void ownerResendsAndDeletesAnExpiredInvitation() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openManageUsers(app);
            MemberRoutes members = app.server.part(MemberRoutes.class);
            // Tapping the expired invitation asks what to do. The positive answer resends it,
            // checked through the mails MemberRoutes records, and the negative answer on the
            // second tap deletes the record.
            tapRow(app, R.id.invitationListView, "expired@example.com");
            app.run(200);
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the invitation sent note", () -> shows(app, ConfirmInvitationFragment.class), 10000);
            assertTrue(members.invitationMails().contains("expired@example.com"));
            app.menu(R.id.ok);
            app.waitFor("the users again", () -> shows(app, ManageUsersFragment.class), 10000);
            // The second tap comes after OK returns to the users list, so it opens a fresh dialog
            // for the same invitation.
            tapRow(app, R.id.invitationListView, "expired@example.com");
            app.run(200);
            app.answerDialog(DialogInterface.BUTTON_NEGATIVE);
            app.waitFor("the invitation gone", () -> members.member("acct-1", "expired@example.com") == null, 10000);
        } finally {
            app.close();
        }
    }

    @Test
    public void ownerInvitesAUser() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openManageUsers(app);
            app.menu(R.id.invite_new_user);
            app.waitFor("the invite form", () -> shows(app, InviteUserFragment.class), 10000);
            // An address with no top-level domain is refused with AccountEmailInvalid, and
            // confirming that dialog leaves the form open for the corrected address.
            app.type(R.id.edit_invite_email, "neighbor@example");
            app.menu(R.id.submit);
            app.run(200);
            assertEquals(app.current().getString(R.string.AccountEmailInvalid), app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.type(R.id.edit_invite_email, "neighbor@example.com");
            Spinner levels = app.current().findViewById(R.id.spinner_access_level);
            // The spinner label "Family" is stored on the server as the role "family", as asserted
            // below.
            levels.setSelection(position(levels, "Family"));
            app.menu(R.id.submit);
            app.waitFor("the invitation sent note", () -> shows(app, ConfirmInvitationFragment.class), 10000);
            Store.Member invited = app.server.part(MemberRoutes.class).member("acct-1", "neighbor@example.com");
            // A new invitation is stored as a member that has not accepted yet.
            assertFalse(invited.accepted);
            assertEquals("family", invited.role);
            app.menu(R.id.ok);
            app.waitFor("the new invitation listed", () -> shows(app, ManageUsersFragment.class)
                    && app.describe().contains("neighbor@example.com"), 10000);
        } finally {
            app.close();
        }
    }

    @Test
    public void ownerChangesAnAccessLevelThenRemovesTheUser() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openManageUsers(app);
            MemberRoutes members = app.server.part(MemberRoutes.class);
            // The pending guest is still listed among the invitations, and its row opens the
            // access level screen.
            tapRow(app, R.id.invitationListView, "Grace Guest");
            app.waitFor("the access level", () -> shows(app, ManageAccessLevelFragment.class), 10000);
            Spinner levels = app.current().findViewById(R.id.spinner_access_level);
            levels.setSelection(position(levels, "Admin"));
            app.run(200);
            // The role change is sent only after going back and confirming the dialog, so the
            // server check comes after the positive answer.
            app.back();
            app.run(200);
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the new role", () -> "admin".equals(members.member("acct-1", "guest@example.com").role), 10000);
            app.waitFor("the users again", () -> shows(app, ManageUsersFragment.class), 10000);

            tapRow(app, R.id.invitationListView, "Grace Guest");
            app.waitFor("the access level", () -> shows(app, ManageAccessLevelFragment.class), 10000);
            // Removal starts from the delete menu item and needs a confirmation before the member
            // record is gone.
            app.menu(R.id.delete);
            app.run(200);
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the user removed", () -> members.member("acct-1", "guest@example.com") == null, 10000);
        } finally {
            app.close();
        }
    }

    @Test
    public void guestAcceptsAnInvitationAndSwitchesToThatAccount() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openInvitation(app);
            app.tap(R.id.button_guest_accept);
            MemberRoutes members = app.server.part(MemberRoutes.class);
            // Accepting flips the guest's member record to accepted, and the accounts the guest
            // belongs to are then shown on the invitations screen.
            app.waitFor("the invitation taken up", () -> members.member("acct-1", "guest@example.com").accepted, 10000);
            app.waitFor("the account listed", () -> shows(app, AccountInvitationsFragment.class)
                    && app.current().findViewById(R.id.layout_invites_guest_list).isShown(), 10000);

            // Finishing the account screens before opening the device list.
            app.current().finish();
            app.drawer("places");
            // a member's first visit to the device list shows the sharing overlay once
            app.waitFor("the sharing overlay", () -> shows(app, MultiuserOverlayFragment.class), 5000);
            app.tap(R.id.button_mu_onboarding_skip);
            app.waitFor("the account header", () -> app.current().findViewById(R.id.layout_acctheader) != null
                    && app.current().findViewById(R.id.layout_acctheader).isShown(), 10000);
            app.tap(R.id.layout_acctheader);
            // A one-element array, because the lambda can only capture effectively final locals,
            // yet it must hand the dialog it finds back to the test.
            SwitchAccountDialog[] dialog = {null};
            app.waitFor("the account choices", () -> {
                for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
                    // Only a fragment whose dialog already exists is kept, so findViewById below
                    // has a view to search.
                    if (f instanceof SwitchAccountDialog && ((SwitchAccountDialog) f).getDialog() != null) {
                        dialog[0] = (SwitchAccountDialog) f;
                    }
                }
                // The wait ends only once the owner's account is listed among the choices, not
                // merely when the dialog is attached.
                return dialog[0] != null && AppDriver.texts(dialog[0].getDialog()
                        .findViewById(R.id.account_list_container)).toString().contains("Owner Home");
            }, 10000);
            ViewGroup choices = dialog[0].getDialog().findViewById(R.id.account_list_container);
            for (int i = 0; i < choices.getChildCount(); i++) {
                if (AppDriver.texts(choices.getChildAt(i)).toString().contains("Owner Home")) {
                    choices.getChildAt(i).performClick();
                }
            }
            app.run(3000);
            // The owner's door in the device list shows the switch has taken effect.
            app.waitFor("the owner's doors", () -> app.describe().contains("Left Door"), 10000);
            // the header names the chosen account with the guest's role in it
            assertTrue(app.describe().contains("Owner Home (Family)"));
        } finally {
            app.close();
        }
    }

    @Test
    public void ownerMovesTheDevicesToTheNewerApp() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // The migration flag is added to the full feature set before launch, which is when the
            // driver starts the app.
            app.server.setFeatures(CloudServer.ALL_FEATURES + ",final_release_assurelink_migration");
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            openMigration(app);
            // Yes means signing in to the newer app. Its account, here the guest's, becomes the
            // target of the transfer.
            app.tap(R.id.button_yes);
            app.run(500);
            app.type(R.id.username, "guest@example.com");
            app.type(R.id.password, "Garage#2024");
            app.tap(R.id.button_verify);
            app.waitFor("the device transfer question", () -> app.current().findViewById(R.id.button_confirm) != null, 10000);
            app.tap(R.id.button_confirm);
            app.waitFor("the transfer done", () -> app.current().findViewById(R.id.button_myq) != null, 10000);
            MemberRoutes.Migration m = app.server.part(MemberRoutes.class).migration("acct-1");
            // A transfer records the target email and moves the devices: none are left on the
            // owner's account and the target account has some.
            assertEquals("transfer_account", m.action);
            assertEquals("guest@example.com", m.targetEmail);
            assertTrue(app.server.store.devicesOf("acct-1").isEmpty());
            assertFalse(app.server.store.devicesOf(app.server.store.user("guest@example.com").accountId).isEmpty());
            // Go to App: the newer app, or its store page when it is not installed
            app.tap(R.id.button_myq);
            app.run(200);
            // The last intent the driver recorded leaving the app must carry the store link of the
            // newer app.
            assertEquals("market://details?id=com.veldetro.android.liftmaster.myq",
                    String.valueOf(app.outside.get(app.outside.size() - 1).getData()));
        } finally {
            app.close();
        }
    }

    @Test
    public void guestDeclinesAnInvitation() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openInvitation(app);
            // Declining deletes the guest's member record, and the owner's invitation no longer
            // appears on the screen.
            app.tap(R.id.button_guest_decline);
            app.waitFor("the invitation gone", () -> app.server.part(MemberRoutes.class)
                    .member("acct-1", "guest@example.com") == null, 10000);
            app.waitFor("no invitations left", () -> shows(app, AccountInvitationsFragment.class)
                    && !app.describe().contains("Olivia Owner"), 10000);
        } finally {
            app.close();
        }
    }

    @Test
    public void anIneligibleAccountMustSignInToTheNewerAppFirst() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.server.setFeatures(CloudServer.ALL_FEATURES + ",final_release_assurelink_migration");
            // Marking the account ineligible before launch sends the migration straight to the
            // newer app's sign-in.
            app.server.part(MemberRoutes.class).setEligibleForMigration("acct-1", false);
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.waitFor("the migration banner", () -> app.current().findViewById(R.id.button_initialize_transfer) != null
                    && app.current().findViewById(R.id.button_initialize_transfer).isShown(), 10000);
            app.tap(R.id.button_initialize_transfer);
            app.waitForActivity(MigrateUsersActivity.class, 10000);
            app.waitFor("the newer app's sign-in", () -> shows(app, VerifyMyqLoginFragment.class), 5000);
            // this app's sign-in is offered for the newer app, the password left to type
            assertEquals("owner@example.com", ((android.widget.EditText) app.current().findViewById(R.id.username)).getText().toString());
            // Verifying with the password field empty fails locally with the "Error, " prefix and
            // the NoPassword text.
            app.tap(R.id.button_verify);
            app.run(200);
            assertEquals("Error, " + app.current().getString(R.string.NoPassword), app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.type(R.id.username, "guest@example.com");
            // A wrong password gets a refusal containing "incorrect", keeps the sign-in screen and
            // records no migration.
            app.type(R.id.password, "not-the-password");
            app.tap(R.id.button_verify);
            app.waitFor("the refusal", () -> app.dialogMessage() != null && app.dialogMessage().contains("incorrect"), 10000);
            assertTrue(shows(app, VerifyMyqLoginFragment.class));
            assertNull(app.server.part(MemberRoutes.class).migration("acct-1"));
        } finally {
            app.close();
        }
    }

    @Test
    public void theOwnerIsAskedToShareTheAccountUntilDontShowAgain() throws Exception {
        AppDriver app = new AppDriver();
        try {
            signInToPrompt(app, "owner@example.com");
            // Don't show again leads straight to the home tabs and must hold for later sign-ins in
            // the same driver.
            app.tap(R.id.button_mu_onboarding_dont_show);
            app.waitForActivity(HomeTabsActivity.class, 10000);
            // the next sign-in goes straight to the devices
            app.launch();
            app.waitForActivity(LoginActivity.class, 15000);
            app.type(R.id.username, "owner@example.com");
            app.type(R.id.password, "Garage#2024");
            app.tap(R.id.login_button);
            app.waitFor("the owner's doors", () -> app.describe().contains("Left Door"), 15000);
            // The extra run after the doors appear gives a late prompt time to open before the
            // activity is checked.
            app.run(1000);
            assertFalse(app.current() instanceof MultiuserOnboardingActivity);
        } finally {
            app.close();
        }
    }

    @Test
    public void theOwnerAddsAUserFromThePrompt() throws Exception {
        AppDriver app = new AppDriver();
        try {
            signInToPrompt(app, "owner@example.com");
            // Adding a user from the prompt opens the users screen with the invite form on top, so
            // going back lands on the users list.
            app.tap(R.id.button_mu_onboarding_add_user);
            // the users of the account open with the invite form on top
            app.waitFor("the invite form", () -> shows(app, InviteUserFragment.class), 10000);
            app.back();
            app.waitFor("the users of the account", () -> shows(app, ManageUsersFragment.class), 10000);
        } finally {
            app.close();
        }
    }

    @Test
    public void theMenuOverlayShowsOnTheFirstDrawerOpenOnly() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.tap(R.id.layout_toolbar_navigation);
            // The first drawer open shows the menu overlay, and skipping it returns to the home
            // tabs.
            app.waitFor("the menu overlay", () -> shows(app, MultiuserMenuFragment.class), 5000);
            app.tap(R.id.button_mu_onboarding_skip);
            app.waitForActivity(HomeTabsActivity.class, 5000);
            // closing and opening the drawer again shows no overlay
            app.tap(R.id.layout_toolbar_navigation);
            app.run(500);
            app.tap(R.id.layout_toolbar_navigation);
            app.run(500);
            assertTrue(app.current() instanceof HomeTabsActivity);
        } finally {
            app.close();
        }
    }

    @Test
    public void theProfileBannerShowsOnTheChosenAccountUntilClosed() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // Accepted before launch so the guest has the owner's account to switch to without
            // going through the invitation.
            app.server.part(MemberRoutes.class).member("acct-1", "guest@example.com").accepted = true;
            app.launch();
            app.signIn("guest@example.com", "Garage#2024");
            switchTo(app, "Owner Home");
            app.waitFor("the owner's doors", () -> app.describe().contains("Left Door"), 10000);
            // the guest's profile has no address yet
            assertTrue(app.current().findViewById(R.id.layout_account_banner).isShown());
            // Closing hides the banner at once. The later visit checks that it stays hidden once
            // the device overlay is skipped.
            app.tap(R.id.image_account_banner_close);
            assertFalse(app.current().findViewById(R.id.layout_account_banner).isShown());
            // the device list again (past the guest's one-time device overlay): the banner stays closed
            app.drawer("places");
            app.waitFor("the device overlay", () -> shows(app, MultiuserOverlayFragment.class), 5000);
            app.tap(R.id.button_mu_onboarding_skip);
            app.waitFor("the owner's doors", () -> app.describe().contains("Left Door"), 10000);
            assertFalse(app.current().findViewById(R.id.layout_account_banner).isShown());
        } finally {
            app.close();
        }
    }

    @Test
    public void theOwnerMovesTheAccountWithoutANewerAppSignIn() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.server.setFeatures(CloudServer.ALL_FEATURES + ",final_release_assurelink_migration");
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            openMigration(app);
            // No means moving the account without a newer app sign-in, so the agreement screen
            // opens instead.
            app.tap(R.id.button_no);
            app.waitFor("the agreement", () -> shows(app, ConfirmAccountTransferFragment.class), 5000);
            // Create stays disabled until the agreement box is checked, which is set directly on
            // the CheckBox.
            assertFalse(app.current().findViewById(R.id.button_create).isEnabled());
            ((android.widget.CheckBox) app.current().findViewById(R.id.check_agree)).setChecked(true);
            app.tap(R.id.button_create);
            app.waitFor("the transfer done", () -> app.current().findViewById(R.id.button_myq) != null, 10000);
            System.out.println("ACCT DONE " + app.describe());
            MemberRoutes.Migration m = app.server.part(MemberRoutes.class).migration("acct-1");
            // A brand change is recorded, and unlike a transfer the devices stay on the owner's
            // account.
            assertEquals("change_brand", m.action);
            assertFalse(app.server.store.devicesOf("acct-1").isEmpty());
        } finally {
            app.close();
        }
    }

    @Test
    public void anAccountWithoutDevicesIsSentToTheNewerApp() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.server.setFeatures(CloudServer.ALL_FEATURES + ",final_release_assurelink_migration");
            // Removing values through the map's values view removes those entries from the map, so
            // the owner's account has no devices at launch.
            app.server.store.devices.values().removeIf(d -> "acct-1".equals(d.account));
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            openMigration(app);
            // With no devices the migration goes straight to the download screen. Its button opens
            // the store link and no migration is recorded.
            assertTrue(shows(app, DownloadMyqFragment.class));
            app.tap(R.id.button_go_to_myq);
            app.run(200);
            assertEquals("market://details?id=com.veldetro.android.liftmaster.myq",
                    String.valueOf(app.outside.get(app.outside.size() - 1).getData()));
            assertNull(app.server.part(MemberRoutes.class).migration("acct-1"));
        } finally {
            app.close();
        }
    }
    @Test
    public void aUserWhoAcceptedIsListedWithTheAccessLevelNotAsAnInvitation() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.server.part(MemberRoutes.class).member("acct-1", "guest@example.com").accepted = true;
            openManageUsers(app);
            ListView guests = app.current().findViewById(R.id.guestListView);
            // Once the guest has accepted, it moves out of the invitations into the guest list,
            // and is its only row.
            assertEquals(1, guests.getAdapter().getCount());
            // an accepted user shows the access level and can't be sent the invitation again
            android.view.View row = guests.getAdapter().getView(0, null, guests);
            assertTrue(AppDriver.texts(row).containsAll(java.util.Arrays.asList("Grace Guest", "Family")));
            // The accepted user's row shows the name with the access level label, and hides the
            // swipe action for sending the invitation again.
            assertEquals(android.view.View.GONE, row.findViewById(R.id.text_userlist_swipe_resend).getVisibility());
        } finally {
            app.close();
        }
    }
}
