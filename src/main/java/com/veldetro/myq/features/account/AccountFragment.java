/*
 * Builds the account tab. It sets the activity title, shows the username stored in AppSettings,
 * and wires each row so that a tap starts UserAccountActivity with a "requested_fragment" extra
 * naming the screen to open. The guest invites and environment manager rows are bound like the
 * others but hidden unless their AppSettings flags are on.
 */
package com.veldetro.myq.features.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;

/**
 * The account tab of the home screen: the signed-in user and one entry per account screen, each
 * opening UserAccountActivity on that screen.
 */
public class AccountFragment extends Fragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        getActivity().setTitle(R.string.Account);

        AppSettings settings = AppServices.getSettingsHelper();
        ((TextView) view.findViewById(R.id.text_account_username)).setText(settings.getUsername());

        // Each row id is paired with the key sent in the intent, and only the key tells the
        // started activity which screen is wanted, so the pairs must stay matched.
        bindEntry(view, R.id.row_account_edit, "account_edit");
        bindEntry(view, R.id.row_change_email, "change_email");
        bindEntry(view, R.id.row_change_password, "change_password");
        bindEntry(view, R.id.row_security, "security");
        bindEntry(view, R.id.row_guest_invites, "guest_invites");
        bindEntry(view, R.id.row_environment_manager, "environment_manager");

        // Visibility is read from the settings once, when the view is built, so a flag that
        // changes while the tab is shown takes effect only on the next onCreateView.
        view.findViewById(R.id.row_guest_invites)
            .setVisibility(settings.isMultiuserEnabled() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.row_environment_manager)
            .setVisibility(settings.isEnvironmentManagerEnabled() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * requestedFragment is final so the anonymous listener can capture it; every tap starts a new
     * activity.
     */
    private void bindEntry(View view, int rowId, final String requestedFragment)
    {
        view.findViewById(rowId).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), UserAccountActivity.class);
                intent.putExtra("requested_fragment", requestedFragment);
                startActivity(intent);
            }
        });
    }
}
