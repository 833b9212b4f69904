/*
 * Lists the account's alert rules, lets the user add, edit or delete them, and shows an empty
 * message when there are none. Loading runs as a chain. onResume shows a progress bar and calls
 * loadDevices, which refreshes devices, and on success loadRules fetches the rules. onRulesLoaded
 * then drops rules whose device is unknown or is a camera, and either builds the list at once or
 * calls refreshRule for each remaining rule and builds it after the last callback. populateList
 * installs the adapter, item-click handling and the empty view, and hides the progress bar. An
 * account change restarts the chain at loadDevices, and a delete restarts it at loadRules.
 */
package com.veldetro.myq.features.alerts;

import com.veldetro.api.ApiFacade;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.DeviceManager;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.adapter.RuleListAdapter;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.features.multiuser.AccountHeaderFragment;
import com.veldetro.myq.format.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

public class AlertsListFragment extends AccountHeaderFragment implements AccountHeaderFragment.AccountChangeListener {

    private ListView listView;
    private View emptyView;
    private HomeTabsActivity activity;
    /**
     * Number of refreshRule callbacks received since onRulesLoaded last reset it. It is compared
     * with alerts.size() to decide when every refresh has answered.
     */
    private int loadedCount;
    /**
     * Filtered rules shown in the list. It stays null until rules are first loaded or the first
     * device refresh fails.
     */
    private ArrayList<AlertRule> alerts;
    private TextView addButton;

    /**
     * Every callback counts as one answer whatever the response, so a failed refresh still moves
     * toward populateList. Example: with 3 alerts, the first two callbacks leave loadedCount at 1
     * and 2, and the third makes it 3 >= 3 and builds the list.
     */
    private void refreshRule(AlertRule rule) {

        AppServices.getApiClient().getRuleEnabled(rule, new RuleSceneClient.RuleCallback() {

            @Override
            public void onRule(ApiResponse response, AlertRule rule) {
                loadedCount++;
                if (loadedCount >= alerts.size()) {
                    populateList();
                }
            }
        });

    }

    private void onRulesLoaded(ArrayList<AlertRule> rules) {

        // keep only the rules whose device is known and is not a camera
        alerts = new ArrayList<>();
        for (AlertRule rule : rules) {
            // The rule's device serial is looked up as a connect-server id, and rules with no
            // matching device are dropped by the check below.
            Device device = Device.getByConnectServerId(rule.getDeviceSerial());
            if (device != null && !device.isCamera()) {
                alerts.add(rule);
            }
        }

        // Reset before any refreshRule call can answer.
        loadedCount = 0;
        // With refresh skipped or no alerts left after filtering, no callback would ever arrive to
        // populate the list, so it is built directly.
        if (AppServices.getSettingsHelper().shouldSkipRuleRefresh() || alerts.size() == 0) {
            populateList();
        } else {
            // Only the filtered alerts are refreshed, matching the finish test.
            for (AlertRule rule : alerts) {
                refreshRule(rule);
            }
        }

    }

