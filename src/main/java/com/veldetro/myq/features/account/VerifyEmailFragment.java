/*
 * Shows the verify-email content in the base header layout and replaces the options menu with a
 * single OK item. Choosing OK asks the host LoginActivity to show the login screen. The host must
 * be a LoginActivity.
 */
package com.veldetro.myq.features.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.fragment.BaseHeaderFragment;

/**
 * Confirmation fragment for email verification
 */
public class VerifyEmailFragment extends BaseHeaderFragment
{
    private LoginActivity loginActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setContentLayout(R.layout.fragment_verify_email);

        // The cast throws outside a LoginActivity. The reference is kept for the menu callbacks.
        loginActivity = (LoginActivity)getActivity();
        loginActivity.getSupportActionBar().show();
        loginActivity.getSupportActionBar().setTitle(R.string.VerifyEmail);

        updateButtons(false, false);

        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            // The OK item is consumed by returning true. Other items fall through to the default
            // handling.
            case R.id.ok:
            {
                // Ok choosen so show login screen
                loginActivity.showLogin(false);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Removes items added by the activity or other fragments, so only the OK item remains each
        // time the menu is prepared.
        menu.clear();
        loginActivity.getMenuInflater().inflate(R.menu.menu_ok, menu);
    }
}
