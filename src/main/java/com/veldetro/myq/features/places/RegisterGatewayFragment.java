/*
 * Registers a hub from its serial number, then lets the user name the hub and its first device.
 * The serial comes from three input fields or from an OCR scan activity. submitSerial sends it
 * with a "GW" prefix, and the reply arrives in onGatewayRegistered, which stores the new ids and
 * calls findNewHub. findNewHub refreshes the device list until the hub appears and then shows the
 * naming form. saveNames sends one or two name requests whose callbacks are counted in onNameSet,
 * and the last callback decides whether to leave or show an error. An add-place timer starts when
 * the view is created, is reported at each outcome, and is reported as cancelled in onDestroy if
 * registration never succeeded.
 */
package com.veldetro.myq.features.places;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.DeviceManager;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.api.ApiRequest;
import com.veldetro.account.DeviceService;
import com.veldetro.myq.device.DeviceAttributeClient;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.dialog.HextKeyboard;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.features.places.adddevice.DeviceManagementFragment;
import com.veldetro.myq.features.scan.OCRActivity;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.logging.AppLog;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.devices.Gateway;
import com.veldetro.myq.view.HextEditText;

import java.util.List;

public class RegisterGatewayFragment extends Fragment implements View.OnClickListener, DeviceAttributeClient.NameCallback, DeviceService.GatewayCallback
{
    /**
     * Upper bound for findNewHub retries. Because onGatewayRegistered resets attempts to 0 first,
     * the device list is refreshed at most four times: one initial try plus three retries.
     */
    private final int maxAttempts = 3;
    /**
     * Matches the sum of the three field tags set in onCreateView (4 + 3 + 3); the "GW" prefix is
     * not counted.
     */
    private final int minSerialLength = 10;
    private View rootView;
    private HextEditText serialPart1;
    private HextEditText serialPart2;
    private HextEditText serialPart3;
    private View buttonsPanel;
    private View findSerialView;
    private EditText gatewayNameField;
    private EditText deviceNameField;
    private TextView deviceLabel;
    private Button saveButton;
    private Button cancelButton;
    private ViewGroup containerFrame;
    private Button hasBarcodeButton;
    private Button noBarcodeButton;
    private MenuItem submitItem;
    /**
     * Server-side id of the registered hub. It is used to find the hub in the local device list,
     * to list its devices and to name it.
     */
    private String gatewayId;
    private int deviceId;
    private String doorId;
    private int doorDeviceId;
    /**
     * Serial as typed, without the "GW" prefix. It is kept so that a registration rejected with a
     * code containing 311 can be handed to the host's wifi hub screen.
     */
    private String pendingSerial;
    /**
     * Starts at the limit, so findNewHub does not retry until onGatewayRegistered resets it to 0.
     */
    private int attempts = maxAttempts;
    /**
     * Set once registration succeeds; onDestroy reports a cancelled flow only while this is false.
     */
    private boolean registered;
    /**
     * Number of name requests still waiting for onNameSet. nameFailed and nameError collect the
     * combined result across them.
     */
    private int pendingNames;
    private boolean nameFailed;
    private String nameError;
    /**
     * Restarts the add-place timer whenever an error alert is dismissed, so each retry is timed
     * from that point.
     */
    private DialogInterface.OnClickListener errorListener;
    private NavigationActivity hostActivity;
    private HextKeyboard keyboardHelper;

    /**
     * The buttons panel and the two scan buttons are always shown or hidden together.
     */
    private void setButtonsVisibility(int visibility) {
        buttonsPanel.setVisibility(visibility);
        hasBarcodeButton.setVisibility(visibility);
        noBarcodeButton.setVisibility(visibility);
    }

    /**
     * Expects a scan result with at least three space-separated groups, such as "1A2B 3C4 D5E".
     * Any further groups are ignored, and the serial is submitted at once without waiting for the
     * user.
     */
    private void fillSerialFields(String serialNumber) {
        String serial = serialNumber;
        String[] serialComponents = serial.split(" ");

        serialPart1.setText(serialComponents[0]);
        serialPart2.setText(serialComponents[1]);
        serialPart3.setText(serialComponents[2]);
        submitSerial();
    }

