/*
 * Last screen after a migration request succeeds; its tag, read in onCreate, tells which kind of
 * transfer completed. For "transfer_devices_complete" the subtitle is hidden and the button is
 * relabelled; otherwise the layout's text stays. In both cases the button opens the myQ app.
 */
package com.veldetro.myq.features.migrateusers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;

public class TransferCompleteFragment extends Fragment implements View.OnClickListener {

    private MigrateUsersActivity activity;
    String tag;

    @Override
    public void onClick(View view) {
        AppServices.getApplication().openMyqApp();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MigrateUsersActivity)getActivity();
        // The tag is the one passed to showFragmentWithAnimation and is read here because
        // onCreateView compares it directly.
        tag = getTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_complete, container, false);
        TextView subtitle = (TextView)view.findViewById(R.id.text_subtitle);
        Button goToMyQButton = (Button)view.findViewById(R.id.button_myq);
        goToMyQButton.setOnClickListener(this);

        if (tag.equals("transfer_devices_complete")) {
            subtitle.setVisibility(View.GONE);
            goToMyQButton.setText(R.string.go_to_myq);
        }

        return view;
    }
}
