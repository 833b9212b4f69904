/*
 * Runs the add-device flow as a series of fragments. onCreate picks the first fragment from the
 * "target_fragment" intent extra, and the fragments then call the public show methods to move
 * forward. Two flags, inSensorSetup and learnExplanationShown, are set only in onCreate; they
 * decide whether later steps close the activity or instead advance or rebuild the flow.
 * deviceChoice comes in through the "userDeviceChoice" extra, survives restarts by retryAddDevice,
 * and is attached to add-device analytics events. saveDevice stores a default alert rule for a
 * device and records the outcome in timing analytics.
 */
package com.veldetro.myq.features.places;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.features.places.adddevice.DeviceAddPollFragment;
import com.veldetro.myq.features.places.adddevice.DeviceDetailFragment;
import com.veldetro.myq.features.places.adddevice.DeviceSelectionFragment;
import com.veldetro.myq.features.places.adddevice.DoorSensorCheckFragment;
import com.veldetro.myq.features.places.adddevice.FilterableListFragment;
import com.veldetro.myq.features.places.adddevice.LearnExplanationFragment;
import com.veldetro.myq.features.places.adddevice.LearningDeviceFragment;
import com.veldetro.myq.features.places.adddevice.ProgramDoorFragment;
import com.veldetro.myq.features.places.adddevice.QuestionsFragment;
import com.veldetro.myq.features.places.adddevice.RegisterDeviceNameFragment;
import com.veldetro.myq.features.places.adddevice.SensorCommunicatingFragment;
import com.veldetro.myq.features.places.adddevice.SensorErrorFragment;
import com.veldetro.myq.logging.AppLog;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.fragment.WebViewFragment;

import java.util.HashMap;

public class AddDeviceActivity extends NavigationActivity {

    /**
     * Set when the activity opens straight into sensor questions, learn-explanation-only or
     * change-name. In that case retryAddDevice and the back handling close the activity instead of
     * rebuilding the device-selection flow.
     */
    private boolean inSensorSetup = false;
    /**
     * Set only for the "learn_explanation" start target; while true, showDeviceNameRegister
     * finishes the activity instead of showing the naming screen.
     */
    private boolean learnExplanationShown = false;
    /**
     * Null when the "userDeviceChoice" extra is absent. It is forwarded again by retryAddDevice
     * and sent with the cancel and failure analytics events.
     */
    private String deviceChoice;

    public void showDoorSensorCheck() {
        showFragmentWithAnimation(new DoorSensorCheckFragment(), "door_sensor_check");
    }

    /**
     * The device type goes under the shared learning-device key and gdoExplanation under
     * "gdo_explanation1". The wifi flag only picks the transition: true shows the fragment without
     * animation, as onCreate does for a first screen.
     */
    public void showLearnExplanation(int deviceType, boolean gdoExplanation, boolean wifi) {
        LearnExplanationFragment fragment = new LearnExplanationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BaseHeaderFragment.learningDeviceKey, deviceType);
        bundle.putBoolean("gdo_explanation1", gdoExplanation);
        fragment.setArguments(bundle);

        AppLog.debug(this, "Should return home: " + isInSensorSetup());