    /**
     * The menu item exists only after onPrepareOptionsMenu, so earlier calls do nothing.
     */
    private void setSubmitVisible(boolean isVisible) {
        if (submitItem != null)
            submitItem.setVisible(isVisible);
    }

    /**
     * The flag goes to OCRActivity as VISUAL_VIEW. Request code 1 is the one onActivityResult
     * checks for.
     */
    private void startOcrScan(int flags) {
        Intent intent = new Intent(getActivity(), OCRActivity.class);
        intent.putExtra("VISUAL_VIEW", flags);
        startActivityForResult(intent, 1);
    }

    /**
     * Switches the frame to the naming form and rebinds the shared left and right buttons, which
     * served as scan buttons before, to Cancel and Save handled by onClick. The suggested name is
     * only a hint, so an untouched field still reaches the fallbacks in saveNames.
     */
    private void showNameEntry(String suggestedName) {
        ViewUtils.showOnlyChild(containerFrame, R.id.include_register_name);
        buttonsPanel.setVisibility(View.VISIBLE);
        cancelButton = ViewUtils.setupButton(rootView, R.id.button_left, R.string.Cancel, this);
        saveButton = ViewUtils.setupButton(rootView, R.id.button_right, R.string.Save, this);
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        setSubmitVisible(false);
        gatewayNameField.setHint(suggestedName);
    }

    /**
     * Never true in release builds. Otherwise, a username containing either listed substring
     * counts as a test account.
     */
    private boolean isTestAccount() {
        if (BuildEnvironment.DeviceInfo.isReleaseBuild()) {
            return false;
        }

        String[] testAccounts = {"qatestuser0", "qatestuser2"};
        String username = AppServices.getSettingsHelper().getUsername();
        for (String testAccount : testAccounts) {
            if (username.contains(testAccount))
                return true;
        }

        return false;
    }

    private boolean isScanEnabled() {
        return AppServices.getSettingsHelper().isFeatureEnabled("yt_scan");
    }

    /**
     * The scan buttons appear for test accounts or when the yt_scan feature is enabled.
     */
    private int scanButtonVisibility() {
        return (isTestAccount() || isScanEnabled()) ? View.VISIBLE : View.GONE;
    }

    /**
     * Joins the three fields after "GW". For example, "1A2B" + "3C4" + "D5E" gives 10 characters
     * and sends "GW1A2B3C4D5E". Nine or fewer characters only record a validation error and show
     * an alert, and no request is made. The reply arrives in onGatewayRegistered.
     */
    private void submitSerial() {
        StringBuilder serialPrefix = new StringBuilder("GW");
        String enteredSerial = serialPart1.getText().toString() + serialPart2.getText().toString()
                + serialPart3.getText().toString();
        serialPrefix.append(enteredSerial);

        if (enteredSerial.length() < minSerialLength) {
            TimingAnalytics.trackFlow(true,
                    TimingAnalytics.Outcome.VALIDATION_ERROR,
                    TimingAnalytics.ActionType.ADD_PlACE,
                    getText(R.string.InvalidSizeSerialMessage).toString());
            hostActivity.getHelper().showAlert(hostActivity.getString(R.string.InvalidSizeSerialMessage),
                    hostActivity.getString(R.string.InvalidSizeSerialTitle),
                    errorListener);
        } else {
            pendingSerial = enteredSerial;
            // The submit item stays hidden while the request runs; onGatewayRegistered shows it
            // again on every path.
            setSubmitVisible(false);
            hostActivity.getHelper().showProgress(R.string.Blank, R.string.RegisterGatewayProgressTitle, false);

            AppServices.getApiClient().registerGateway(serialPrefix.toString(), this);
        }
    }

    /**
     * Returns to an empty serial-entry view with the buttons panel hidden. onCreateView then
     * reapplies the scan-button visibility.
     */
    private void resetForm() {
        serialPart1.setText("");
        serialPart2.setText("");
        serialPart3.setText("");
        ViewUtils.showOnlyChild(containerFrame, R.id.layout_register_gateway_number);
        buttonsPanel.setVisibility(View.GONE);
        setSubmitVisible(true);
    }

