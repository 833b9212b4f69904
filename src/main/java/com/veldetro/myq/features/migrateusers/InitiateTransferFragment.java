/*
 * Asks a yes/no question that branches the migration flow. Yes goes to the myQ login check through
 * onAccountChanged, and no goes to the account-transfer confirmation. Both routes go through the
 * host MigrateUsersActivity, which is cast in onCreate.
 */
package com.veldetro.myq.features.migrateusers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.logging.AppLog;

public class InitiateTransferFragment extends Fragment implements View.OnClickListener {

    private MigrateUsersActivity activity;

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.button_yes: {
                activity.onAccountChanged();
            } break;
            case R.id.button_no: {
                activity.showConfirmAccountTransfer();
            } break;
            default: {
                // Only the two buttons register this listener, so any other id is just logged.
                AppLog.debug(this, "Unexpected onClick call from: " + view.getId());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MigrateUsersActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_initiate_transfer, container, false);
        view.findViewById(R.id.button_no).setOnClickListener(this);
        view.findViewById(R.id.button_yes).setOnClickListener(this);
        return view;
    }
}
