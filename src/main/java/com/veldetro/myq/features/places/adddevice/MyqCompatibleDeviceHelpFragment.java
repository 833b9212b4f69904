/*
 * Shows the compatible-device help screen with two actions: the shop link opens the learn-more
 * help page, and the back link finishes the host activity. onCreateView inflates the layout,
 * routes both views' clicks to this fragment's onClick, and sets the title on the host, which it
 * takes as a NavigationActivity.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.help.HelpLinks;
import com.crashlytics.android.Crashlytics;

public class MyqCompatibleDeviceHelpFragment extends Fragment implements View.OnClickListener {
    private NavigationActivity hostActivity;
    private View shopButton;
    private View backButton;


    @Override
    public void onClick(View view) {
        // hostActivity stays null when the host is not a NavigationActivity, so clicks then do
        // nothing.
        if (hostActivity == null) {
            return;
        }
        // Views are compared by identity against the two stored buttons, so clicks from any other
        // view are ignored.
        if (view == shopButton) {
            HelpLinks.openLearnMore(hostActivity);
        } else if (view == backButton) {
            hostActivity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myq_compatible_device_help, container, false);
        try {
            shopButton = view.findViewById(R.id.text_myqhelp_shop);
            InstrumentationCallbacks.setOnClickListenerCalled(shopButton, this);

            backButton = view.findViewById(R.id.text_myqhelp_back_to_registration);
            InstrumentationCallbacks.setOnClickListenerCalled(backButton, this);

        } catch (Exception e) {
            // A failure while wiring the buttons is logged, and the view is still returned.
            Crashlytics.log(Log.ERROR, view.getTag().toString(), e.getMessage());
        }

        try {
            hostActivity = (NavigationActivity) getActivity();
            hostActivity.setTitle(R.string.MyQCompatibleDeviceHelp);
        } catch (ClassCastException e) {
            Crashlytics.log(Log.ERROR, "", e.getMessage());
        }

        return view;
    }
}