    /**
     * Each refresh looks up the hub by gatewayId. On a miss while attempts is below maxAttempts,
     * attempts is incremented and the list is refreshed again; after the last miss an alert is
     * shown instead.
     */
    private void findNewHub() {
        final DeviceManager.DeviceListCallback callback = new DeviceManager.DeviceListCallback()
        {
            @Override
            public void onResult(ApiRequest.ApiResponse resp, List<Device> devices) {
                Device newHub = Device.getByConnectServerId(gatewayId);
                if (newHub == null) {
                    if (attempts < maxAttempts) {
                        attempts++;
                        findNewHub();
                    } else
                        hostActivity.getHelper().showAlert(R.string.HubAddFailedTitle);
                } else {
                    // Once the hub is found, its device id replaces the one from the registration
                    // reply and is stored in the session. The naming form then opens, with a hint
                    // taken from the hub's description, or from its subtitle when the description
                    // is empty.
                    hostActivity.getHelper().dismissProgress();
                    deviceId = newHub.getMyQDeviceId();
                    AppServices.getDeviceManager().registerDeviceIfNeeded(newHub);
                    AppServices.getSessionInfo().setDeviceId(deviceId);

                    String name = TextUtils.isEmpty(newHub.getDescription()) ? newHub.getSubtitle(hostActivity) : newHub.getDescription();
                    showNameEntry(name);

                }
            }
        };
        AppServices.getDeviceManager().refreshDevicesWithCallback(callback);
    }

    /**
     * Without a network nothing is sent and no progress is shown. Otherwise, one request names the
     * hub and, if the hub already lists devices, a second request names the first of them in
     * sorted order; both report to onNameSet.
     */
    protected void saveNames() {
        if (!NetworkHelper.getInstance().checkNetwork(getActivity(), true))
            return;

        hostActivity.getHelper().showProgress(getActivity(), 0, R.string.SavingNameLoading);
        DeviceAttributeClient persistNameClient = new DeviceAttributeClient(true);
        // Reset on each save, so a retry after a failure starts with a clean tally.
        pendingNames = 0;
        nameFailed = false;
        nameError = null;

        // name gateway
        Device gateway = Device.getByConnectServerId(gatewayId);
        String name = gatewayNameField.getText().toString().trim();
        // An empty field falls back to the hub's current description.
        if (TextUtils.isEmpty(name))
            name = gateway.getDescription();
        pendingNames++;
        persistNameClient.setDeviceName(gatewayId, deviceId, name, this);

        // name doorway device
        List<Device> list = AppServices.getDeviceManager().getSortedDevicesOfType(gatewayId);
        if (list != null && list.size() > 0) {
            Device newDevice = list.get(0);      // get first device in list
            if (newDevice != null) {
                doorId = newDevice.getConnectServerDeviceId();
                doorDeviceId = newDevice.getMyQDeviceId();
                String deviceName = deviceNameField.getText().toString().trim();
                // An empty field falls back to the generic garage door label.
                if (TextUtils.isEmpty(deviceName)) {
                    deviceName = hostActivity.getString(R.string.GarageDoor);
                }
                pendingNames++;
                persistNameClient.setDeviceName(doorId, doorDeviceId, deviceName, this);
            }
        }
    }

    /**
     * Acts only when the last outstanding request reports back. With two requests, where the first
     * fails with "X" and the second succeeds, the first call lowers pendingNames to 1 and returns,
     * and the second lowers it to 0 and shows "X". Any failure fails the whole save, and the last
     * non-empty error message is the one shown.
     */
    @Override
    public void onNameSet(boolean success, String errorMessage) {
        // Callbacks that arrive after the fragment has left its activity are ignored.
        if (getActivity() == null)
            return;

        if (!success) {
            nameFailed = true;
            if (!TextUtils.isEmpty(errorMessage))
                nameError = errorMessage;
        }
        if (--pendingNames > 0)
            return;
        success = !nameFailed;
        errorMessage = nameError;

        hostActivity.getHelper().dismissProgress();
        if (success) {
            Gateway newHub = (Gateway) Device.getByConnectServerId(gatewayId);
            // Some gateways move on to device management. The rest close the host, first opening
            // add-device when the hub has no devices yet.
            if (newHub.isArrayentGateway())
                hostActivity.replaceMainFragment(new DeviceManagementFragment(), "tag");
            else {
                List<Device> doors = AppServices.getDeviceManager().getSortedDevicesOfType(gatewayId);
                if (doors.size() <= 0)
                    ((GatewayActivity) hostActivity).openAddDevice();
                hostActivity.finish();
            }
        } else {
            if (TextUtils.isEmpty(errorMessage))
                hostActivity.getHelper().showAlert(R.string.SavingNameFailed);
            else
                hostActivity.getHelper().showAlert(errorMessage);
        }
    }

