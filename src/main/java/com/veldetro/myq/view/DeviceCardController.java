/*
 * Drives one device card in the gallery. bind re-reads the Device by serialNumber and fills the
 * holder's status text, icon, lock icon, place label, progress indicator and one error flag.
 * onControlClick first runs handleBlockingState, which shows a dialog instead of acting. Otherwise
 * it opens a camera app, shows sensor details, starts a login, or sends a command through
 * startCommand. startCommand sets loading and polls through either DevicePoller or
 * DeviceAttributePoller. Both poll callbacks call cancelCommand before reporting a failure, so
 * loading is cleared first. While loading is set, clicks and refreshes are ignored and bind keeps
 * its saved deviceStatus.
 */
package com.veldetro.myq.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.device.DeviceAttributePoller;
import com.veldetro.myq.device.OperationResult;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.features.places.DevicePoller;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.devices.NestHome;

public class DeviceCardController implements DeviceAttributePoller.PollCallback, HomeTabsActivity.LoginCallback {
    /**
     * The attribute poller created by startCommand; cancelCommand cancels it and sets it back to
     * null.
     */
    protected DeviceAttributePoller commandRequest;
    /**
     * The connect-server id used as the key for every Device.getByConnectServerId lookup in this
     * class.
     */
    public String serialNumber;
    public Device device;
    /**
     * Timestamp passed to the status text. For doors, startCommand sets it to the time the command
     * started.
     */
    protected long lastUpdated;
    protected int deviceTypeId;
    protected int deviceCategory;
    protected String locationName;
    /**
     * Door-state snapshot used to choose command values. bind leaves it unchanged while loading
     * and replaces it with 10 when the device is offline.
     */
    protected int deviceStatus;
    protected boolean loading = false;

    private Activity activity;
    private MessageHelper alertDialogs;
    private DevicePoller placesLoader;

    /**
     * The type, category, state and gateway are copied from the passed device, but the device
     * field comes from a lookup by id, so it can be null until bind finds a registered device.
     */
    public DeviceCardController(Device currentDevice, Activity context) {
        serialNumber = currentDevice.getConnectServerDeviceId();
        device = Device.getByConnectServerId(serialNumber);
        deviceTypeId = currentDevice.getMyQDeviceId();
        deviceCategory = currentDevice.getDeviceTypeId();
        lastUpdated = currentDevice.getDoorStateTimestamp();
        deviceStatus = currentDevice.getDoorState();
        locationName = currentDevice.getGatewayId();
        activity = context;
        alertDialogs = new MessageHelper(context);
    }

    /**
     * The indicator is shown only while a command is loading.
     */
    private void setProgressVisibility(GalleryDeviceView.GalleryDeviceViewHolder holder) {
        holder.progressIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts at most one error flag on the card and sets the exclamation icon. Tapping the flag
     * opens the help or dialog that matches the tag set on it.
     */
    private void updateErrorFlag(final GalleryDeviceView.GalleryDeviceViewHolder holder) {
        View.OnClickListener errorClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // remember the selected device and its type
                AppServices.getSessionInfo().setSelectedDeviceId(serialNumber);
                // The selected device id and type are stored before dispatching, so any screen
                // opened below can read them. A tag not listed in the switch does nothing.
                AppServices.getSessionInfo().setSelectedDeviceType(deviceTypeId);
                String viewTag = (String) v.getTag();
                switch (viewTag) {
                    case "sensor_view_tag":
                        ((HomeTabsActivity) activity).openSensorQuestions();
                        break;
                    case "offline_view_tag":
                    case "battery_view_tag":
                    case "unattended_view_tag":
                        HelpLinks.openSensorLowBatteryInfo((HomeTabsActivity) activity);
                        break;
                    case "monitor_view_tag":
                        showMonitorOnlyDialog();
                        break;
                    case "work_light_error_tag":
                        showWorkLightNotPairedDialog();
                        break;
                }
            }

        };

        // remove any previous error views
        holder.errorLayout.removeAllViews();

