/*
 * Shows the members of the selected account in two lists and lets the user open, invite, delete or
 * re-invite them. Each resume or account change runs onDevicesChanged, which asks the account
 * service for the account's users. Its callback hands them to showUsers, which sorts them into the
 * guest and invitation lists, refreshes the adapters and toggles the layouts. guestCount is set
 * from each response and controls both the invite menu item and the max-users check. Deletes and
 * resends go through the same service, and a successful delete reloads the lists.
 */
package com.veldetro.myq.features.multiuser;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldetro.account.AccountService;
import com.veldetro.account.UserApi;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AccountManager;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.MessageHelper;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages users
 */
public class ManageUsersFragment extends AccountHeaderFragment implements AccountHeaderFragment.AccountChangeListener {
    /**
     * Cast from getActivity() in onCreate, so this fragment only works inside a HomeTabsActivity;
     * it supplies the message helper, title, menu inflater and transition animation.
     */
    private HomeTabsActivity activity;

    /**
     * Data and data adapter for guests list
     */
    private List<AccountMember> guests;
    private UserListAdapter guestAdapter;

    /**
     * Data and data adapter for invitations list
     */
    private List<AccountMember> invitations;
    private UserListAdapter invitationAdapter;

    private AccountInfo userManager;
    private AccountManager accountService;
    private AccountService requestManager;
    private MessageHelper dialogHelper;
    private Menu optionsMenu;
    private TextView addNewText;
    private ProgressBar progressBar;

    private View noUsersLayout;
    private View guestLayout;
    private View invitationLayout;

    private ListView guestListView;
    private ListView invitationListView;

    /**
     * Size of the last non-null users response, counting members that are left out of both lists;
     * zero until the first response, which keeps the invite menu item hidden.
     */
    private int guestCount = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userManager = AppServices.getAccountManager().getCurrentAccount();

        // Service for making requests
        requestManager = AppServices.getApiClient().getAccountService();

        // Lists of guests and invitations
        guests = new ArrayList<>();
        invitations = new ArrayList<>();

        accountService = AppServices.getAccountManager();

        // The cast fails with ClassCastException if the host is any other activity type.
        activity = (HomeTabsActivity) getActivity();
        dialogHelper = activity.getHelper();