    @Override
    public void onGatewayRegistered(ApiRequest.ApiResponse resp, Gateway info) {
        TimingAnalytics.Outcome outcome = TimingAnalytics.Outcome.SUCCESS;
        String responseCode = resp.getResponseCode();
        String message = resp.getMessage();
        AppLog.debug(this, "ErrorMessage: " + message + " responseCode: " + responseCode);

        hostActivity.getHelper().dismissProgress();
        if (resp.isSuccess()) {
            setButtonsVisibility(View.GONE);
            // Cleared so that the success analytics event carries no message.
            message = null;
            if (info != null) {
                gatewayId = info.getConnectServerDeviceId();
                deviceId = info.getMyQDeviceId();
                registered = true;

                findSerialView.setVisibility(View.INVISIBLE);

                if (NetworkHelper.getInstance().checkNetwork(getActivity(), true)) {
                    // The device name field and its label are shown only for gateway-type devices.
                    if (info.isGatewayType()) {
                        deviceNameField.setVisibility(View.VISIBLE);
                        deviceLabel.setVisibility(View.VISIBLE);
                    } else {
                        deviceNameField.setVisibility(View.INVISIBLE);
                        deviceLabel.setVisibility(View.INVISIBLE);
                    }

                    AppServices.getSessionInfo().setGatewayId(gatewayId);
                    AppServices.getSessionInfo().setDeviceId(deviceId);
                    // Starts the findNewHub retry count from zero.
                    attempts = 0;
                    findNewHub(); // get doorway list after added.
                }
            }
        } else {
            // A response code containing 311 counts as a failure. It shows the server message and
            // also opens the host's wifi hub registration with the pending serial.
            if (responseCode.contains("311")) {
                outcome = TimingAnalytics.Outcome.FAILURE;
                if (getActivity() != null) {
                    //show message and start next activity
                    hostActivity.getHelper().showAlert(message, errorListener);
                    ((GatewayActivity) getActivity()).showRegisterWifiHub(pendingSerial);
                } else {
                    // With no activity attached, nothing is shown and the analytics event is
                    // recorded without a message.
                    message = null;
                }
            } else {
                // Any other failure shows the server message, or the generic hub-add failure text
                // when the message is empty.
                if (TextUtils.isEmpty(message))
                    message = getString(R.string.HubAddFailedTitle);

                outcome = TimingAnalytics.Outcome.FAILURE;
                hostActivity.getHelper().showAlert(message, errorListener);
            }
        }

        // Runs on every path, so the submit item reappears after both success and failure.
        setSubmitVisible(true);
        TimingAnalytics.trackFlow(true,
                outcome,
                TimingAnalytics.ActionType.ADD_PlACE,
                message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 from startOcrScan with an OK result fills the serial fields, which
        // also submits them.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            fillSerialFields(data.getStringExtra("RETURN_VALUE"));
    }

    @Override
    public void onClick(View view) {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);

        keyboardHelper.hideKeyboard();
        // cancelButton and saveButton stay null until showNameEntry assigns them, so before that
        // only findSerialView can match here.
        if (view == cancelButton)
            getActivity().onBackPressed();
        else if (view == saveButton)
            saveNames();
        else if (view == findSerialView)
            startActivity(new Intent(hostActivity, SerialNumHelpActivity.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register_gateway, container, false);
        hostActivity = (NavigationActivity) getActivity();
        getActivity().setTitle(MyqUtils.remapLegacyLabel(R.string.Add_New_Hub));

        //setup form fields; each tag is the expected length of that serial part
        serialPart1 = (HextEditText) rootView.findViewById(R.id.edit_register_gateway_serial1);
        // The tags hold the expected lengths 4, 3 and 3, which add up to minSerialLength.
        serialPart1.setTag(4);
        serialPart2 = (HextEditText) rootView.findViewById(R.id.edit_register_gateway_serial2);
        serialPart2.setTag(3);
        serialPart3 = (HextEditText) rootView.findViewById(R.id.edit_register_gateway_serial3);
        serialPart3.setTag(3);
        // Tablets keep the find-serial button and hide the text link, and phones do the opposite.
        // Whichever is kept becomes findSerialView.
        if (BuildEnvironment.DeviceInfo.isTablet()) {
            findSerialView = rootView.findViewById(R.id.button_register_gateway_find_serial);
            rootView.findViewById(R.id.text_register_gateway_find_serial).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.button_register_gateway_find_serial).setVisibility(View.GONE);
            findSerialView = rootView.findViewById(R.id.text_register_gateway_find_serial);
        }
        InstrumentationCallbacks.setOnClickListenerCalled(findSerialView, this);

        buttonsPanel = rootView.findViewById(R.id.include_register_gateway_buttons);
        gatewayNameField = (EditText) rootView.findViewById(R.id.edit_register_gateway_name);
        containerFrame = (ViewGroup) rootView.findViewById(R.id.frame);
        deviceNameField = (EditText) rootView.findViewById(R.id.edit_register_device_name);
        deviceLabel = (TextView) rootView.findViewById(R.id.text_register_device_label);

        resetForm();

        // The bold ten-digit text is inserted into the help label's format string and rendered as
        // HTML.
        String helpLabel = String.format(getString(R.string.EnterGatewaySerialHelpLabel),
                "<b>" + getString(R.string.TenDigitString) + "</b>");
        TextView helpLabelView = (TextView) rootView.findViewById(R.id.text_register_gateway_serial_help_label);
        helpLabelView.setText(Html.fromHtml(helpLabel));
        keyboardHelper = new HextKeyboard(getActivity(), rootView,
                (KeyboardView) rootView.findViewById(R.id.keyboard_register_gateway),
                R.xml.hexkeyboard);
        keyboardHelper.attachField(serialPart1);
        keyboardHelper.attachField(serialPart2);
        keyboardHelper.attachField(serialPart3);
        serialPart1.requestFocus();
        setHasOptionsMenu(true);

        // Starts timing the add-place flow. It is closed by the trackFlow calls in submitSerial
        // and onGatewayRegistered, or by the cancel event in onDestroy.
        TimingAnalytics.startAddPlaceTimer();
        hostActivity.hideKeyboard();
        errorListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TimingAnalytics.startAddPlaceTimer();
            }
        };

        // These are the same view ids that showNameEntry later rebinds to Cancel and Save. Until
        // then they start the OCR scan with flag 0 or 1.
        hasBarcodeButton = (Button) rootView.findViewById(R.id.button_left);
        noBarcodeButton = (Button) rootView.findViewById(R.id.button_right);
        hasBarcodeButton.setText(R.string.has_barcode);
        noBarcodeButton.setText(R.string.no_barcode_question);

        InstrumentationCallbacks.setOnClickListenerCalled(hasBarcodeButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOcrScan(0);
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(noBarcodeButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOcrScan(1);
            }
        });

        setButtonsVisibility(scanButtonVisibility());

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Leaving before a successful registration is tracked as a cancelled add-place flow.
        if (!registered)
            TimingAnalytics.trackFlowWithoutDetail(true, TimingAnalytics.Outcome.CANCEL,
                    TimingAnalytics.ActionType.ADD_PlACE);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.submit) {
            submitSerial();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt from menu_submit each time it is prepared. The submit item is cached
        // for setSubmitVisible and made visible again.
        menu.clear();
        hostActivity.getMenuInflater().inflate(R.menu.menu_submit, menu);
        submitItem = menu.findItem(R.id.submit);
        setSubmitVisible(true);
    }

}
