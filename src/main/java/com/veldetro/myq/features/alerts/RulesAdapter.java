/*
 * Renders one row per device with an on/off switch and an alerts button, and keeps the caller's
 * rule list in step with the server. getView sets each switch to on when any rule in the shared
 * rules list resolves to the row's device. Turning a switch on saves a default rule, adds it to
 * that list and enables it. Turning it off deletes that device's rule when the network is up. The
 * alerts button hands the device's details to the AlertClickListener as an AlertInfo.
 */
package com.veldetro.myq.features.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.account.RuleSceneClient.RuleCallback;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.format.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

public class RulesAdapter extends BaseAdapter
{
    private Activity activity;
    private List<Device> devices;
    /**
     * The same list object the caller passed in, so rules added or removed in the switch callbacks
     * also show up in the caller's list.
     */
    public ArrayList<AlertRule> rules;
    private DialogInterface.OnClickListener okListener;
    private AlertClickListener clickListener;

    public RulesAdapter(Activity activity, List<Device> devices, AlertClickListener listener, ArrayList<AlertRule> rules)
    {
        super();
        this.activity = activity;
        this.devices = devices;
        this.rules = rules;
        clickListener = listener;
    }

    /**
     * Returns the index of the first rule whose serial resolves to a device with the same
     * connect-server id as the given device, or -1 if none does. For example, with rules [A for
     * device X, B for device Y], passing Y returns 1.
     */
    public final int findRuleIndex(Device device)
    {
        for (int i = 0; i < rules.size(); i++) {
            final String serial = rules.get(i).getDeviceSerial();
            final Device ruleDevice = Device.getByConnectServerId(serial);
            if (ruleDevice.getConnectServerDeviceId().equals(device.getConnectServerDeviceId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount()
    {
        return devices.size();
    }

    @Override
    public Object getItem(int position)
    {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the id, since rows are just indexes into the devices list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final Device device = (Device) getItem(position);

        View cellview = convertView;
        if (cellview == null) {
            LayoutInflater li = activity.getLayoutInflater();
            cellview = li.inflate(R.layout.rules_list_cell, parent, false);
        }

        ImageView deviceImage = (ImageView) cellview.findViewById(R.id.image_alerts_deviceIcon);
        TextView deviceName = (TextView) cellview.findViewById(R.id.text_alerts_deviceName);

        ImageButton alertBtn = (ImageButton) cellview.findViewById(R.id.button_alerts_showAlerts);
        Switch deviceSwitch = (Switch) cellview.findViewById(R.id.switch_alerts_default);
        // check the current state of the device.
        deviceSwitch.setOnCheckedChangeListener(null);
        // The listener was cleared just above so that resetting a recycled row's check state does
        // not fire the previous row's listener and save or delete a rule.
        deviceSwitch.setChecked(false);
        // Same match as findRuleIndex: a device's switch is on when at least one rule points to
        // it.
        for (int i = 0; i < rules.size(); i++) {
            final String serial = rules.get(i).getDeviceSerial();
            final Device ruleDevice = Device.getByConnectServerId(serial);
            if (ruleDevice.getConnectServerDeviceId().equals(device.getConnectServerDeviceId())) {
                deviceSwitch.setChecked(true);
                break;
            }
        }

        InstrumentationCallbacks.setOnClickListenerCalled(alertBtn, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // AlertInfo is filled in constructor order with the description (defaulting to
                // "light"), serial number, connect-server id, myQ id and device type id.
                AlertInfo alertInfo = new AlertInfo(device.getStringAttribute("desc", "light"),
                    device.getSerialNumber(), device.getConnectServerDeviceId(), device.getMyQDeviceId(), device.getDeviceTypeId());
                clickListener.onAlertClick(alertInfo);
            }
        });

        deviceImage.setImageResource(device.getIconForType(device.getType()));
        deviceName.setText(device.getDescription());

        // the switch adds or removes the rule for this device.
        deviceSwitch.setOnCheckedChangeListener(null);
        deviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            /*
             *  Turning the switch on creates a default rule for the device and adds it to the rules list.
             *  Turning it off removes the device's rule, if there is one and the network is available.
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked) {
                    // create a default rule for the device.
                    final AlertRule rule = new AlertRule(device);
                    rule.setDefaults();
                    // In the callback, the rule parameter hides the local rule, so the rule
                    // returned by the save is the one that is added to the list and enabled.
                    AppServices.getApiClient().saveRule(rule, new RuleCallback()
                    {
                        @Override
                        public void onRule(ApiResponse response, AlertRule rule)
                        {
                            TimingAnalytics.Outcome outcome;
                            if (response.isSuccessful()) {
                                // Only successful saves reach the shared list; on failure the user
                                // sees the SaveRuleFailed dialog instead.
                                rules.add(rule);
                                AppServices.getApiClient().setRuleEnabled(rule, new RuleCallback()
                                {
                                    @Override
                                    public void onRule(ApiResponse response, AlertRule rule)
                                    {
                                        // the result is not used.
                                    }
                                });
                                outcome = TimingAnalytics.Outcome.SUCCESS;
                            }
                            else {
                                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                                b.setTitle(R.string.SaveRuleFailed);
                                b.setMessage(R.string.SaveRuleFailedDetail);
                                b.setNeutralButton(R.string.OK, okListener);
                                b.show();
                                outcome = TimingAnalytics.Outcome.FAILURE;
                            }
                            // Both branches record the timing flow, with the outcome chosen above.
                            TimingAnalytics.trackFlowWithoutDetail(true, outcome, TimingAnalytics.ActionType.RULE);
                        }
                    });

                }
                else {
                    // When this reports offline, nothing is sent and the rule stays in the list.
                    final boolean online = NetworkHelper.getInstance().checkNetwork(activity, true);
                    if (online) {
                        // look up the rule that belongs to this device.
                        final int ruleIndex = findRuleIndex(device);
                        if (ruleIndex != -1) {
                            final AlertRule deviceRule = rules.get(ruleIndex);
                            AppServices.getApiClient().deleteRule(deviceRule, new RuleCallback()
                            {
                                @Override
                                public void onRule(ApiResponse response, AlertRule rule)
                                {
                                    // remove the rule from the list.
                                    if (response.isSuccessful()) {
                                        // Removes the rule that was captured when the switch
                                        // changed, not the one passed to the callback; a failed
                                        // delete leaves the list unchanged.
                                        rules.remove(deviceRule);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        return cellview;
    }

    /**
     * Implemented by the host so it can receive the tapped row's AlertInfo.
     */
    public static interface AlertClickListener
    {
        void onAlertClick(AlertInfo aInfo);
    }
}
