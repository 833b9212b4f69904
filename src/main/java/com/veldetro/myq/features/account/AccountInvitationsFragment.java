/*
 * Lists the people tied to the user's account in two sections and opens a details screen when a
 * row is tapped. On resume the fragment registers with the shared account manager and asks it to
 * reload. Each onAccountChanged callback passes the account's members to refreshLists, which also
 * turns every other account the user belongs to into a DeviceInfo entry. addRows then inflates one
 * row per entry and uses the row's view id as the index back into the matching list, and onStop
 * removes the listener.
 */
package com.veldetro.myq.features.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AccountManager;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.DeviceInfo;
import com.veldetro.myq.alerts.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the users and the invitations of the account.
 */
public class AccountInvitationsFragment extends Fragment implements AccountManager.AccountListener
{
    /**
     * Set in onCreate by casting the host, so the fragment must be hosted by a NavigationActivity.
     */
    private NavigationActivity activity;
    /**
     * Members of the current account as passed to refreshLists; they are shown in the section
     * behind invitationList.
     */
    private List<DeviceInfo> guests;
    /**
     * One entry per other account the user belongs to, built in refreshLists; they are shown in
     * the section behind guestList.
     */
    private List<DeviceInfo> invitations;
    private LinearLayout guestList;
    private LinearLayout invitationList;
    private View guestLayout;
    private View invitationLayout;
    private View noGuestsView;
    private ProgressBar progressBar;

    
    /**
     * Appends one row and one divider per member to list without clearing it, so callers remove
     * old views first.
     */
    private void addRows(LinearLayout list, List<DeviceInfo> members)
    {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < members.size(); i++)
        {
            DeviceInfo user = members.get(i);
            View row = layoutInflater.inflate(R.layout.multiuser_user_list_item, list, false);
            View.OnClickListener onClick = null;
            // The row id is the member's position in members, which the click listeners use to
            // look the member up again.
            row.setId(i);
            TextView nameTextView = (TextView) row.findViewById(R.id.item_title);
            TextView intialTextView = (TextView) row.findViewById(R.id.initial);
            TextView roleTextView = (TextView) row.findViewById(R.id.item_status);
            // Entries built from other accounts are marked online in refreshLists, so this branch
            // shows the role under the name and resolves taps against invitations.
            if (user.isOnline())
            {
                nameTextView.setText(user.getName());
                intialTextView.setText(MyqUtils.getInitials(user.getName()));
                
                roleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.cache_color_hint_light_gray));
                roleTextView.setText(user.getRole().getRoleLabel(activity));
                onClick = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        // The row id is the index in the list
                        int index = arg0.getId();
                        DeviceInfo notepadMember = invitations.get(index);
                        openGuestDetails(notepadMember);
                    }
                };
            }
            else
            {
                // Falls back to the raw role name when no role object is set; the name line then
                // reads like "Name - Role".
                String role = user.getRoleName();
                if (user.getRole() != null)
                {
                    role = user.getRole().getRoleLabel(activity);
                }
                nameTextView.setText(String.format("%s - %s", user.getName(), role));
                intialTextView.setText(MyqUtils.getInitials(user.getName()));
                roleTextView.setText(user.getStatusLabel(activity));
                onClick = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        int index = arg0.getId();
                        // Resolves against guests, so this relies on offline rows coming from
                        // guests in the same order.
                        DeviceInfo notepadMember = guests.get(index);
                        openGuestDetails(notepadMember);
                    }
                };
            }
            InstrumentationCallbacks.setOnClickListenerCalled(row, onClick);
            list.addView(row);
            // Every row but the last is followed by a mid divider and the last by an item divider;
            // with 3 members, rows 0 and 1 get row_mid_divider and row 2 gets row_item_divider.
            View divider = layoutInflater.inflate((i < members.size() - 1) ? R.layout.row_mid_divider : R.layout.row_item_divider, list, false);
            list.addView(divider);
        }
    }

    
    /**
     * Pushes a GuestDetailsFragment for the member onto the activity under the
     * "guest_invites_details" tag.
     */
    private void openGuestDetails(DeviceInfo member)
    {
        GuestDetailsFragment fragment = new GuestDetailsFragment();
        fragment.setGuest(member);
        activity.showFragmentWithAnimation(fragment, "guest_invites_details");
    }
    
    
    /**
     * Rebuilds both lists on each account change: memberlist is copied into guests, and every
     * account where isCurrentUser is false becomes an invitation entry.
     */
    private void refreshLists(List<DeviceInfo> memberlist)
    {
        // The first account update hides the loading spinner.
        progressBar.setVisibility(View.GONE);
        guests.clear();
        invitations.clear();
        guests.addAll(memberlist);
        // A null account list leaves invitations empty, so only guests are shown.
        List<UserAccount> accounts = AppServices.getAccountManager().getAccounts();
        if (accounts != null)
        {
            for (int i = 0; i < accounts.size(); i++)
            {
                UserAccount account = accounts.get(i);
                if (!account.isCurrentUser())
                {
                    // DeviceInfo fields carry account data here: the device name holds the account
                    // id, the status text the owner's full name, the device type the account name,
                    // the location the email and the device state the user's role label in that
                    // account.
                    AccountMember member = account.findCurrentMember();
                    AccountMember ownMember = account.findOwnMember();
                    DeviceInfo info = new DeviceInfo();
                    info.setDeviceName(account.getAccountId());
                    info.setStatusText(ownMember.getFullName());
                    info.setDeviceType(account.getName());
                    info.setLocation(account.getEmail());
                    info.setDeviceState(member.getRole().getRoleLabel(activity));
                    info.setOnline(true);
                    invitations.add(info);
                }
            }
        }
        // Both containers are cleared before addRows, so repeated callbacks do not stack duplicate
        // rows.
        invitationList.removeAllViews();
        guestList.removeAllViews();
        // Each section is hidden when its list is empty; invitations go into guestList under
        // guestLayout, and guests into invitationList under invitationLayout.
        if (invitations.size() > 0)
        {
            guestLayout.setVisibility(View.VISIBLE);
            addRows(guestList, invitations);
        }
        else
        {
            guestLayout.setVisibility(View.GONE);
        }
        if (guests.size() > 0)
        {
            invitationLayout.setVisibility(View.VISIBLE);
            addRows(invitationList, guests);
        }
        else
        {
            invitationLayout.setVisibility(View.GONE);
        }
        // The empty-state view shows only when both lists are empty.
        if (invitations.isEmpty() && guests.isEmpty())
        {
            noGuestsView.setVisibility(View.VISIBLE);
        }
        else
        {
            noGuestsView.setVisibility(View.GONE);
        }
    }


    //Fragment
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        guests = new ArrayList<>();
        invitations = new ArrayList<>();
        activity = (NavigationActivity) getActivity();
    }

    
    // Fragment methods
    @Nullable
    @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.account_invitations, container, false);
        activity.setTitle(R.string.Account_Invites);
        guestLayout = view.findViewById(R.id.guest_layout);
        invitationLayout = view.findViewById(R.id.invitation_layout);
        guestList = (LinearLayout) view.findViewById(R.id.layout_invites_guest_list);
        invitationList = (LinearLayout) view.findViewById(R.id.layout_invites_invite_list);
        noGuestsView = view.findViewById(R.id.include_invites_no_guests);
        TextView emptyTextView = (TextView) view.findViewById(R.id.text_emptymsg_text);
        emptyTextView.setText(R.string.Account_No_Guests);
        // The add button of the included layout is hidden, so this screen offers no way to add
        // invites.
        View addInvite = view.findViewById(R.id.add_new);
        addInvite.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        return view;
    }

    
    //Fragment
    @Override
    public void onResume()
    {
        super.onResume();
        // Registers before reloading so the onAccountChanged that the reload triggers reaches this
        // fragment.
        AppServices.getAccountManager().addListener(this);
        AppServices.getAccountManager().reloadAccount();
        AppServices.getAccountManager().refreshAccountWithStatus();
    }
    
    
    @Override
    public void onAccountChanged()
    {
        refreshLists(AppServices.getAccountManager().getAccountSites());
    }
    
    
    //Fragment
    @Override 
    public void onStop()
    {
        super.onStop();
        // Unregisters the listener added in onResume, so no refresh runs against a stopped
        // fragment.
        AppServices.getAccountManager().removeListener(this);
    }
}
