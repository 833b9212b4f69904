package com.veldetro.myq.features.alerts;

import android.os.Bundle;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.alerts.AlertRule;

/**
 * Hosts the alert-rule screens as fragments. The first screen depends on the "requested_fragment"
 * extra and on the alertscreen_split and alertscreen_list feature flags.
 */
public class RulesActivity extends NavigationActivity
{
    public void onAccountChanged()
    {
        // show the default rules list.
        showFragment(new AlertsListFragment(), "fragment_rules_list");
    }

    /**
     * This method will start the rule editor for the passed in rule.
     *
     * @param existingRule - true to edit an existing rule, false for a new one.
     * @param rule         - the rule to be edited.
     */
    public void showRuleEditor(boolean existingRule, AlertRule rule)
    {
        // A null rule shows nothing, and the caller gets no error.
        if (rule != null) {
            RuleEditFragment ruleEdit = new RuleEditFragment();
            Bundle args = new Bundle();
            args.putSerializable("KEY_RULE", rule); // rule to work on.
            // The editor reads "is_new_rule", which is the inverse of existingRule.
            args.putBoolean("is_new_rule", !existingRule);
            ruleEdit.setArguments(args);
            // Existing rules replace the current screen plainly, while new rules slide in with
            // animation.
            if (existingRule) {
                showFragment(ruleEdit, "fragment_rule_edit");
            } else {
                showFragmentWithAnimation(ruleEdit, "fragment_rule_edit");
            }
        }
    }

    /**
     * Show the device list.
     */
    public void showDeviceList()
    {
        showFragment(new DeviceListFragment(), "fragment_device_list");
    }


    @Override
    public void onBackPressed()
    {
        // if the rule edit fragment is showing and editing, let it confirm the cancel.
        if (getCurrentFragmentTag().equals("fragment_rule_edit")) {
            // The tag check above is what makes this cast hold, because showRuleEditor always uses
            // this tag with a RuleEditFragment.
            RuleEditFragment ruleEdit = (RuleEditFragment) getCurrentFragment();
            if (ruleEdit.isEditing()) {
                ruleEdit.confirmCancel();
                return;
            }
        }
        // This is reached only when no edit is in progress; otherwise confirmCancel takes over the
        // back press.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // show the up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each recognised value shows its screen and returns. Matching ignores case, and unknown
        // values fall through to the default screens below.
        String requestedFragment = getIntent().getStringExtra("requested_fragment");
        if (requestedFragment != null) {
            // we were told to go to a particular rule list.
            if (requestedFragment.equalsIgnoreCase("fragment_rules_list")) {
                // Shows the rules list in one of three ways.
                // if alertscreen_split is enabled, will look for rules for the specified device type.
                // if alertscreen_list is enabled, will look for rules for the specified single device.
                // otherwise, shows the default rules list.

                RulesListFragment fragment = null;
                // These flag checks must follow the same order as RulesListFragment, which reads
                // "devicetolookfor" under split and "devicetoshow" under list.
                if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_split")) {
                    String deviceType = getIntent().getStringExtra("devicetolookfor");
                    fragment = RulesListFragment.newInstanceForDeviceId(deviceType);
                } else if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_list")) {
                    AlertInfo alertInfo = (AlertInfo)(getIntent().getSerializableExtra("devicetoshow"));
                    fragment = RulesListFragment.newInstanceForAlert(alertInfo);
                }
                else {
                    // default behavior - no condition to check.
                    onAccountChanged();
                    return;
                }
                showFragment(fragment, "fragment_rules_list");
                return;
            }
            else if (requestedFragment.equalsIgnoreCase("fragment_device_list")) {
                // we were told to go to device selection.
                showDeviceList();
                return;
            }
            else if (requestedFragment.equalsIgnoreCase("when_enabled")) {
                // show the when-enabled screen for the passed alert.
                WhenEnabledFragment whenEnabled = WhenEnabledFragment.newInstance(
                        (AlertRule) getIntent().getSerializableExtra("alert"));
                showFragment(whenEnabled, "when_enabled");
                AnalyticsTracker.getInstance().trackEvent("time fenced part of custom alert screen visited", null);
                return;
            }
            else if (requestedFragment.equalsIgnoreCase("fragment_rule_edit")) {
                // edit the rule passed on the Intent.
                AlertRule rule = (AlertRule) getIntent().getSerializableExtra("rule");
                // Always opened as an existing rule, so there is no animation and "is_new_rule" is
                // false.
                showRuleEditor(true, rule);
                return;
            }
        }

        // if we get here, there was either no requested fragment, or it wasn't any of the ones we checked for... show the default.
        if (AppServices.isInitialized()) {
            // Reached when "requested_fragment" is absent or unrecognised. Split wins over list
            // when both flags are on.
            if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_split")) {
                showFragment(new AlertsSplitFragment(), "rules_activitysplit_main");

                AnalyticsTracker.getInstance().trackEvent("Alert screen split visited", null);
            }
            else if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_list")) {
                showFragment(new AlertDevicesFragment(), "rules_activitylist_main");

                AnalyticsTracker.getInstance().trackEvent("Alert screen list visited", null);
            }
            else {
                // default behavior - no condition to check.
                onAccountChanged();
            }
        }
        else {
            // the app services are not initialized; close the activity.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

}