        AnalyticsTracker.getInstance().trackEvent("manage_users_view_load", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superView = super.onCreateView(inflater, container, savedInstanceState);

        activity.setTitle(R.string.Manage_Users);

        // The view lookups below all search superView, so the ids they use must come from this
        // layout or the header layout.
        inflateCustomLayout(R.layout.multiuser_manage_user_list);
        // Registers this fragment so that an account switch in the header calls onAccountChanged,
        // which empties and reloads the lists.
        setListener(this);

        setHasOptionsMenu(true);

        // A "new_user" argument opens the add-user screen at once, but only when an account is
        // selected, its user list is non-null and it is under getMaxUsers(); e.g. 3 users with a
        // max of 5 opens it, while 5 of 5 shows the list instead.
        if (getArguments() != null && getArguments().getBoolean("new_user", false)) {
            if (accountService.hasSelectedAccount()) {

                // if not over cap, start adding.
                List<AccountMember> users = accountService.getSelectedAccount().getUsers();
                if (users != null
                        && users.size() < accountService.getSelectedAccount().getMaxUsers()) {
                    openNewUserScreen(null);
                }
            }
        }

        guestLayout = superView.findViewById(R.id.guest_layout);
        invitationLayout = superView.findViewById(R.id.invitation_layout);

        guestListView = (ListView) superView.findViewById(R.id.guestListView);
        // guestListView has no adapter until the first showUsers call, so a click can only come
        // after guestAdapter exists and position indexes into guests.
        guestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openUserDetails((AccountMember) guestAdapter.getItem(position));
            }
        });
        invitationListView = (ListView) superView.findViewById(R.id.invitationListView);
        invitationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountMember invitation = ((AccountMember) invitationAdapter.getItem(position));
                // Invitations where isExpired() is true get the expired-invitation dialog
                // (delete or resend) instead of the details screen.
                if (invitation.isExpired()) {
                    showExpiredInvitationDialog(invitation);
                } else {
                    openUserDetails(invitation);
                }
            }
        });

        noUsersLayout = superView.findViewById(R.id.multiuser_no_users_layout);
        TextView noUserTextView = (TextView) superView.findViewById(R.id.text_emptymsg_text);
        noUserTextView.setText(R.string.Account_No_Users);

        progressBar = (ProgressBar) superView.findViewById(R.id.progressBar);

        addNewText = (TextView) superView.findViewById(R.id.add_new);
        addNewText.setText(R.string.Add_USer);
        // Unlike the menu item, this text opens the add-user screen without checking guestCount
        // against the account's maximum.
        addNewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewUserScreen(null);
            }
        });
        return superView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.invite_new_user) {
            if (accountService.hasSelectedAccount()) {
                // guestCount counts every returned user, so with a max of 5 and 5 users returned
                // the max-guests message appears instead of the invite screen; with no selected
                // account the tap is consumed and nothing happens.
                if (guestCount >= accountService.getSelectedAccount().getMaxUsers()) {
                    dialogHelper.showMessage(getString(R.string.Max_Guests_Message), getString(R.string.Max_Guests_Allowed));
                } else {
                    openNewUserScreen(null);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Clearing before inflating keeps the menu from holding two copies of the invite item when
        // it is prepared again.
        menu.clear();
        activity.getMenuInflater().inflate(R.menu.menu_invite_user, menu);
        // Kept so showUsers can reveal the invite item once a response arrives.
        this.optionsMenu = menu;
        if (guestCount == 0) {
            this.optionsMenu.findItem(R.id.invite_new_user).setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the lists reload after returning from ManageUserActivity.
        onDevicesChanged();
    }

    /**
     * Called to show users list after response from request for the list
     *
     * @param users List to show
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private void showUsers(List<AccountMember> users) {
        // Both lists are emptied even when users is null, so a null response leaves both empty and
        // the no-users layout shown.
        guests.clear();
        invitations.clear();

        if (users != null) {
            progressBar.setVisibility(View.GONE);
            if (optionsMenu != null && optionsMenu.findItem(R.id.invite_new_user) != null) {
                optionsMenu.findItem(R.id.invite_new_user).setVisible(true);
            }

            // Counts all returned users, including those skipped by the filter below.
            guestCount = users.size();
            for (AccountMember user : users) {
                // The current user and any member flagged isSelectedAccount go in neither list;
                // owners go to guests and the rest to invitations. E.g. [current user, owner A,
                // non-owner B] gives guests [A], invitations [B] and guestCount 3.
                if (!user.isCurrentUser() && !user.isSelectedAccount()) {
                    if (user.isOwner()) {
                        guests.add(user);
                    } else {
                        invitations.add(user);
                    }
                }
            }
        }

        // Each adapter is created on the first call over the guests or invitations field; later
        // calls refill those same list objects and only notify.
        if (guestAdapter == null) {
            guestAdapter = new UserListAdapter(this, guests);
            guestAdapter.setMode(Attributes.Mode.Single);
            guestListView.setAdapter(guestAdapter);
        } else {
            guestAdapter.notifyDataSetChanged();
        }

        if (invitationAdapter == null) {
            invitationAdapter = new UserListAdapter(this, invitations);
            invitationAdapter.setMode(Attributes.Mode.Single);
            invitationListView.setAdapter(invitationAdapter);
        } else {
            invitationAdapter.notifyDataSetChanged();
        }

        // With both lists empty only the no-users layout shows; otherwise each section is shown
        // only when its list has entries.
        if (guests.isEmpty() && invitations.isEmpty()) {
            noUsersLayout.setVisibility(View.VISIBLE);
            guestLayout.setVisibility(View.GONE);
            invitationLayout.setVisibility(View.GONE);
        } else {
            if (guests.isEmpty()) {
                guestLayout.setVisibility(View.GONE);
            } else {
                guestLayout.setVisibility(View.VISIBLE);
            }

            if (!invitations.isEmpty()) {
                invitationLayout.setVisibility(View.VISIBLE);
            } else {
                invitationLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when the data changes to re-populate and refresh
     */
    private void onDevicesChanged() {
        // The spinner shows and the empty message hides until the response arrives. The callback
        // passes users to showUsers and, on failure, hides the spinner and shows the message.
        progressBar.setVisibility(View.VISIBLE);
        noUsersLayout.setVisibility(View.GONE);
        // The selected account id is read when the request starts, and showUsers runs before the
        // success check, so it clears the lists on both outcomes.
        requestManager.getAccountUsers((AppServices.getAccountManager()).getSelectedAccountId(), new AccountService.UsersCallback() {
            @Override
            public void onResult(boolean success, String message, List<AccountMember> users) {
                showUsers(users);
                if (!success) {
                    progressBar.setVisibility(View.GONE);
                    DialogHelper.getInstance().showError(activity, message);
                }
            }
        });
    }

    /**
     * Called to change to Invite a new user screen
     *
     * @param user Existing user to edit
     */
    private void openNewUserScreen(AccountMember user) {
        // The bundle goes under "user_info" and holds a "user" entry only when user is non-null;
        // every call in this class passes null.
        Intent nextScreen = new Intent(activity, ManageUserActivity.class);
        Bundle bundle = new Bundle();
        if (user != null) {
            bundle.putSerializable("user", user);
        }
        nextScreen.putExtra("user_info", bundle);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        startActivity(nextScreen);
    }

    /**
     * Called to show expired invitation dialog
     *
     * @param user user for which the invitation is sent
     */
    private void showExpiredInvitationDialog(final AccountMember user) {
        // Delete and Resend act on the same expired member through deleteUser and
        // resendInvitation.
        activity.getHelper().showTwoButtonDialog(
                getString(R.string.Invitation_Expired),
                getString(R.string.Expired_Message, user.getEmail()),
                R.string.Delete,
                R.string.Resend,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteUser(user);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resendInvitation(user);
                    }
                },
                true);
    }

    /**
     * Called to change to Edit a user screen
     *
     * @param user User that will be edited
     */
    private void openUserDetails(AccountMember user) {
        // Same intent shape as openNewUserScreen, but with the tapped member stored under "user".
        Intent nextScreen = new Intent(activity, ManageUserActivity.class);
        Bundle bundle = new Bundle();
        if (user != null) {
            bundle.putSerializable("user", user);
        }
        nextScreen.putExtra("user_info", bundle);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        startActivity(nextScreen);
    }

    /**
     * Called to delete user
     *
     * @param user user to be deleted
     */
    public void deleteUser(final AccountMember user) {
        // On success, if the removed member is flagged isSelectedAccount, the account id is
        // refreshed and the header data reloaded before the lists reload; on failure the error
        // dialog shows result, not message.
        requestManager.removeUser((AppServices.getAccountManager()).getSelectedAccountId(), user, new UserApi.StringResultCallback() {
            @Override
            public void onResult(boolean success, String message, final String result) {
                if (success) {
                    TimingAnalytics.trackFlowWithoutDetail(true, TimingAnalytics.Outcome.SUCCESS, TimingAnalytics.ActionType.MANAGE_USER_DELETE);
                    if (user.isSelectedAccount()) {
                        accountService.refreshAccountId();
                        refreshAccountData();
                    }
                    onDevicesChanged();
                } else {
                    TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.FAILURE, TimingAnalytics.ActionType.MANAGE_USER_DELETE, result);
                    DialogHelper.getInstance().showError(activity, result);
                }
            }
        });
    }

    /*
     * Called on account change
     */
    @Override
    public void onAccountChanged(boolean isUpgrading) {
        // isUpgrading is not used. The lists are emptied before the reload, and the adapters are
        // notified straight away.
        guests.clear();
        invitations.clear();
        if (guestAdapter != null) {
            guestAdapter.notifyDataSetChanged();
        }
        if (invitationAdapter != null) {
            invitationAdapter.notifyDataSetChanged();
        }
        onDevicesChanged();
    }

    /**
     * Called to send invitation again to user
     *
     * @param user Used for whom the invitation is to be sent
     */
    public void resendInvitation(final AccountMember user) {
        // Success opens ManageUserActivity on its "confirm_invitation" fragment without reloading
        // the lists here; onResume reloads them on return. Failure records the CompleteFieldsError
        // text as the analytics detail but shows the service message.
        requestManager.inviteUserToLink((AppServices.getAccountManager()).getSelectedAccountId(), user, new AccountService.UserCallback() {
            @Override
            public void onResult(boolean success, String message, AccountMember result) {
                if (success) {
                    TimingAnalytics.trackFlowWithoutDetail(true, TimingAnalytics.Outcome.SUCCESS, TimingAnalytics.ActionType.MANAGE_USER_INVITE_RESEND);
                    Intent nextScreen = new Intent(activity, ManageUserActivity.class);
                    nextScreen.putExtra("requested_fragment", "confirm_invitation");
                    activity.startActivity(nextScreen);
                } else {
                    TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.FAILURE, TimingAnalytics.ActionType.MANAGE_USER_INVITE_RESEND, getText(R.string.CompleteFieldsError).toString());
                    DialogHelper.getInstance().showError(activity, message);
                }
            }
        });
    }
}
