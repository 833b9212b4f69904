package com.veldetro.myq;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.ListView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.multiuser.ConfirmInvitationFragment;
import com.veldetro.myq.features.multiuser.InviteUserFragment;
import com.veldetro.myq.features.multiuser.ManageUsersFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.MemberRoutes;

/** Sharing the account: members, invitations, access levels, guest access, switching accounts, migration. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private static boolean shows(AppDriver app, Class<?> fragment) {
        return app.describe().contains(fragment.getName());
    }

    private static void openManageUsers(AppDriver app) throws Exception {
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.drawer("manage_users");
        app.waitFor("the users of the account", () -> shows(app, ManageUsersFragment.class)
                && app.describe().contains("expired@example.com"), 10000);
    }

    /** Taps the row of the list that shows this text. */
    private static void tapRow(AppDriver app, int listId, String text) {
        ListView list = app.current().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("No row " + text + " on " + app.describe());
    }

    @Test
    public void ownerResendsAndDeletesAnExpiredInvitation() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openManageUsers(app);
            System.out.println("EXPLORE " + app.describe());
            MemberRoutes members = app.server.part(MemberRoutes.class);
            tapRow(app, R.id.invitationListView, "expired@example.com");
            app.run(200);
            System.out.println("EXPLORE " + app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the invitation sent note", () -> shows(app, ConfirmInvitationFragment.class), 10000);
            assertTrue(members.invitationMails().contains("expired@example.com"));
            app.menu(R.id.ok);
            app.waitFor("the users again", () -> shows(app, ManageUsersFragment.class), 10000);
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
            System.out.println("EXPLORE " + app.describe());
            app.type(R.id.edit_invite_email, "neighbor@example");
            app.menu(R.id.submit);
            app.run(200);
            assertEquals(app.current().getString(R.string.AccountEmailInvalid), app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.type(R.id.edit_invite_email, "neighbor@example.com");
            app.menu(R.id.submit);
            app.waitFor("the invitation sent note", () -> shows(app, ConfirmInvitationFragment.class), 10000);
            assertNotNull(app.server.part(MemberRoutes.class).member("acct-1", "neighbor@example.com"));
            System.out.println("EXPLORE role " + app.server.part(MemberRoutes.class).member("acct-1", "neighbor@example.com").role);
            app.menu(R.id.ok);
            app.waitFor("the new invitation listed", () -> shows(app, ManageUsersFragment.class)
                    && app.describe().contains("neighbor@example.com"), 10000);
        } finally {
            app.close();
        }
    }
}
