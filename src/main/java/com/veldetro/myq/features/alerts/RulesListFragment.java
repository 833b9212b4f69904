/*
 * Shows the user's alert rules, filtered either to a device type (when the split alert screen is
 * enabled) or to one device (when the list alert screen is enabled). Each onResume shows a
 * progress bar and starts a chain: refresh devices, fetch all rules, filter them, query each
 * rule's enabled state, then populateList builds the adapter, hides the progress bar and toggles
 * the empty view. Tapping a rule or choosing Edit opens a new RulesActivity on the rule editor;
 * Delete asks for confirmation, deletes the rule and reloads. The factory method that was used
 * must match the enabled feature, because onCreateView reads only the argument key for that
 * feature.
 */
package com.veldetro.myq.features.alerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.veldetro.android.liftmaster.myq.DeviceManager.DeviceListCallback;
import com.veldetro.account.RuleSceneClient.RuleCallback;
import com.veldetro.account.RuleSceneClient.RuleListCallback;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.adapter.RuleListAdapter;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.format.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

public class RulesListFragment extends BaseHeaderFragment
{
    private RulesActivity activity;

    private ListView listView;
    /**
     * Rebuilt on every filter pass, so repeated reloads do not pile up old rules.
     */
    private ArrayList<AlertRule> alertRules;
    /**
     * Compared, ignoring case, with each device's type in split mode.
     */
    private String lookupDeviceId;
    /**
     * Counts enabled-state replies so that the list is built only once enough of them have
     * arrived.
     */
    private int loadedCount;
    private View emptyLayout;
    private AlertInfo alertInfo;

    public RulesListFragment()
    {
        super();
    }

    /**
     * The "devicetoshow" key is the one onCreateView reads when the list feature is enabled.
     */
    public static RulesListFragment newInstanceForAlert(AlertInfo aInfo)
    {
        RulesListFragment f = new RulesListFragment();
        Bundle args = new Bundle();
        args.putSerializable("devicetoshow", aInfo);
        f.setArguments(args);
        return f;
    }
    /**
     * The "devicetolookfor" key is the one onCreateView reads when the split feature is enabled.
     */
    public static RulesListFragment newInstanceForDeviceId(String deviceId)
    {
        RulesListFragment f = new RulesListFragment();
        Bundle args = new Bundle();
        args.putString("devicetolookfor", deviceId);
        f.setArguments(args);
        return f;
    }

