/*
 * Adapts a list of AccountMember objects to swipe rows for ManageUsersFragment. fillValues shows
 * each member's full name, or the e-mail when the name is empty, with initials and a status line.
 * It wires the row's Delete and Resend actions to close every open row and then hand the member to
 * the fragment. Members for which isOwner is true show their role label and have Resend hidden;
 * the others show their expiry message.
 */
package com.veldetro.myq.features.multiuser;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.alerts.AccountMember;

import java.util.List;

/**
 * Swipe list of the users or the invitations of an account. A row swiped open shows Delete and,
 * for an invitation not yet accepted, Resend; both hand the member to the fragment.
 */
public class UserListAdapter extends BaseSwipeAdapter {

    private ManageUsersFragment fragment;
    /**
     * Held by reference as given to the constructor; count, items and binding all read this same
     * list.
     */
    private List<AccountMember> users;

    public UserListAdapter(ManageUsersFragment fragment, List<AccountMember> users) {
        this.fragment = fragment;
        this.users = users;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.layout_userlist_swipe_row;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.multiuser_user_list_swipe, parent, false);
    }

    @Override
    public void fillValues(int position, View v) {
        final AccountMember user = users.get(position);
        Context context = v.getContext();

        String name = user.getFullName();
        if (TextUtils.isEmpty(name)) {
            name = user.getEmail();
        }
        ((TextView) v.findViewById(R.id.item_title)).setText(name);
        ((TextView) v.findViewById(R.id.initial)).setText(MyqUtils.getInitials(name));

        // Accepted users show their access level, invitations their expiry.
        TextView status = (TextView) v.findViewById(R.id.item_status);
        if (user.isOwner()) {
            // A member without a role gets an empty status, so a recycled row keeps no text from
            // its previous member.
            status.setText(user.getRole() != null ? user.getRole().getLabel(context) : "");
        } else {
            status.setText(user.getExpiryMessage(context));
        }

        v.findViewById(R.id.text_userlist_swipe_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllItems();
                fragment.deleteUser(user);
            }
        });

        View resend = v.findViewById(R.id.text_userlist_swipe_resend);
        // Set on every bind because a recycled row may have shown a member of the other kind.
        resend.setVisibility(user.isOwner() ? View.GONE : View.VISIBLE);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAllItems();
                fragment.resendInvitation(user);
            }
        });
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when members are added or removed before it.
        return position;
    }
}
