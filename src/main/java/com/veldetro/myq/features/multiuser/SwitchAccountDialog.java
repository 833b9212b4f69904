/*
 * Shows a dialog listing the user's accounts with the selected one checked, and saves the tapped
 * account as selected. onActivityCreated records the starting account id, fills the list,
 * subscribes to the account manager and asks it to reload; each change notification refills the
 * list while a dialog exists. On dismiss it tells the listener whether the selected id changed and
 * unsubscribes. Row positions in accountListContainer match indexes in accounts, which
 * switchToAccount relies on.
 */
package com.veldetro.myq.features.multiuser;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AccountManager;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.UserAccount;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper class to show dialog to switch account
 */
public class SwitchAccountDialog extends DialogFragment implements AccountManager.AccountListener {

    /**
     * onDismiss passes true only when the selected id differs from the starting one and
     * shouldRefresh is still set.
     */
    public interface AccountChangeListener {
        void onAccountChanged(boolean isUpgrading);
    }

    private AccountChangeListener listener;

    private LinearLayout accountListContainer;
    private List<UserAccount> accounts;
    private String startingUserId;
    /**
     * Cleared when the chosen account's member is not allowed by the activity, which forces the
     * listener's flag to false.
     */
    private boolean shouldRefresh = true;

    private HomeTabsActivity activity;

    /**
     * Switches to selected account
     *
     * @param view Selected view to display
     */
    private void switchToAccount(View view) {
        // Row index equals account index because populateAccounts removes all old rows and then
        // adds one row per account in sorted order.
        int selected = accountListContainer.indexOfChild(view);
        AccountMember selectedManager = accounts.get(selected).findCurrentMember();

        AppServices.getAccountManager().saveAccountId(accounts.get(selected).getAccountId());

        // When the member is not allowed, the activity switches to the places view and the dismiss
        // reports no upgrade.
        if (!activity.isFragmentAllowed(selectedManager)) {
            shouldRefresh = false;
            activity.showPlacesView();
        }

        getDialog().dismiss();
    }

    /**
     * Populates list of all accounts and select current account
     */
    private void populateAccounts() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        accounts = AppServices.getAccountManager().getAccounts();

        if (accounts != null) {
            accountListContainer.removeAllViews();

            // Sorts the list from getAccounts in place: an account flagged isCurrentUser comes
            // first and the rest are ordered by name. E.g. "Cabin", "Acme" and a current-user
            // "Zed" sort to Zed, Acme, Cabin.
            Collections.sort(accounts, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareAccounts((UserAccount) lhs, (UserAccount) rhs);
                }
                
                private int compareAccounts(UserAccount account1, UserAccount account2) {
                    if (account1.isCurrentUser()) {
                        return -1;
                    }
                    if (account2.isCurrentUser()) {
                        return 1;
                    }
                    return account1.getName().compareTo(account2.getName());
                }
            });

            for (int i = 0; i < accounts.size(); i++) {
                UserAccount accountMember = accounts.get(i);
                View viewItem = inflater.inflate(R.layout.list_item_checkmark, accountListContainer, false);
                final ImageView accountSelection = (ImageView) viewItem.findViewById(R.id.check_mark);

                // INVISIBLE rather than GONE keeps the check mark's space in unselected rows.
                if ((AppServices.getAccountManager()).isCurrentDevice(accountMember)) {
                    accountSelection.setVisibility(View.VISIBLE);
                } else {
                    accountSelection.setVisibility(View.INVISIBLE);
                }

                TextView targetName = (TextView) viewItem.findViewById(R.id.item_title);
                targetName.setText(accountMember.describe(getActivity()));
                accountListContainer.addView(viewItem);

                viewItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchToAccount(view);
                    }
                });
                // If findDevice no longer finds the starting account id, the dialog is dismissed;
                // this check runs after each row is added.
                if ((AppServices.getAccountManager()).findDevice(startingUserId) == null) {
                    getDialog().dismiss();
                }
            }
        }
    }

    @Override
    public void onAccountChanged() {
        // Change notifications can arrive when no dialog is present, and populateAccounts needs
        // it.
        if (getDialog() == null) {
            return;
        }
        populateAccounts();
    }

    public void setListener(AccountChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (HomeTabsActivity) getActivity();

        // Snapshot compared in onDismiss and populateAccounts to detect a switch or a vanished
        // account.
        startingUserId = AppServices.getAccountManager().getSelectedAccountId();

        populateAccounts();
        // Registered after the first fill and before reloadAccount, so changes from that reload
        // can refill the list.
        AppServices.getAccountManager().addListener(this);
        AppServices.getAccountManager().reloadAccount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeTabsActivity) getActivity();

        // A retained instance keeps its fields across configuration changes, which is why activity
        // is assigned again in onActivityCreated.
        this.setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multiuser_switch_account_dialog, container, false);

        getDialog().setTitle(R.string.Switch_Account);

        accountListContainer = (LinearLayout) view.findViewById(R.id.account_list_container);

        Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the retained fragment holds no reference to a detached activity.
        activity = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            boolean isUpgrade = false;
            if (!AppServices.getAccountManager().getSelectedAccountId().equals(startingUserId)) {
                isUpgrade = true;
            }
            listener.onAccountChanged(isUpgrade && shouldRefresh);
        }
        AppServices.getAccountManager().removeListener(this);
    }
}
