/*
 * Shows the Alerts tab as a strip of device-type icons above an expandable list of rules named
 * "Default", or an empty panel with an add-device link when there are no devices. onCreateView
 * wires the views and calls populateDevices. That method toggles the panels, builds one icon
 * button per distinct device type and attaches an AlertRulesAdapter whose rule list fills in when
 * getRules answers. Tapping an icon opens RulesActivity filtered to that type. Editing an alert
 * opens the when-enabled screen for a result, which onActivityResult writes back into the adapter
 * at its expanded group. While resumed, the fragment listens to device refreshes and repopulates
 * only when the device ids change.
 */
package com.veldetro.myq.features.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.DeviceRegistry;
import com.veldetro.myq.dialog.TimePickerDialogFragment;
import com.veldetro.myq.features.multiuser.AccountHeaderFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlertsSplitFragment extends com.veldetro.myq.features.multiuser.AccountHeaderFragment implements AlertRulesAdapter.AlertActionListener, AccountHeaderFragment.AccountChangeListener, DeviceRegistry.RegistryListener {
    View rootView;
    AlertRulesAdapter adapter;
    List<Device> devices;
    /**
     * Maps a device type to its icon resource id. Because it is keyed by type, several devices of
     * one type share one entry and one button.
     */
    public HashMap<String, Integer> deviceImages = new HashMap<String, Integer>();
    private HomeTabsActivity activity;
    private ExpandableListView expandableList;
    private LinearLayout imageStrip;


    /**
     * Each listener captures its own deviceType, so every button opens the rules for its own type.
     */
    private View.OnClickListener createDeviceClickListener(final String deviceType) {
        return new View.OnClickListener() {

            public void onClick(View view) {
                openDeviceRules(deviceType);
            }
        };
    }

    private void populateDevices() {

        // Needs rootView, imageStrip, expandableList and activity, so it runs only after
        // onCreateView has set them.
        this.devices = AppServices.getDeviceManager().getCombinedDevices();
        if (this.devices.isEmpty()) {
            final TextView lAddButton = (TextView) rootView.findViewById(R.id.add_new_device);
            InstrumentationCallbacks.setOnClickListenerCalled(lAddButton, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    activity.showManageDevices();
                }
            });
            ViewUtils.showView(rootView, R.id.empty_devices_container);
            ViewUtils.hideView(rootView, R.id.HorizantalScrollView_alerts_devices_images);
            ViewUtils.hideView(rootView, R.id.text_alerts_view_edit);
            ViewUtils.hideView(rootView, R.id.text_alerts_setup_label);
            ViewUtils.hideView(rootView, R.id.expandableList_alerts);
        } else {
            ViewUtils.hideView(rootView, R.id.empty_devices_container);
            ViewUtils.showView(rootView, R.id.HorizantalScrollView_alerts_devices_images);
            ViewUtils.showView(rootView, R.id.text_alerts_view_edit);
            ViewUtils.showView(rootView, R.id.text_alerts_setup_label);
            ViewUtils.showView(rootView, R.id.expandableList_alerts);

            // Both are cleared before refilling, so repeated calls on account or device changes
            // don't stack duplicate buttons.
            this.deviceImages.clear();
            this.imageStrip.removeAllViews();
            for (int i = 0; i < this.devices.size(); i++) {
                Device device = this.devices.get(i);
                // Example: two devices of type A and one of type B leave two entries in the map
                // and produce two buttons.
                this.deviceImages.put(device.getType(), device.getIconForType(device.getType()));
            }

            // getRules answers asynchronously. The adapter below is created with rules as it
            // stands at that moment, and the callback appends matching "Default" rules to it and
            // notifies the adapter.
            final ArrayList<AlertRule> rules = new ArrayList();
            AppServices.getApiClient().getRules(new RuleSceneClient.RuleListCallback() {
                public void onRules(ApiResponse response, ArrayList<AlertRule> allrules) {

                    for (AlertRule rule : allrules) {
                        if (rule.getDisplayName().equals("Default")) {
                            rules.add(rule);
                        }

                    }
                    if (AlertsSplitFragment.this.adapter != null) {
                        AlertsSplitFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            });

            // The adapter holds the same rules list the callback appends to, and it receives the
            // device list that was just read.
            this.adapter = new AlertRulesAdapter(getActivity(), this.devices, this, rules);

            this.expandableList.setAdapter(this.adapter);

            // HashMap iteration order is unspecified, so the order of the buttons need not follow
            // the order of the devices.
            for (String deviceType : this.deviceImages.keySet()) {

                ImageButton button = new ImageButton(activity);
                button.setBackground(null);
                button.setImageResource(deviceImages.get(deviceType));


                InstrumentationCallbacks.setOnClickListenerCalled(button, createDeviceClickListener(deviceType));
                this.imageStrip.addView(button);
            }

        }
    }

    public void showFragment(TimePickerDialogFragment dialog) {
        // Shows the picker through the host activity's support fragment manager, with no tag.
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Request code 7 pairs with the check in onActivityResult. The alert goes in under "alert",
     * the same key WhenEnabledFragment uses for its result.
     */
    public void editAlert(AlertRule alert) {

        Intent intent = new Intent(activity, RulesActivity.class);
        intent.putExtra("requested_fragment", "when_enabled");
        intent.putExtra("alert", alert);
        startActivityForResult(intent, 7);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    public void openDeviceRules(String deviceType) {
        Intent intent = new Intent(getActivity(), RulesActivity.class);
        intent.putExtra("requested_fragment", "fragment_rules_list");
        intent.putExtra("devicetolookfor", deviceType);

        startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    public void onAccountChanged(boolean userRefresh) {
        populateDevices();
    }

    /**
     * Called after every device refresh. The device list, adapter and image strip are rebuilt, and
     * the open form reset, only on a shown screen whose devices changed.
     */
    public void onDevicesChanged() {
        List<Device> fresh = AppServices.getDeviceManager().getCombinedDevices();
        // Ids are compared in order, so [a, b] against [b, a] counts as a change and repopulates.
        // Without a view only the field is updated.
        if (getView() != null && !deviceIds(fresh).equals(deviceIds(devices))) {
            populateDevices();
        } else {
            devices = fresh;
        }
    }

    /**
     * Returns the connect-server ids in the same order as the given devices; an empty list gives
     * an empty list.
     */
    private static List<String> deviceIds(List<Device> devices) {
        List<String> ids = new ArrayList<>();
        for (Device device : devices) {
            ids.add(device.getConnectServerDeviceId());
        }
        return ids;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only results from editAlert (code 7) that come back with RESULT_OK are applied, so a
        // cancelled edit leaves the adapter untouched.
        if (requestCode == 7 && resultCode == getActivity().RESULT_OK) {
            AlertRule alert = (AlertRule) intent.getExtras().get("alert");
            // The returned alert replaces the entry at the adapter's expandedGroup index.
            adapter.alerts.set(adapter.expandedGroup, alert);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = this.activity.getMenuInflater();
        menuInflater.inflate(R.menu.context_edit_delete, menu);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        activity = (HomeTabsActivity) getActivity();
        this.activity.setTitle(R.string.Alerts);

        this.inflateCustomLayout(R.layout.rules_activitysplit_main);
        this.expandableList = (ExpandableListView) v.findViewById(R.id.expandableList_alerts);
        this.imageStrip = (LinearLayout) v.findViewById(R.id.linear_alerts_images);
        this.rootView = v;

        registerForContextMenu(this.expandableList);
        this.setHasOptionsMenu(true);
        // Runs after expandableList, imageStrip and rootView are assigned, because populateDevices
        // uses all three.
        populateDevices();
        return v;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onPause() {
        super.onPause();
        // Mirrors onResume: the listener is removed and the refresh loop stopped together.
        AppServices.getDeviceManager().removeListener(this);
        AppServices.getDeviceManager().stopRefreshLoop();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();

    }

    public void onResume() {
        super.onResume();
        AppServices.getDeviceManager().registerListener(this);
        AppServices.getDeviceManager().startRefreshLoop();
    }
}