        if (wifi) showFragment(fragment, "learn_explanation");
        else showFragmentWithAnimation(fragment, "learn_explanation");
    }

    /**
     * When the flow started on the learn explanation, naming is not part of it and the activity
     * just finishes. Otherwise the device is handed to the naming fragment before that fragment is
     * shown.
     */
    public void showDeviceNameRegister(Device device) {
        if (learnExplanationShown) finishActivity();
        else {
            RegisterDeviceNameFragment fragment = new RegisterDeviceNameFragment();
            fragment.setDevice(device);

            showFragmentWithAnimation(fragment, "device_name_register");
        }
    }

    public void setDeviceChoice(String deviceChoice) {
        this.deviceChoice = deviceChoice;
    }

    public void showProgramDoor(String deviceId, String systemHostname) {
        // The fragment is built through its factory from the device id and host name, then added
        // with pushFragment rather than showFragment.
        Fragment f = ProgramDoorFragment.newInstance(deviceId, systemHostname);
        pushFragment(f, "program_door");
    }

    public void showWebView(String url, boolean wifi) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setUrl(url);

        if (wifi) showFragment(webViewFragment, "web_view");
        else showFragmentWithAnimation(webViewFragment, "web_view");
    }

    /**
     * The map travels as a Serializable argument under "search_arg". The listener is set directly
     * on the fragment instance and is not stored in the arguments bundle.
     */
    public void showFilterableList(HashMap<String, String> manufacturers, FilterableListFragment.OnItemChosenListener clickListener) {

        FilterableListFragment fragment = new FilterableListFragment();
        Bundle args = new Bundle();
        args.putSerializable("search_arg", manufacturers);
        fragment.setArguments(args);
        fragment.setOnItemChosenListener(clickListener);

        pushFragment(fragment, "filterable_list");
    }

    public void showSensorQuestions() {
        showFragmentWithAnimation(new QuestionsFragment(), "sensor_questions");
    }

    /**
     * The settings flag picks which fragment runs the learn step. Both get the same device-type
     * argument and the same "learn_device" tag, so onBackPressed treats either one as the learn
     * screen and restarts the flow.
     */
    public void showLearnDevice(int deviceType) {
        BaseHeaderFragment fragment;

        if (AppServices.getSettingsHelper().useNewLearnFlow()) {
            fragment = new DeviceAddPollFragment();

            Bundle bundle = new Bundle();
            bundle.putInt(BaseHeaderFragment.learningDeviceKey, deviceType);
            fragment.setArguments(bundle);
        } else {
            fragment = new LearningDeviceFragment();

            Bundle bundle = new Bundle();
            bundle.putInt(BaseHeaderFragment.learningDeviceKey, deviceType);
            fragment.setArguments(bundle);
        }


        showFragmentWithAnimation(fragment, "learn_device");
    }

    // Saves a default rule for the device and, once the save succeeds, sends its enabled flag.
    public void saveDevice(Device device) {
        // The rule is built from the device and filled with defaults before it is sent; nothing
        // from the user goes into it.
        AlertRule rule = new AlertRule(device);
        rule.setDefaults();

        AppServices.getApiClient().saveRule(rule, new RuleSceneClient.RuleCallback() {
            @Override
            public void onRule(ApiResponse response, AlertRule rule) {
                TimingAnalytics.Outcome outcome;
                if (response.isSuccess()) {
                    // The flag result is ignored. The outcome below reflects only the save.
                    AppServices.getApiClient().setRuleEnabled(rule, new RuleSceneClient.RuleCallback() {
                        @Override
                        public void onRule(ApiResponse response, AlertRule rule) {
                        }
                    });

                    outcome = TimingAnalytics.Outcome.SUCCESS;
                } else {
                    outcome = TimingAnalytics.Outcome.FAILURE;

                    // Display error
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddDeviceActivity.this);
                    builder.setTitle(R.string.SaveRuleFailed);
                    builder.setMessage(R.string.SaveRuleFailedDetail);
                    builder.setNeutralButton(R.string.OK, errorDismissListener);
                    builder.show();
                }

                // Both branches reach this point, so every save is tracked once with the RULE
                // action type and the outcome chosen above.
                TimingAnalytics.trackFlowWithoutDetail(true, outcome, TimingAnalytics.ActionType.RULE);
            }
        });
    }

    private DialogInterface.OnClickListener errorDismissListener;

    public void showSensorCommunicating() {
        showFragmentWithAnimation(new SensorCommunicatingFragment(), "sensor_communicating");
    }

    public boolean isInSensorSetup() {
        return inSensorSetup;
    }

    // Return user to home page.
    public void goToHome() {
        Intent intent = new Intent(this, HomeTabsActivity.class);
        // CLEAR_TOP removes any activities above an existing HomeTabsActivity in the task. finish
        // then closes this one. goToHome and goHomeClearTop differ only in the NEW_TASK flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void showSensorError() {
        showFragmentWithAnimation(new SensorErrorFragment(), "sensor_error");
    }

    // Return user to add device page.
    public void retryAddDevice() {

        // An activity opened directly into a sensor step has no selection flow to return to, so it
        // just closes.
        if(inSensorSetup) finishActivity();
        else {
            // Refresh the entire activity so won't have previous device setup fragments in stack
            Intent intent = new Intent(this, AddDeviceActivity.class);
            // "add_device" makes the new instance start on device selection, and the forwarded
            // deviceChoice is read back by its onCreate.
            intent.putExtra("target_fragment", "add_device");
            intent.putExtra("userDeviceChoice", deviceChoice);
            startActivity(intent);
            finish();
            // This is called after finish, so the replacement slides in from the left and the
            // restart reads as a step back.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    // Clear activity stack and send user to home page.
    public void goHomeClearTop() {
        Intent intent = new Intent(this, HomeTabsActivity.class);
        // Unlike goToHome, this also sets NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void finishActivity() {
        AppLog.debug(this, "Finishing activity");

        finish();
    }

    public void reportAddFailure() {
        // deviceChoice may be null here if the activity was started without a choice.
        TimingAnalytics.trackAddDevice("AddedDevice_Failure", deviceChoice);
    }


    @Override
    public void onBackPressed() {
        // Each branch below calls equals on this tag, so it must be non-null.
        String currentFragmentTag = getCurrentFragmentTag();

        // Intercept back press on some screens that need to behave differently.
        if(currentFragmentTag.equals("add_device") ||
                currentFragmentTag.equals("sensor_questions") ||
                ((currentFragmentTag.equals("sensor_questions") || currentFragmentTag.equals("change_name")) &&
                        inSensorSetup)) {
            // Of the screens that close the activity here, only leaving device selection is logged
            // as a cancel. "change_name" closes the activity only when inSensorSetup is true.
            if (currentFragmentTag.equals("add_device"))
                TimingAnalytics.trackAddDevice("AddedDevice_Cancel", deviceChoice);

            // 0 is the value of Activity.RESULT_CANCELED.
            setResult(0);
            finishActivity();
            AppLog.debug(this, "Fragment now: " + getCurrentFragmentTag());
        } else if (currentFragmentTag.equals("device_name_register") || currentFragmentTag.equals("learn_device")
                || currentFragmentTag.equals("learn_explanation") || currentFragmentTag.equals("sensor_error")) {
            // These mid-flow screens restart the whole flow through retryAddDevice instead of
            // popping one fragment. From a sensor-setup start, retryAddDevice closes the activity
            // instead.
            retryAddDevice();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The timer starts on every creation, including when retryAddDevice relaunches the
        // activity.
        TimingAnalytics.startAccountTimer();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Needed for return to add devices screen while preserving possible choice of main types
        deviceChoice = getIntent().getStringExtra("userDeviceChoice");

        // Load starting fragment
        String target = getIntent().getStringExtra("target_fragment");
        // When the target is absent or unknown, onCreate shows no fragment.
        if (target != null) {
            switch (target) {
                case "add_device":
                    showFragment(new DeviceSelectionFragment(), "add_device");
                    break;
                case "sensor_questions":
                    inSensorSetup = true;
                    showFragment(new QuestionsFragment(), "sensor_questions");
                    break;
                case "web_view":
                    String url = getIntent().getStringExtra("webview_url");
                    showWebView(url, true);
                    break;
                case "learn_explanation":
                    learnExplanationShown = true;
                    // Both learn targets show device type 400 with wifi true, so the first screen
                    // appears without animation. They differ only in which flag they set.
                    showLearnExplanation(400, false, true);
                    break;
                case "learn_explanation_only":
                    inSensorSetup = true;
                    showLearnExplanation(400, false, true);
                    break;
                case "change_name":
                    // The detail screen is opened with inSensorSetup set, so pressing back on
                    // "change_name" closes the activity.
                    inSensorSetup = true;
                    showFragment(new DeviceDetailFragment(), "change_name");
                    break;
            }
        }
    }
}
