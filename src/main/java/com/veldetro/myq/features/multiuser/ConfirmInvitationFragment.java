package com.veldetro.myq.features.multiuser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.NavigationActivity;

/**
 * Shows if the invitation was sent
 */
public class ConfirmInvitationFragment extends Fragment
{
    /**
     * Assigned in onCreateView. The menu callbacks use it, and they follow setHasOptionsMenu,
     * which is also called there.
     */
    private NavigationActivity activity;

    // METHODS ===========================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate the layout
        View rootView = inflater.inflate(R.layout.multiuser_confirm_invitation, container, false);

        // get the activity
        activity = (NavigationActivity) getActivity();

        // set the title
        activity.setTitle(R.string.Invitation_Sent);

        // setup menu manipulation
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // update the menu based on selection
        menu.clear();
        // Clearing the menu first leaves only the OK action.
        activity.getMenuInflater().inflate(R.menu.menu_ok, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle the menu item selected
        switch(item.getItemId())
        {
            // OK closes the whole activity, as back does on this screen in ManageUserActivity.
            case R.id.ok:
                // dismiss the slide out
                activity.finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
