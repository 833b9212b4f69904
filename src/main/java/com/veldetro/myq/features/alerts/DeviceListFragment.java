package com.veldetro.myq.features.alerts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.adapter.ClickableDeviceAdapter;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account's devices, except the "other" device types, and opens the rule editor with a
 * new rule for the device tapped.
 */
public class DeviceListFragment extends Fragment
{
    private List<Device> devices;
    private ClickableDeviceAdapter adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.styled_listview, container, false);
        getActivity().setTitle(R.string.ChooseDevice);

        // Cache references so this information does not need to be looked up each time.
        listView = (ListView) view.findViewById(R.id.styled_listview);

        // Handle list clicks
        InstrumentationCallbacks.setOnItemClickListenerCalled(listView, new AdapterView.OnItemClickListener()
        {
            // If an item in the list is clicked, open the rule editor with a new rule for it.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {
                // The position indexes devices. Both devices and the adapter are replaced together
                // on each resume, so they stay in step.
                final Device device = devices.get(position);
                // build the name of the new rule with the name of the device.
                final AlertRule newRule = new AlertRule(device.getStringAttribute("desc", "Light"), device.getSerialNumber(), device.getConnectServerDeviceId(), device.getMyQDeviceId(),
                        device.getDeviceTypeId());
                // edit the new rule.
                RulesActivity activity = (RulesActivity) getActivity();
                // Passing false marks the rule as new, so the editor slides in and sees
                // "is_new_rule" as true. A device without a "desc" attribute gets "Light" as its
                // name.
                activity.showRuleEditor(false, newRule);
            }
        });

        // respond if there's no data in the list
        TextView emptyText = (TextView) view.findViewById(R.id.TextView_EmptyList);
        emptyText.setText(R.string.EmptyChooseDeviceList);
        // This message shows whenever no device remains after filtering.
        listView.setEmptyView(emptyText);

        setHasOptionsMenu(false);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // get the list of devices available for this account.
        final List<Device> theDevices = AppServices.getDeviceManager().getCombinedDevices();
        // we don't need Other device types in this list.
        List<Device> workingDevices = new ArrayList<>();
        // The list is rebuilt on every resume, so device changes made elsewhere appear when the
        // user returns here.
        for (int i = 0; i < theDevices.size(); i++) {
            if (!theDevices.get(i).isOtherDeviceType()) {
                workingDevices.add(theDevices.get(i));
            }
        }
        devices = workingDevices;

        adapter = new ClickableDeviceAdapter(getActivity(), R.layout.clickable_list_row, devices);
        listView.setAdapter(adapter);
    }
}
