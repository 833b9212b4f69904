/*
 * Shows the Alerts tab as a list of the account's devices with their rules, or an empty panel with
 * an add-device link when the account has none. onCreateView inflates the layout, stores rootView
 * and listView, and then calls populateDevices. That method reads the combined device list from
 * the device manager and either shows the empty panel or asks the API for rules, building a
 * RulesAdapter once they arrive. An account change runs populateDevices again. Between onResume
 * and onPause the fragment is registered as a device-registry listener and the device manager's
 * refresh loop runs, and onDevicesChanged then only replaces the devices field.
 */
package com.veldetro.myq.features.alerts;

import com.veldetro.api.ApiFacade;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import com.veldetro.myq.features.multiuser.AccountHeaderFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements RulesAdapter.AlertClickListener, so taps on rows come back through onAlertClick.
 */
public class AlertDevicesFragment extends com.veldetro.myq.features.multiuser.AccountHeaderFragment implements RulesAdapter.AlertClickListener, AccountHeaderFragment.AccountChangeListener, DeviceRegistry.RegistryListener {
    View rootView;
    RulesAdapter adapter;
    List<Device> devices;
    private HomeTabsActivity activity;

    private ListView listView;


    /**
     * Needs rootView, listView and activity, so it must run after onCreateView has set them. With
     * no devices, the add link opens device management through the host activity and the alert
     * list is hidden.
     */
    private void populateDevices() {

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
            ViewUtils.hideView(rootView, R.id.list_alerts);

        } else
        {
            // Rules are collected inside the callback and only then handed to a new adapter, so
            // the list has no adapter until getRules answers.
            final ArrayList<AlertRule> rules = new ArrayList();
            final AlertDevicesFragment self = this;
            ApiFacade apiClient = AppServices.getApiClient();

            apiClient.getRules(new RuleSceneClient.RuleListCallback() {
                public void onRules(ApiResponse response, ArrayList<AlertRule> allrules) {
                    for (AlertRule rule : allrules) {
                     // Only rules whose display name is exactly "Default" are passed on, and every
                     // other rule is dropped.
                     if (rule.getDisplayName().equals("Default"))
                        {rules.add(rule);}

                    }
                    // The adapter takes the devices field as it stands when the answer arrives,
                    // which can differ from the list read before the request if onDevicesChanged
                    // ran in between.
                    adapter = new RulesAdapter(activity, devices, self, rules);
                    listView.setAdapter(adapter);
                }
            });
        }
    }

    @Override
    public void onAlertClick(AlertInfo alertInfo) {

        // Opens RulesActivity on its rules-list screen for the tapped entry. AlertInfo travels as
        // an Intent extra, so it has to be Serializable or Parcelable.
        Intent intent = new Intent(getActivity(), RulesActivity.class);
        intent.putExtra("requested_fragment", "fragment_rules_list");
        intent.putExtra("devicetoshow", alertInfo);
        startActivity(intent);
        // Called after startActivity so the new screen slides in from the right and this one
        // slides out to the left.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onAccountChanged(boolean userRefresh) {
        populateDevices();
    }

    public void onDevicesChanged() {
        // Only the devices field is replaced here. Nothing rebuilds the adapter or switches
        // between the empty panel and the list.
        devices = AppServices.getDeviceManager().getCombinedDevices();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Every long-press on the registered list inflates the edit/delete menu, without checking
        // which row was pressed.
        MenuInflater menuInflater = this.activity.getMenuInflater();
        menuInflater.inflate(R.menu.context_edit_delete, menu);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The cast assumes the host is HomeTabsActivity, and any other host throws
        // ClassCastException here.
        activity = (HomeTabsActivity) getActivity();
        activity.setTitle(R.string.Alerts);

        // The custom layout is inflated into the view returned by the superclass, so list_alerts
        // is then looked up in v.
        this.inflateCustomLayout(R.layout.rules_activitylist_main);
        this.listView = (ListView) v.findViewById(R.id.list_alerts);
        this.registerForContextMenu(this.listView);
        this.setHasOptionsMenu(true);
        this.rootView = v;

        // Runs last, once rootView, listView and activity have all been assigned.
        populateDevices();

        return v;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onPause() {
        super.onPause();
        // Mirrors onResume: the listener registration and the refresh loop are undone as a pair.
        AppServices.getDeviceManager().removeListener(this);
        AppServices.getDeviceManager().stopRefreshLoop();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Removes every item, so this tab shows no option entries even though
        // setHasOptionsMenu(true) was called.
        menu.clear();

    }

    public void onResume() {
        super.onResume();
        AppServices.getDeviceManager().registerListener(this);
        AppServices.getDeviceManager().startRefreshLoop();
    }
}