        // Online doors are checked in this order: work-light error, not commandable, low battery,
        // monitor mode, then unattended lockout. For example, a door with both low battery and
        // monitor mode gets only the battery flag. A monitor flag hides the exclamation icon.
        // Online non-doors get no flag and no icon. Offline devices of the other type get no flag,
        // but the exclamation stays visible.
        ErrorFlagView view = null;
        boolean showExclamation = true;
        if (device.isOnline()) {
            // if this is a door device and there are any problems display an error flag
            if (device.isDoorDevice()) {
                if (device.hasWorkLightError()) {
                    view = new ErrorFlagView(activity, activity.getString(R.string.DeviceErrorWorkLightNotPaired));
                    view.setTag("work_light_error_tag");
                } else if (!device.supportsCommands()) {
                    view = new ErrorFlagView(activity, activity.getString(R.string.DeviceErrorMessageSensorNotPaired));
                    view.setTag("sensor_view_tag");
                } else if (device.isLowBattery()) {
                    view = new ErrorFlagView(activity, activity.getString(R.string.DeviceErrorMessageSensorLowBattery));
                    view.setTag("battery_view_tag");
                } else if (device.isMonitorMode()) {
                    view = new ErrorFlagView(activity, activity.getString(R.string.DeviceErrorMessageMonitorOnly));
                    view.setTag("monitor_view_tag");
                    showExclamation = false;
                } else if (!isUnattendedLockout()) {
                    view = new ErrorFlagView(activity, activity.getString(R.string.DeviceErrorMessageUnattendedCloseLockout));
                    view.setTag("unattended_view_tag");
                } else {
                    showExclamation = false;
                }
            } else {
                showExclamation = false;
            }
        } else if (!device.isOtherDeviceType()) {
            // if the device is offline indicate that status in the error overlay
            view = new ErrorFlagView(activity, activity.getString(R.string.Offline));
            view.setTag("offline_view_tag");
        }

        // if any error flags were created, add it to the list
        if (view != null) {
            view.setOnClickListener(errorClickListener);
            holder.errorLayout.addView(view);
        }

