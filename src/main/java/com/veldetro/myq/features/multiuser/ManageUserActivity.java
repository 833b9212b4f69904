package com.veldetro.myq.features.multiuser;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.AccountMember;

/**
 * Screen to manage the account access level and provide the functionality for setting user access
 * permissions.
 */
public class ManageUserActivity extends NavigationActivity
{
    /**
     * Set only on the "user_info" path. If no user was passed, it holds a new empty AccountMember.
     * It stays null when there are no extras or when the invitation confirmation is shown.
     */
    private AccountMember user;
    private ManageAccessLevelFragment accessLevelFragment;

    // METHODS ===========================================================================

    /**
     * Gets the user being managed
     *
     * @return The user being managed
     */
    public AccountMember onAccountChanged()
    {
        // ManageAccessLevelFragment reads this in its onCreateView. onCreate therefore assigns the
        // user before showing that fragment.
        return user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Enable back arrow on toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without intent extras, no fragment is shown.
        if (getIntent().getExtras() != null)
        {
            String requestedFragment = getIntent().getStringExtra("requested_fragment");
            if (requestedFragment != null && requestedFragment.equalsIgnoreCase("confirm_invitation"))
            {
                showFragment(new ConfirmInvitationFragment(), "confirm_invitation");
            } else
            {
                // get the user for updating the access level
                Bundle bundle = getIntent().getBundleExtra("user_info");
                // getBundleExtra returns null when "user_info" is absent. This branch therefore
                // requires that extra whenever any extras exist.
                user = (AccountMember) bundle.getSerializable("user");
                Fragment fragment = null;
                String fragementTag = "";
                if (user == null)
                {
                    user = new AccountMember();

                    // show the invite user fragment
                    fragment = new InviteUserFragment();
                    fragementTag = "invite_user";
                } else
                {
                    // show the access level fragment for the existing user
                    accessLevelFragment = new ManageAccessLevelFragment();
                    fragment = accessLevelFragment;
                    fragementTag = "manage_access_level";
                }

                showFragment(fragment, fragementTag);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // manage changes to the back button
        String currentFragmentTag = getCurrentFragmentTag();
        // These tags must match the ones given to showFragment in onCreate. On the access-level
        // screen, back does not pop; the fragment decides whether to finish or to ask first.
        if (currentFragmentTag.equalsIgnoreCase("confirm_invitation"))
        {
            finish();
        } else if (currentFragmentTag.equalsIgnoreCase("manage_access_level"))
        {
            // confirm any access level change
            ((ManageAccessLevelFragment) getCurrentFragment()).confirmAccessLevelChange();
        } else
        {
            super.onBackPressed();
        }
    }
}
