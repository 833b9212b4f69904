/*
 * Collects an e-mail address and an access level and sends them with AccountService.addUser for
 * the account selected in the account manager. onCreateView fills the access spinner from the
 * active RoleList and sets up a menu whose only item is submit; choosing it runs inviteUser.
 * inviteUser checks the address, maps the spinner position to a role id and sends the request. Its
 * callback then shows ConfirmInvitationFragment through the host or shows the error message. The
 * cast in onCreateView requires a ManageUserActivity host.
 */
package com.veldetro.myq.features.multiuser;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.veldetro.account.AccountService;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.RoleList;
import com.veldetro.myq.format.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites a new user to the selected account: an e-mail address and an access level, sent with
 * AccountService.addUser. On success the invitation confirmation is shown.
 */
public class InviteUserFragment extends Fragment
{
    private ManageUserActivity activity;
    private EditText emailText;
    private Spinner accessSpinner;
    /**
     * Kept from onCreateView so that inviteUser maps the selected position with the same RoleList
     * that built the labels; null when no config is active.
     */
    private RoleList accessLevels;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.multiuser_invite_user, container, false);
        activity = (ManageUserActivity) getActivity();
        activity.setTitle(R.string.Add_USer);
        setHasOptionsMenu(true);

        emailText = (EditText) v.findViewById(R.id.edit_invite_email);

        // Same roles, in the same order, as the access level screen; a spinner position indexes
        // both the labels and RoleList.getRoleId.
        List<String> accessLabels = new ArrayList<String>();
        // When this is null the label list stays empty, the spinner has nothing selected and
        // inviteUser stops without sending.
        accessLevels = AppServices.getAccountManager().getActiveDeviceConfig();
        if (accessLevels != null)
        {
            accessLabels.addAll(accessLevels.getRoleLabels(activity));
        }
        ArrayAdapter<String> accessAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, accessLabels);
        accessAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accessSpinner = (Spinner) v.findViewById(R.id.spinner_access_level);
        accessSpinner.setAdapter(accessAdapter);

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Clearing first drops the items the host put in the menu, so submit is the only action
        // while this screen is shown.
        menu.clear();
        activity.getMenuInflater().inflate(R.menu.menu_submit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.submit)
        {
            inviteUser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void inviteUser()
    {
        String email = emailText.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            activity.getHelper().showMessage(R.string.AccountEmailInvalid);
            return;
        }
        int position = accessSpinner.getSelectedItemPosition();
        // A position below zero means nothing is selected, which happens when the adapter is
        // empty; the tap is then ignored with no message.
        if (accessLevels == null || position < 0)
        {
            return;
        }

        String accountId = AppServices.getAccountManager().getSelectedAccountId();
        AppServices.getApiClient().getAccountService().addUser(accountId, email, accessLevels.getRoleId(position),
            new AccountService.UserCallback()
            {
                @Override
                public void onResult(boolean success, String errorMessage, AccountMember result)
                {
                    if (success)
                    {
                        activity.showFragment(new ConfirmInvitationFragment(), "confirm_invitation");
                    }
                    else
                    {
                        DialogHelper.getInstance().showError(activity, errorMessage);
                    }
                }
            });
    }
}