        if (showExclamation) {
            holder.exclamationIcon.setVisibility(View.VISIBLE);
        } else {
            holder.exclamationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when unattended close is allowed, so callers treat false as a lockout. It
     * defaults to true when the device is missing or hasSensorType is false.
     */
    private boolean isUnattendedLockout() {
        boolean unattendedAllowed = true;

        // if this is a door and the sensor is a vgdo, check if unattended close should be allowed
        Device currentDevice = Device.getByConnectServerId(serialNumber);
        if (currentDevice != null && hasSensorType()) {
            unattendedAllowed = currentDevice.isUnattendedCloseAllowed();
        }

        return unattendedAllowed;
    }

    private void showNoResponseDialog() {
        alertDialogs.showMessage(activity.getString(R.string.NoDeviceResponseMessage, getDeviceName()),
                activity.getString(R.string.NoResponseTitle));
    }

    private void showMonitorOnlyDialog() {
        alertDialogs.showPositiveDialog(R.string.Blank, R.string.MonitorOnlyError, R.string.OK,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }

                });
    }

    private void showUnattendedLockoutDialog() {
        alertDialogs.showPositiveDialog(R.string.Blank, R.string.UnattendedCloseLockoutAlertMessage, R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
    }

    private void showNoResponseMessage() {
        // show a dialog indicating the device has not responded
        alertDialogs.showMessage(activity.getString(R.string.NoDeviceResponseMessage, getDeviceName()),
                activity.getString(R.string.NoResponseTitle));
    }

    private void showWorkLightNotPairedDialog() {
        alertDialogs.showTwoButtonDialog(R.string.GenericErrorTitle, R.string.ErrorWorkLightNotPairedMessage,
                R.string.dismiss, R.string.purchase_work_light_button, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        HelpLinks.openPurchaseWorkLight((HomeTabsActivity) activity);
                        dialog.dismiss();
                    }
                }, (Object) null);
    }

    /**
     * Returns true when a dialog was shown, and then onControlClick sends nothing. The offline
     * check comes first here and skips other-type and sensor devices. Work-light errors rank below
     * monitor mode here, unlike the flag order in updateErrorFlag.
     */
    private boolean handleBlockingState() {
        if (!device.isOnline() && !device.isOtherDeviceType() && !device.isSensorDevice()) {
            showDeviceOfflineDialog();
        } else if (!device.supportsCommands()) {
            showSensorRequiredDialog();
        } else if (device.isMonitorMode()) {
            showMonitorOnlyDialog();
        } else if (device.hasWorkLightError()) {
            showWorkLightNotPairedDialog();
        } else if (!isUnattendedLockout()) {
            showUnattendedLockoutDialog();
        } else {
            // no blocking conditions found
            return false;
        }

        return true;
    }

    private void showDeviceOfflineDialog() {
        alertDialogs.showPositiveDialog(R.string.Blank, R.string.device_offline_message, R.string.OK,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }

                });
    }

    private void showSensorRequiredDialog() {
        alertDialogs.showMessage(activity.getString(R.string.CannotControlVgdoWithoutSensor),
                activity.getString(R.string.DeviceErrorMessageSensorNotPaired));
    }

    /**
     * cancelCommand runs first so loading is false before any dialog appears. A timeout shows the
     * no-response message. A retryable failure dismisses open dialogs and shows the result's own
     * message. Other failures show the no-response dialog, and success shows nothing.
     */
    @Override
    public void onPollResult(boolean isRetryable, boolean timedOut, Device device, OperationResult result) {
        cancelCommand();
        if (timedOut) {
            showNoResponseMessage();
        } else if (!result.isSuccess()) {
            // a retryable error shows its own message
            if (result.isRetryable()) {
                alertDialogs.dismissAll();
                alertDialogs.showMessage(result.getErrorMessage());
            } else {
                // otherwise report that the device did not respond
                showNoResponseDialog();
            }
        }
    }

    /**
     * Does nothing while a command is loading or when the network check fails. cancelCommand runs
     * before startCommand so a previous poller is stopped first.
     */
    protected void requestRefresh() {
        if (!loading && NetworkHelper.getInstance().checkNetwork(activity, true)) {
            cancelCommand();
            startCommand();
        }
    }

    @Override
    public void onLoggedIn() {
        // Reached after a control login started by onControlClick succeeds.
        requestRefresh();
    }

    /**
     * Only runs when no command is loading, the device still exists and handleBlockingState finds
     * nothing.
     */
    public void onControlClick() {
        // ignore the click while a command is running or when the device is gone
        if (!loading && Device.getByConnectServerId(serialNumber) != null) {
            if (!handleBlockingState()) {
                // if the device can be controlled, attempt to send the command
                if (device.isCamera()) {
                    // The camera is looked up again by id and cast to NestCamera to get its app
                    // link.
                    final NestCamera nestCamera = (NestCamera) Device.getByConnectServerId(device.getConnectServerDeviceId());
                    final AppSettings settings = AppServices.getSettingsHelper();
                    // Leaving the app is confirmed only once: after Continue, the setting is
                    // turned off and saved, so later taps open the camera directly.
                    if (settings.shouldConfirmLeaving()) {
                        // ask before leaving the app for the camera
                        alertDialogs.showTwoButtonDialog(R.string.Leaving_MyQ, R.string.Leaving_MyQ_Message,
                                R.string.Cancel, R.string.Continue, null, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AppServices.getApplication().openCamera(nestCamera.getAppLink());
                                        settings.setConfirmLeaving(false);
                                        settings.save();
                                    }
                                }, (Object) null);
                    } else {
                        AppServices.getApplication().openCamera(nestCamera.getAppLink());
                    }
                } else if (device.isSensorDevice()) {
                    AppServices.getApplication().showSensorDetails(
                            device.getSerialNumber(),
                            device.getAccountIdKey(), "");
                    AppServices.getSessionInfo().setSelectedDeviceId(device.getConnectServerDeviceId());
                } else {
                    // a door may require a login before the command is sent
                    if (AppServices.getSettingsHelper().requiresControlLogin() && device.isDoorDevice()
                            && deviceStatus == 2) {
                        ((HomeTabsActivity) activity).startLogin(true, this, activity.getString(R.string.ControlLogin,
                                getDeviceName()), 3);
                    } else {
                        requestRefresh();
                    }
                }
            }
        }
    }

    /**
     * begin a command request for this device.
     */
    public void startCommand() {
        // loading is set first so bind and onControlClick see the command as running.
        loading = true;
        int refreshTime;
        if (device.isDoorDevice()) {
            // bind keeps this value while loading, except for lights, so a door's status counts
            // from the moment the command started.
            lastUpdated = System.currentTimeMillis();
        }

        deviceStatus = device.getDoorState();

        commandRequest = new DeviceAttributePoller(true, activity);
        // the timeout in seconds depends on the device category
        if (deviceCategory == 2 || deviceCategory == 7) {
            refreshTime = 60;
        } else if (deviceCategory == 5 || deviceCategory == 9) {
            refreshTime = 120;
        } else {
            refreshTime = 30;
        }

        // The expected command value is stored app-wide, based on the deviceStatus snapshot taken
        // above.
        AppServices.getApplication().pendingCommandValue = device.getDesiredCommandValue(deviceStatus);

        AppServices.getApplication().trackEvent("Devices", "CommandState");

        // The settings choose the polling path. In the places path the result comes to the
        // callback below; in the other path it comes to onPollResult.
        if (AppServices.getSettingsHelper().usesPlacesPolling()) {
            placesLoader = new DevicePoller(activity);
            placesLoader.startWatching(serialNumber, refreshTime, new DevicePoller.PollCallback() {
                @Override
                public void onPollFinished(boolean success, String error) {
                    // On failure, an empty error string shows the no-response dialog; otherwise
                    // the returned text is shown.
                    cancelCommand();
                    if (!success) {
                        if (TextUtils.isEmpty(error)) {
                            showNoResponseDialog();
                        } else {
                            // show the error message that came back
                            alertDialogs.showMessage(error);
                        }
                    }
                }
            });
        } else {
            String accountId;
            int devType;
            String workingStateKey;
            String workingStateValue;
            String desiredState;
            String finalState;
            // category 11 is commanded through its parent home device
            if (deviceCategory == 11) {
                accountId = device.getGatewayId();
                NestHome nest = (NestHome) Device.getByConnectServerId(accountId);
                devType = nest.getMyQDeviceId();
                workingStateKey = nest.getDoorStateKey();
                workingStateValue = nest.getHomeAwayState();
                desiredState = nest.getDesiredDoorStateKey();
                finalState = nest.getHomeAwayState();
            } else {
                // Sets the door-state key to the desired command value, then polls the
                // desired-state key until it reaches the command value for deviceStatus.
                accountId = serialNumber;
                devType = deviceTypeId;
                workingStateKey = device.getDoorStateKey();
                workingStateValue = device.getDesiredCommandValue(deviceStatus);
                desiredState = device.getDesiredDoorStateKey();
                finalState = device.getCommandValue(deviceStatus);
            }
            commandRequest.setAttributeAndPoll(accountId, devType, workingStateKey, workingStateValue,
                    desiredState, finalState, this, refreshTime);
        }
    }

    /**
     * cancel the command request if it has been started previously.
     */
    public void cancelCommand() {
        // loading is cleared even when no poller exists, so calling this twice does nothing more.
        loading = false;
        if (commandRequest != null) {
            commandRequest.cancel();
            commandRequest = null;
        }
    }

    /**
     * For a missing or hidden device it returns early and leaves the holder as it was last bound.
     */
    public void bind(GalleryDeviceView.GalleryDeviceViewHolder holder) {
        // nothing to show for a missing or hidden device
        device = Device.getByConnectServerId(serialNumber);
        if (device == null || device.isHidden()) {
            return;
        }

        deviceTypeId = device.getMyQDeviceId();
        locationName = device.getGatewayId();

        // while a command is running only lights take the new timestamp
        if (!loading) {
            deviceStatus = device.getDoorState();
            lastUpdated = device.getDoorStateTimestamp();
        } else {
            if (device.isLight()) {
                lastUpdated = device.getDoorStateTimestamp();
            }
        }

        // Offline devices get status 10 for both text lookups below. The field itself is
        // overwritten, so it is read fresh only on a later bind that is not loading.
        deviceStatus = device.isOnline() ? deviceStatus : 10;
        String state = device.getStatusDetail(deviceStatus, lastUpdated, loading, (HomeTabsActivity) activity);
        holder.deviceState.setText(state);
        String stateInfo = device.getExtendedStatus(deviceStatus, lastUpdated, loading,
                (HomeTabsActivity) activity);
        holder.deviceStateInfo.setText(stateInfo);
        String deviceName = getDeviceName();
        // This local variable hides the field and holds the display text from getLocationText.
        String locationName = getLocationText();
        holder.deviceLabel.setText(deviceName);

        // show stronghold icon
        holder.strongholdIcon.setVisibility(View.GONE);
        // The icon is hidden first because holders are reused. It is shown only when a build flag
        // is on and a lock is connected.
        if (BuildEnvironment.defaultEnvironment.isLockIconEnabled() || BuildEnvironment.defaultEnvironment.isLockStatusEnabled()) {
            if (device.isLockConnected()) {
                holder.strongholdIcon.setVisibility(View.VISIBLE);
            }
        }

        holder.placeLabel.setVisibility(View.VISIBLE);
        // Sensors use INVISIBLE rather than GONE, so the label keeps its space in the layout.
        if (device.isOtherDeviceType()) {
            holder.placeLabel.setText(activity.getString(R.string.Nest_Strurcture, locationName));
        } else if (device.isSensorDevice()) {
            holder.placeLabel.setVisibility(View.INVISIBLE);
        } else {
            // show the location name on the device
            holder.placeLabel.setText(activity.getString(MyqUtils.remapLegacyLabel(R.string.Hub_Name),
                    locationName));
        }

        // show the device image
        holder.deviceIcon.setImageResource(device.getIconResource(loading));


        // only devices that are not doors show the progress indicator
        if (!device.isDoorDevice()) {
            // Door devices never show the spinner. They get the loading state only through the
            // icon and status-text calls.
            setProgressVisibility(holder);
        } else {
            holder.progressIndicator.setVisibility(View.GONE);
        }

        // show the error flags on the device
        updateErrorFlag(holder);
    }

    public void onViewRecycled() {

    }

    public String getDeviceName() {
        return AppServices.getDeviceManager().getDisplayName(serialNumber, activity);
    }

    public String getLocationText() {
        // Shows the loading string until a gateway id is known.
        if (locationName == null) {
            return alertDialogs.getString(R.string.loading);
        }
        return AppServices.getDeviceManager().getDisplayName(locationName, activity);
    }

    public boolean hasSensorType() {
        // True only for door devices whose current door state is 1, 3 or 9. It reads the device
        // field, so that field must not be null.
        int type = device.getDoorState();
        return device.isDoorDevice()
                && (type == 1 || type == 3 || type == 9);
    }
}