    private void startAddAlert() {

        // Checks the displayed devices, not the combined list used by the other alert screens.
        // With none, the supplied dialog listener opens device management instead of starting the
        // add flow.
        if (AppServices.getDeviceManager().getDisplayDevices().isEmpty()) {
            activity.getHelper().showConfirmDialog(R.string.No_Devices_On_Account, R.string.No_Devices_Create_ALert_Message, R.string.Later, R.string.Add, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.showManageDevices();
                }
            });
        } else {
            // Otherwise the add flow starts at the device-list screen of RulesActivity.
            Intent intent = new Intent(activity, RulesActivity.class);
            intent.putExtra("requested_fragment", "fragment_device_list");
            startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

    }

    private void populateList() {

        // An answer that arrives while the fragment is not visible leaves the list, the empty view
        // and the progress bar unchanged.
        if (!isVisible()) {
            return;
        }

        // A new adapter is built from alerts on each call. Every caller (onRulesLoaded, the
        // refreshRule callback and loadDevices' failure branch) has set alerts to a non-null list
        // first.
        RuleListAdapter adapter = new RuleListAdapter(activity, alerts);
        listView.setAdapter(adapter);

        // Listener added after the adapter.
        if (adapter.getCount() > 0) {
            // The listener is set only when there are items. Once set it stays on the ListView
            // through later rebuilds, including rebuilds with an empty list.
            InstrumentationCallbacks.setOnItemClickListenerCalled(listView, new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                    // Position 0 never opens the editor, and neither do rows whose tag is
                    // RuleListAdapter.HEADING_TAG; the tag is compared by reference.
                    if (position == 0) {
                        return;
                    }
                    if (view.getTag() == RuleListAdapter.HEADING_TAG) {
                        return;
                    }
                    Intent intent = new Intent(activity, RulesActivity.class);
                    intent.putExtra("requested_fragment", "fragment_rule_edit");
                    // The adapter's item at the tapped position is passed as the rule to edit.
                    intent.putExtra("rule", (AlertRule) adapterView.getAdapter().getItem(position));
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }

        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // The progress bar made visible in onResume is hidden only here. If the device refresh
        // fails, loadRules is never called and the list is built from the alerts already held.
        View rootView = getView();
        if (rootView != null) {
            ((ProgressBar) rootView.findViewById(R.id.Rules_List_Fragment_ProgressBar)).setVisibility(View.GONE);
        }

    }

    private void loadDevices() {

        DeviceManager deviceManager = AppServices.getDeviceManager();

        deviceManager.refreshDevicesWithCallback(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(ApiResponse response, List<Device> devices) {
                // When the refresh fails, rules are not fetched. The list is rebuilt from the
                // alerts already held, or from a new empty list if nothing has been loaded yet.
                if (response.isSuccessful()) {
                    loadRules();
                } else {
                    if (alerts == null) {
                        alerts = new ArrayList<>();
                    }
                    populateList();
                }
            }
        });

    }

    private void loadRules() {

        ApiFacade apiClient = AppServices.getApiClient();

        // Runs after a successful device refresh and after each delete callback, and hands the
        // full rule set to onRulesLoaded for filtering.
        apiClient.getRules(new RuleSceneClient.RuleListCallback() {
            @Override
            public void onRules(ApiResponse response, ArrayList<AlertRule> rules) {
                onRulesLoaded(rules);
            }
        });

    }

    @Override
    public void onAccountChanged(boolean userRefresh) {

        // Restarts the full chain, so both devices and rules are read again for the new account.
        loadDevices();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // info.position indexes the adapter directly. A null item, for which onCreateContextMenu
        // shows no menu, falls through to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        RuleListAdapter adapter = (RuleListAdapter) (listView.getAdapter());
        final AlertRule rule = (AlertRule) adapter.getItem(info.position);

        if (rule == null) {
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {

            case R.id.context_menu_edit:

                Intent intent = new Intent(activity, RulesActivity.class);
                intent.putExtra("requested_fragment", "fragment_rule_edit");
                intent.putExtra("rule", rule);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;

            case R.id.context_menu_delete:

                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(R.string.RemoveGatewayConfirmTitle);
                dlg.setMessage(R.string.DeleteAlertConfirmMessage);
                dlg.setNegativeButton(R.string.Cancel, null);
                dlg.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkHelper networkHelper = NetworkHelper.getInstance();
                        // The delete is sent only when checkNetwork reports a connection;
                        // otherwise nothing is sent and the list stays as it is.
                        if (networkHelper.checkNetwork(activity, true)) {

                            ApiFacade apiClient = AppServices.getApiClient();
                            apiClient.deleteRule(rule, new RuleSceneClient.RuleCallback() {
                                @Override
                                public void onRule(ApiResponse response, AlertRule rule) {
                                    // Rules are reloaded whatever the response, so the list is
                                    // refreshed after a failed delete too.
                                    loadRules();
                                }
                            });
                        }
                    }
                });
                dlg.show();

                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RuleListAdapter adapter = (RuleListAdapter) (listView.getAdapter());
        // The menu is inflated only for rows backed by an AlertRule, so rows that return null get
        // no context menu.
        AlertRule rule = (AlertRule) adapter.getItem(info.position);

        if (rule != null) {
            MenuInflater menuInflater = activity.getMenuInflater();
            menuInflater.inflate(R.menu.context_edit_delete, menu);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        activity = (HomeTabsActivity) getActivity();
        activity.setTitle(R.string.Alerts);

        inflateCustomLayout(R.layout.fragment_rules_list);
        // Registers this fragment as AccountHeaderFragment's account-change listener, which is
        // what calls onAccountChanged.
        setListener(this);

        listView = (ListView) rootView.findViewById(R.id.alert_list);
        emptyView = rootView.findViewById(R.id.no_alerts_layout);
        ((TextView) rootView.findViewById(R.id.text_emptymsg_text)).setText(R.string.Account_No_Alerts);

        addButton = (TextView) rootView.findViewById(R.id.add_new);
        addButton.setText(R.string.Add_Alert);

        // This button and the create_new_rule menu item both go through startAddAlert.
        InstrumentationCallbacks.setOnClickListenerCalled(addButton, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startAddAlert();
            }
        });

        registerForContextMenu(listView);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.create_new_rule:

                startAddAlert();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // Earlier items are cleared before rules_list is inflated, so create_new_rule appears only
        // once.
        menu.clear();
        MenuInflater menuInflater;
        menuInflater = activity.getMenuInflater();
        menuInflater.inflate(R.menu.rules_list, menu);
    }

    @Override
    public void onResume() {

        super.onResume();

        // getView() is non-null here because onCreateView returned a view. The bar stays visible
        // until populateList gets far enough to hide it.
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.Rules_List_Fragment_ProgressBar);
        progressBar.setVisibility(View.VISIBLE);

        // Every resume reloads devices and rules from scratch.
        loadDevices();
    }
}
