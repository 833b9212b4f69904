package com.veldetro.myq.features.multiuser;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiRequest;
import com.veldetro.account.AccountService;
import com.veldetro.account.UserApi;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.RoleList;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.format.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user change the access level of an account member or delete the member.
 */
public class ManageAccessLevelFragment extends Fragment
{
    private final String invitationKey = "user_invitation";
    private View accessContainer;
    private TextView detailsView;
    private View deniedContainer;
    private TextView deniedDetailsView;
    private ManageUserActivity activity;
    private AccountService sessionManager;
    private List<String> accessLabels;
    private Spinner accessSpinner;
    private ArrayAdapter accessAdapter;
    private AccountInfo accountInfo;
    private AccountMember user;
    private RoleList accessLevels;
    private boolean accessChanged = false;
    /**
     * The spinner position last reported, and 0 until the first selection. It indexes both
     * accessLabels and the roles in accessLevels, so the two lists must stay in the same order.
     */
    private int selectedIndex = 0;

    // METHODS ===========================================================================

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.multiuser_manage_access_level, container, false);
        activity = (ManageUserActivity) getActivity();

        // setup menu manipulation
        setHasOptionsMenu(true);

        // The user must be non-null here, because getEmail is called on it below.
        // ManageUserActivity provides it.
        accountInfo = AppServices.getAccountManager().getCurrentAccount();
        sessionManager = AppServices.getApiClient().getAccountService();
        user = activity.onAccountChanged();

        // load the available permissions and the user's access level
        loadAccessLevels();

        // show the user in the toolbar
        String email = user.getEmail();
        // The title is the email, or the full name for the owner. confirmDeleteUser uses the same
        // rule.
        String name = email;
        if(user.isOwner())
        {
            name = user.getFullName();
        }
        activity.setTitle(name);

        // setup the access level spinner
        accessSpinner = (Spinner) v.findViewById(R.id.spinner_access_level);

        // The adapter wraps accessLabels, which loadAccessLevels filled above. If accessLevels is
        // null the list is empty, the spinner has no items, and showAccessDetails is never
        // reached.
        accessAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, accessLabels);
        accessAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        accessSpinner.setAdapter(accessAdapter);
        // Selection events arrive on a later layout pass, not during setSelection. The detail
        // views found below are therefore assigned before showAccessDetails runs.
        accessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // show the details for the role selected
                selectedIndex = position;
                showAccessDetails(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                // do nothing
            }
        });

        // setup the details for the access levels
        accessContainer = v.findViewById(R.id.access_level_container);
        detailsView = (TextView) v.findViewById(R.id.access_details);
        deniedContainer = v.findViewById(R.id.access_debied_container);
        deniedDetailsView = (TextView) v.findViewById(R.id.access_denied__details);

        // select the current access level
        selectCurrentAccessLevel();

        // track the details view loading
        AnalyticsTracker.getInstance().trackEvent("user_details_view_load", null);

        return v;
    }

    /**
     * Shows the details for the access selected
     *
     * @param index The access level selected
     */
    private void showAccessDetails(int index)
    {
        // get the role information
        List<RoleList.Permission> permissions = ((RoleList.Role) accessLevels.getRoles().get(index)).getPermissions();
        // Null permissions leave the detail views as they were. Each permission goes to exactly
        // one list, followed by a newline.
        if(permissions != null)
        {
            // build both granted and denied permissions lists
            StringBuilder grantedBuilder = new StringBuilder();
            StringBuilder deniedBuilder = new StringBuilder();
            for(RoleList.Permission permission : permissions)
            {
                if(permission.isGranted())
                {
                    grantedBuilder.append(permission.getLabel(activity));
                    grantedBuilder.append("\n");
                }
                else
                {
                    deniedBuilder.append(permission.getLabel(activity));
                    deniedBuilder.append("\n");
                }
            }

            // show and set the granted permissions
            accessContainer.setVisibility(View.VISIBLE);
            // The granted container is always shown, even with empty text when nothing is granted.
            detailsView.setText(grantedBuilder.toString());

            // show and set the denied permissions
            if(!deniedBuilder.toString().isEmpty())
            {
                deniedContainer.setVisibility(View.VISIBLE);
                deniedDetailsView.setText(deniedBuilder.toString());
            }
            else
            {
                deniedContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * loads the access roles and the user's access level permissions
     */
    private void loadAccessLevels()
    {
        // A new list is built on each call. Its labels are in the same order as the roles, so a
        // spinner position maps to getRoleId and getRoles.
        accessLabels = new ArrayList<String>();

        // Load the active device role list
        accessLevels = AppServices.getAccountManager().getActiveDeviceConfig();

        if(accessLevels != null)
        {
            accessLabels.addAll(accessLevels.getRoleLabels(activity));
        }
    }

    /**
     * Changes the access level for the user
     *
     * @param i The access level selected
     */
    private void changeAccessLevel(final int i)
    {
        // send the update command
        sessionManager.setUserRoles(AppServices.getAccountManager().getSelectedAccountId(), user, accessLevels.getRoleId(i), new ApiRequest.ResponseCallback()
        {
            @Override
            public void onResponse(ApiRequest.ApiResponse response)
            {
                // On success the whole activity finishes. On failure the screen stays open with
                // the error. The role index is recorded as the analytics detail.
                if(response.isSuccess())
                {
                    // track the role change
                    TimingAnalytics.trackFlow
                    (
                        true,
                        TimingAnalytics.Outcome.SUCCESS,
                        TimingAnalytics.ActionType.MANAGE_USER_DETAILS_CHANGE_ROLE,
                        Integer.toString(i)
                    );

                    // the update was successful, dismiss this slide out
                    activity.finish();
                }
                else
                {
                    // track the role change error
                    TimingAnalytics.trackFlow
                    (
                        true,
                        TimingAnalytics.Outcome.FAILURE,
                        TimingAnalytics.ActionType.MANAGE_USER_DETAILS_CHANGE_ROLE,
                        response.getErrorMessage()
                    );
                    activity.getHelper().showMessage(response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Prompts the user to confirm deleting the user
     *
     * @param member The user to delete
     */
    private void confirmDeleteUser(final AccountMember member)
    {
        // show the user info
        String email = member.getEmail();
        // The name is passed as the only argument to the confirmation message format, so that
        // string resource holds one placeholder.
        String name = email;
        if(member.isOwner())
        {
            name = member.getFullName();
        }

        // prompt the user
        String title = activity.getString(R.string.Delete) + " " + name;
        String msg = String.format(activity.getString(R.string.Confirm_Delete_User_Message), name);

        activity.getHelper().showTwoButtonDialog(title, msg, R.string.Cancel, R.string.Yes, null, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                deleteUser(member);
            }
        }, false);
    }

    /**
     * Selects the current access level for the user
     */
    private void selectCurrentAccessLevel()
    {
        // select the role level for the user
        String accessLabel = user.getRole().getLabel(activity);

        // Labels are compared ignoring case. The loop does not stop at a match, so the last
        // matching label wins. With no match, the spinner keeps position 0.
        for(int index = 0; index < accessAdapter.getCount(); index++)
        {
            String label = (String) accessAdapter.getItem(index);
            if(label.equalsIgnoreCase(accessLabel))
            {
                accessSpinner.setSelection(index);
            }
        }
    }

    /**
     * responds to the back button, confirming changes
     */
    public void confirmAccessLevelChange()
    {
        // If selectedIndex is outside the labels, for example when no roles loaded, back does
        // nothing and the screen stays open.
        if(accessLabels.size() > selectedIndex)
        {
            // A change is detected by comparing labels, ignoring case, against the user's current
            // role.
            if(!user.getRole().getLabel(activity).equalsIgnoreCase(accessLabels.get(selectedIndex)))
            {
                // prompt user
                activity.getHelper().showTwoButtonDialog
                (
                    0,
                    R.string.Confirm_Change_Access_Level,
                    R.string.Cancel,
                    R.string.Yes,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel discards the new level but still closes the screen.
                            activity.finish(); // cancel, finish the slide out

                            // track the role change cancelation
                            TimingAnalytics.trackFlowWithoutDetail
                                    (
                                            true,
                                            TimingAnalytics.Outcome.CANCEL,
                                            TimingAnalytics.ActionType.MANAGE_USER_DETAILS_CHANGE_ROLE
                                    );
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // save changes and dismiss the slide out
                            changeAccessLevel(selectedIndex);
                        }
                    }, new Object[]{null}
                );
            }
            else
            {
                // there are no access levels changed, go back
                activity.finish();
            }
        }
    }

    /**
     * Deletes the user selected
     *
     * @param selectedUser The user to delete
     */
    public void deleteUser(AccountMember selectedUser)
    {
        // delete the user
        sessionManager.removeUser(AppServices.getAccountManager().getSelectedAccountId(), selectedUser, new UserApi.StringResultCallback()
        {
            @Override
            public void onResult(boolean success, String resp, String errorMessage)
            {
                // The screen closes only when the removal succeeds. On failure the error is shown
                // and the screen stays open.
                if (success)
                {
                    // analytics
                    TimingAnalytics.trackFlowWithoutDetail
                            (
                                    true,
                                    TimingAnalytics.Outcome.SUCCESS,
                                    TimingAnalytics.ActionType.MANAGE_USER_DELETE
                            );

                    // dismiss the slide out
                    activity.finish();
                } else
                {
                    // analytics
                    TimingAnalytics.trackFlowWithoutDetail
                            (
                                    true,
                                    TimingAnalytics.Outcome.FAILURE,
                                    TimingAnalytics.ActionType.MANAGE_USER_DELETE
                            );

                    // show the error
                    DialogHelper.getInstance().showError(activity, errorMessage);
                }
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // update the menu based on selection
        menu.clear();
        // Clearing the menu first leaves only the delete action, whatever the activity had added.
        activity.getMenuInflater().inflate(R.menu.menu_delete, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle the menu item selected
        switch(item.getItemId())
        {
            case R.id.delete:
                confirmDeleteUser(user);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
