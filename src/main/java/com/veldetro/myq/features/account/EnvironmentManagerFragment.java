/*
 * Shows one setting, whether the environment picker is visible, as a switch inside a header screen
 * whose right button reads Done. The switch starts from the stored value, and each toggle writes
 * and saves the setting at once. Done therefore only navigates back.
 */
package com.veldetro.myq.features.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.myq.fragment.BaseHeaderFragment;

public class EnvironmentManagerFragment extends BaseHeaderFragment
{
    /**
     * Takes no arguments and sets no bundle, so each call gives a plain fragment with no state.
     */
    public static EnvironmentManagerFragment newInstance()
    {
        return new EnvironmentManagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setContentLayout(R.layout.fragment_environment_manager);
        updateButtons(false, true);

        // Set up activity
        getActivity().setTitle(R.string.title_environment_manager);

        // Obtain settings
        final AppSettings settings = AppServices.getSettingsHelper();

        // Title view setting
        View titleViewContainer = view.findViewById(R.id.include_envmanager_show_env_picker);
        // The title and the switch are looked up inside the included row rather than the root
        // view, so the row's generic ids item_title and switch_button resolve to this row only.
        TextView titleView = (TextView) titleViewContainer.findViewById(R.id.item_title);
        titleView.setText(R.string.show_environment_picker);

        // Toggle setting
        final Switch switchButton = (Switch) titleViewContainer.findViewById(R.id.switch_button);
        // The initial state is applied before the listener is attached, so filling in the stored
        // value does not trigger a write and save.
        switchButton.setChecked(settings.isShowEnvironmentPicker() );
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The switch's current state is written and persisted immediately, so leaving by
                // any route keeps the choice.
                settings.setShowEnvironmentPicker(switchButton.isChecked());
                settings.save();
            }
        });

        // Set up the right button as the Done/Save button for this view
        rightButton.setText(R.string.Done);
        // The click listener is attached through the monitoring agent's helper rather than
        // directly on the button.
        InstrumentationCallbacks.setOnClickListenerCalled(rightButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Navigate to the previous fragment
                // Nothing needs saving since the settings immediately get set/saved upon toggle change callback
                getActivity().onBackPressed();
            }
        });

        // Returns the root built by the base header fragment, which now holds the content layout
        // set above.
        return view;
    }
}