    /**
     * Does nothing unless the fragment is visible, because this runs from network callbacks that
     * can arrive after the user has left.
     */
    private void populateList()
    {
        // make sure we are current / visible.
        if (isVisible()) {
            final RuleListAdapter adapter = new RuleListAdapter(activity, alertRules);
            listView.setAdapter(adapter);
            if (adapter.getCount() > 0) {
                // open the rule editor for the clicked rule.
                InstrumentationCallbacks.setOnItemClickListenerCalled(listView, new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Position 0 and rows tagged as headings are not rules, so clicks on them
                        // are ignored.
                        if (position != 0) {
                            if (view.getTag() != RuleListAdapter.HEADING_TAG) {
                                // edit the rule that the user clicked on.
                                Intent webIntent = new Intent(activity, RulesActivity.class);
                                // RulesActivity.onCreate sends "fragment_rule_edit" to
                                // showRuleEditor(true, rule), so this edits the existing rule in a
                                // new activity.
                                webIntent.putExtra("requested_fragment", "fragment_rule_edit");
                                webIntent.putExtra("rule", (AlertRule) parent.getAdapter().getItem(position));
                                startActivity(webIntent);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        }
                    }
                });
            }

            if (adapter.getCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            else {
                emptyLayout.setVisibility(View.GONE);
            }

            // make sure our progress bar is gone.
            View view = getView();
            // Checked separately because the view may already be gone when this is reached from a
            // callback.
            if (view != null) {
                ProgressBar hgress = (ProgressBar) view.findViewById(R.id.Rules_List_Fragment_ProgressBar);
                hgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * load a rule before the list is shown.
     *
     * @param rule - the rule in question.
     */
    private void loadRule(final AlertRule rule)
    {
        // count the loaded rules and show the list once enough have come back.
        AppServices.getApiClient().getRuleEnabled(rule, new RuleCallback()
        {
            @Override
            public void onRule(ApiResponse response, AlertRule rule)
            {
                loadedCount++;
                // The counter is compared with the filtered size, while loadRule runs for every
                // unfiltered rule. For example, with 5 rules and 2 kept, the second through fifth
                // replies each rebuild the list.
                if (loadedCount >= alertRules.size()) {
                    populateList();
                }
            }
        });
    }

    /**
     * Filter the rule list so it only shows things that match the device type or device being shown,
     * then load the rules.
     *
     * @param newRules - list of all alert rules for the user.
     */
    private void filterRules(ArrayList<AlertRule> newRules)
    {
        alertRules = new ArrayList<>();

        // split screen: keep the rules for devices of the requested type.
        if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_split")) {
            for (AlertRule rule : newRules) {
                Device device = Device.getByConnectServerId(rule.getDeviceSerial());
                // Rules whose serial does not resolve to a known device are dropped, which is why
                // loadDevices refreshes the devices before the rules are loaded.
                if (device != null) {
                    // Keeps a rule only when its device type matches, its name is not exactly
                    // "Default" and its device is not a camera. For example, a "Default" rule on a
                    // matching type is still skipped.
                    if ((device.getType().equalsIgnoreCase(lookupDeviceId)) &&
                            (!rule.getDisplayName().equals("Default")) &&
                            (!device.isCamera())) {
                        alertRules.add(rule);
                    }
                }
            }
        }
        // list screen: keep the rules for the requested device.
        else if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_list")) {
            // List mode matches the device serial number with alertInfo.deviceSerial, ignoring
            // case. When neither feature is enabled, alertRules stays empty.
            for (AlertRule rule : newRules) {
                Device device = Device.getByConnectServerId(rule.getDeviceSerial());
                if (device != null) {
                    if (device.getSerialNumber().equalsIgnoreCase(alertInfo.deviceSerial) &&
                            !rule.getDisplayName().equals("Default") &&
                            !device.isCamera()) {
                        alertRules.add(rule);
                    }
                }
            }
        }

        // reset our counter - we are going to use it to show when everything is loaded.
        loadedCount = 0;

        // With no rules at all, no replies would ever come back, so the list is built right away.
        // When rules exist but none pass the filter, the first reply already satisfies loadedCount
        // >= 0.
        if (AppServices.getSettingsHelper().isRuleLoadingSkipped() || (newRules.size() == 0)) {
            populateList();
        }
        else {
            for (AlertRule rule : newRules) {
                loadRule(rule);
            }
        }
    }

    /**
     * refresh the devices, then load the rules.
     */
    private void loadDevices()
    {
        // A failed refresh ends the chain, so the list is not rebuilt on this resume.
        AppServices.getDeviceManager().refreshDevicesWithCallback(new DeviceListCallback()
        {
            @Override
            public void onResult(ApiResponse response, List<Device> devices)
            {
                if (response.isSuccessful()) {
                    loadRules();
                }
            }
        });
    }

    /**
     * get all of the user's rules.
     */
    private void loadRules()
    {
        // The callback passes the full list straight to filterRules without checking the response.
        AppServices.getApiClient().getRules(new RuleListCallback()
        {
            @Override
            public void onRules(ApiResponse response, ArrayList<AlertRule> rules)
            {
                // populate the list once the rules have come back.
                filterRules(rules);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The rule is looked up at the long-pressed position; if the adapter returns null there, the
     * menu choice goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final AlertRule rule = (AlertRule) ((RuleListAdapter) listView.getAdapter()).getItem(info.position);
        if (rule != null) {
            switch (item.getItemId()) {
                case R.id.context_menu_edit:
                    Intent webIntent = new Intent(activity, RulesActivity.class);
                    webIntent.putExtra("requested_fragment", "fragment_rule_edit");
                    webIntent.putExtra("rule", rule);
                    startActivity(webIntent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return true;

                // The Yes button checks the network first, and the reload after deleting runs
                // whatever the response.
                case R.id.context_menu_delete:
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle(R.string.RemoveGatewayConfirmTitle);
                    b.setMessage(R.string.DeleteAlertConfirmMessage);
                    b.setNegativeButton(R.string.Cancel, null);
                    b.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            final boolean online = NetworkHelper.getInstance().checkNetwork(activity, true);
                            if (online) {
                                AppServices.getApiClient().deleteRule(rule, new RuleCallback()
                                {
                                    @Override
                                    public void onRule(ApiResponse response, AlertRule rule)
                                    {
                                        loadRules();
                                    }
                                });
                            }
                        }
                    });
                    b.show();
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // check to see if this is the no items view.  if it is, don't pop up a context menu!
        AdapterView.AdapterContextMenuInfo info    = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows with no item get no context menu, so the edit and delete actions only ever see real
        // items.
        RuleListAdapter                    adapter = (RuleListAdapter) listView.getAdapter();
        Object                             item    = adapter.getItem(info.position);
        if (item == null) {
            return;
        }

        activity.getMenuInflater().inflate(R.menu.context_edit_delete, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base header fragment builds the view before setContentLayout places this fragment's
        // layout inside it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // our activity instance.
        activity = (RulesActivity) getActivity();
        activity.setTitle(R.string.Alerts);

        setContentLayout(R.layout.fragment_rules_list);

        // get the passed in info if it is there.
        if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_split")) {
            // Split mode takes precedence when both features are enabled, the same order that
            // filterRules and RulesActivity.onCreate use.
            lookupDeviceId = getArguments().getString("devicetolookfor");
        }
        else if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_list")) {
            alertInfo = (AlertInfo) getArguments().getSerializable("devicetoshow");
        }

        // Cache references so this information does not need to be looked up each time.
        listView = (ListView) view.findViewById(R.id.alert_list);
        emptyLayout = view.findViewById(R.id.no_alerts_layout);
        TextView emptyText = (TextView) view.findViewById(R.id.text_emptymsg_text);
        emptyText.setText(R.string.Account_No_Alerts);
        // Makes long presses show the edit and delete menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // create a new rule
        if (item.getItemId() == R.id.create_new_rule) {
            // New rules can only be created in list-only mode, because only then is alertInfo set
            // and the create menu inflated. The new rule is built from alertInfo's five fields in
            // order.
            if (!AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_split") &&
                    AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_list")) {
                AlertRule newRule = new AlertRule(alertInfo.deviceName, alertInfo.deviceSerial, alertInfo.deviceType, alertInfo.alertType, alertInfo.alertIndex);
                RulesActivity activity = (RulesActivity) getActivity();
                activity.showRuleEditor(false, newRule);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Clears whatever other fragments added, then shows the rules_list menu only when the list
        // feature is enabled.
        menu.clear();
        if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_list")) {
            activity.getMenuInflater().inflate(R.menu.rules_list, menu);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // show the progress bar while the alerts load.
        ProgressBar hgress = (ProgressBar) getView().findViewById(R.id.Rules_List_Fragment_ProgressBar);
        // The progress bar shows on every resume, and populateList hides it when the reload
        // finishes, so coming back from the editor shows fresh data.
        hgress.setVisibility(View.VISIBLE);

        loadDevices();
    }
}
