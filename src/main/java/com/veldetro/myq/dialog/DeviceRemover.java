/*
 * Confirms and performs removal of the selected device or gateway. A confirm method stores a
 * progress helper and a completion callback, then shows a confirmation dialog whose confirm button
 * sends a server removal request for an id taken from session info. On a successful response the
 * device is removed from the local device manager, progress is dismissed and the callback runs; on
 * failure the error is shown instead. Because the helper and callback live in fields, each removal
 * must start through confirmRemoveGateway or confirmRemoveDevice, and a later confirm call
 * replaces the state of an earlier one.
 */
package com.veldetro.myq.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.format.MessageHelper;

public class DeviceRemover {

    private MessageHelper progress;

    private Runnable onRemoved;

    /**
     * A null callback is skipped, so callers may pass null when nothing needs to happen after
     * removal.
     */
    private void onRemovalDone() {
        progress.dismissAll();
        if (onRemoved != null)
            onRemoved.run();
    }

    private void removeDeviceWithProgress(Activity activity) {
        progress.showMessage(activity, 0, R.string.RemoveDeviceInProgressTitle);
        removeDeviceFromServer(AppServices.getSessionInfo().getSelectedDeviceId());
    }

    /**
     * Both device and gateway removal go through here: the local Device found by the server GUID
     * supplies its getMyQDeviceId value, sent as a string alongside the GUID. Progress is
     * dismissed first on any response, so an error message replaces the spinner rather than
     * stacking on it.
     */
    private void removeDeviceFromServer(final String deviceGuid) {
        Device device = Device.getByConnectServerId(deviceGuid);
        String usageDeviceId = String.valueOf(device.getMyQDeviceId());
        AppServices.getApiClient().requestDeviceRemoval(deviceGuid, usageDeviceId, new ApiRequest.ResponseCallback() {
            public void onResponse(ApiRequest.ApiResponse response) {
                progress.dismissAll();
                if (response.isSuccess()) {
                    onDeviceRemoved(deviceGuid);
                } else {
                    progress.showMessage(response.getError());
                }
            }
        });
    }

    private void removeGatewayWithProgress() {
        progress.showTitledMessage(0, R.string.removing_gateway);
        String guid = AppServices.getSessionInfo().getSelectedGatewayId();
        removeDeviceFromServer(guid);
    }

    /**
     * The local record is dropped only after the server reports success, keeping the local list in
     * step with the server.
     */
    private void onDeviceRemoved(String deviceGuid) {
        AppServices.getDeviceManager().removeDevice(deviceGuid);
        onRemovalDone();
    }

    public void showConfirmDialog(Activity activity, int title, int message, int negativeButton,
                                         int positiveButton, DialogInterface.OnClickListener onCancel,
                                         DialogInterface.OnClickListener onConfirm, Object... msgArgs) {
        // The message resource is formatted with msgArgs, so a placeholder in it receives the
        // device label; a null listener leaves that button to just close the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(activity.getString(message, msgArgs))
                .setNegativeButton(negativeButton, onCancel).setPositiveButton(positiveButton, onConfirm).show();
    }

    public void showRemoveGatewayDialog(Activity activity, Runnable onRemoved) {
        confirmRemoveGateway(activity, onRemoved);
    }

    public void showRemoveDeviceDialog(Activity activity, Runnable onRemoved, int message) {
        confirmRemoveDevice(activity, onRemoved, message);
    }

    public void confirmRemoveGateway(Activity activity, Runnable onRemoved) {
        progress = new MessageHelper(activity);
        this.onRemoved = onRemoved;
        showConfirmDialog(activity, R.string.AreYouSure, MyqUtils.remapLegacyLabel(R.string.RemoveHubConfirmMessage), R.string.Cancel, R.string.RemoveDeviceDialogConfirmButton, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeGatewayWithProgress();
            }
        });
    }

    public void confirmRemoveDevice(final Activity activity, Runnable onRemoved, int message) {
        progress = new MessageHelper(activity);
        this.onRemoved = onRemoved;
        // -1 is the sentinel for the default removal message; any other value is used as a string
        // resource id.
        if (message == -1) {
            message = R.string.RemoveDeviceDialogMessage;
        }
        // The label is computed before the dialog appears and passed as the format argument for
        // the message.
        String deviceLabel = AppServices.getDeviceManager().getDeviceLabel(AppServices.getSessionInfo().getSelectedDeviceId(), activity);
        showConfirmDialog(activity, R.string.RemoveDeviceDialogTitle, message, R.string.Cancel, R.string.RemoveDeviceDialogConfirmButton, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeDeviceWithProgress(activity);
            }
        }, deviceLabel);
    }

}
