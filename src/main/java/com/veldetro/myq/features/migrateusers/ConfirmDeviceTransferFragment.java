/*
 * Final confirmation before devices are transferred. Confirming shows TransferProgressFragment
 * tagged "transferring_devices", while cancelling leaves the flow for the places screen of
 * HomeTabsActivity. Up navigation is hidden here, and MigrateUsersActivity also ignores back while
 * "confirm_device_transfer" is the current tag.
 */
package com.veldetro.myq.features.migrateusers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.logging.AppLog;

public class ConfirmDeviceTransferFragment extends Fragment implements View.OnClickListener {

    MigrateUsersActivity activity;


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.text_cancel: {
                Intent intent = new Intent(getContext(), HomeTabsActivity.class);
                // CLEAR_TOP finishes activities above an existing HomeTabsActivity instead of
                // stacking a new one; the extra asks it for the places screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("requested_fragment", "places");
                startActivity(intent);
            } break;
            case R.id.button_confirm: {
                // This tag makes TransferProgressFragment send the device migration, and the
                // activity swallows back presses until that request fails.
                activity.showFragmentWithAnimation(new TransferProgressFragment(), "transferring_devices");
            } break;
            default: {
                AppLog.debug(this, "Unexpected view onClick called");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MigrateUsersActivity)getActivity();

        // Deactivate navigation up for this fragment
        if (activity != null) activity.setHomeUpVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_device_transfer, container, false);
        view.findViewById(R.id.button_confirm).setOnClickListener(this);
        view.findViewById(R.id.text_cancel).setOnClickListener(this);
        return view;
    }
}
