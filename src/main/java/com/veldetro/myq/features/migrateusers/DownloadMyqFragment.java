/*
 * Screen shown for the "no_devices" target; both the go-to-myQ button and the app icon open the
 * myQ app through the application object.
 */
package com.veldetro.myq.features.migrateusers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import android.support.v4.app.Fragment;

public class DownloadMyqFragment extends Fragment implements View.OnClickListener {

    private MigrateUsersActivity activity;

    @Override
    public void onClick(View view) {
        // Both registered views lead to the same action, so the clicked view is not inspected.
        AppServices.getApplication().openMyqApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MigrateUsersActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_myq, container, false);
        view.findViewById(R.id.button_go_to_myq).setOnClickListener(this);
        view.findViewById(R.id.image_myq_app_icon).setOnClickListener(this);
        return view;
    }
}
