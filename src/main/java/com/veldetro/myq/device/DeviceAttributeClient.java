/*
 * Sends get and set requests for one device attribute through the app's API client and turns each
 * response (message, code, value) into an OperationResult for the caller. getAttribute and
 * setAttribute store their callback in a field and route the API response to onGetResult or
 * onSetResult. Those record the code with handleResult, fetch the device through the device
 * manager on success, and then notify the caller. setDeviceName renames through DeviceClient when
 * the V5 setting is on, or writes the "desc" attribute otherwise. Each instance holds one get and
 * one set callback, so a second request on the same instance replaces the first caller's callback.
 */
package com.veldetro.myq.device;

import android.text.TextUtils;

import com.veldetro.account.DeviceClient;
import com.veldetro.account.DeviceService;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.api.ApiRequest.ResponseCallback;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.logging.AppLog;

public class DeviceAttributeClient extends OperationBase {

    /**
     * Set by setAttribute and read by onSetResult; clearCallbacks nulls it so a late response
     * reports to no one.
     */
    SetAttributeCallback setCallback;
    /**
     * Set by getAttribute and read by onGetResult; it is replaced by each getAttribute call.
     */
    GetAttributeCallback getCallback;

    public interface SetAttributeCallback {
        void onAttributeSet(Device device, String attributeName, OperationResult error);
    }

    public interface GetAttributeCallback {
        void onAttributeGet(Device device, String attributeName, String value, OperationResult error);
    }

    public DeviceAttributeClient(boolean showErrors) {
        super(showErrors);
    }

    /**
     * Asks the device manager for the device, passing on the attribute, value and property name
     * from the response; the Device it returns is what the callbacks receive.
     */
    private Device fetchDevice(String deviceId, String attribute, String value, String propertyName)
    {
        return AppServices.getDeviceManager().fetchDevice(deviceId, attribute, value, propertyName);
    }

    public void getAttribute(final String connectServerDeviceId,
                             int deviceId,
                             String attributeName,
                             GetAttributeCallback callback)
    {
        getCallback = callback;
        AppLog.debug(this, "Getting device " + connectServerDeviceId + " attribute " + attributeName);
        // An empty or null attribute name sends no request, so the get callback is not called at
        // all.
        if (!TextUtils.isEmpty(attributeName)) {
            AppServices.getApiClient().getDeviceAttribute(connectServerDeviceId, deviceId, attributeName, new DeviceService.AttributeGetCallback() {
                @Override
                public void onResult(String message, String code, String connectServerDeviceId,
                                     String attributeName, String value, String propertyName) {
                    onGetResult(message, code, connectServerDeviceId, attributeName, value, propertyName);
                }
            });
        }
    }

    public interface NameCallback {
        public void onNameSet(boolean success, String message);
    }

    public void setDeviceName(final String connectServerId, final int deviceId, final String name,
                              final NameCallback callback)
    {
        AppLog.debug(this, "Setting device name " + connectServerId + " to " + name);

        // With V5 on, the cached Device gets the new description only when the rename succeeds,
        // and the callback gets the response message. With V5 off, the name is written as the
        // "desc" attribute and the callback's message is an empty string.
        if (AppServices.getSettingsHelper().isEnableV5()) {
            new DeviceClient().renameDevice(connectServerId, name, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (response.isSuccess()) {
                        Device device = Device.getByConnectServerId(connectServerId);
                        device.setDescription(name);
                    }
                    if (callback != null) {
                        callback.onNameSet(response.isSuccess(), response.getMessage());
                    }
                }
            });
        }
        else {
            AppServices.getApiClient().setDeviceAttribute(connectServerId, deviceId, "desc", name, new DeviceService.AttributeSetCallback() {
                @Override
                public void onResult(String message, String code, String connectServerDeviceId,
                                     final String attributeName, String value, String propertyName) {
                    boolean success = AppServices.getApiClient().isSuccessCode(code);
                    if (success) {
                        fetchDevice(connectServerDeviceId, attributeName, value, propertyName);
                    }
                    if (callback != null) {
                        callback.onNameSet(success, "");
                    }
                }
            });
        }
    }

    public void setAttribute(final String connectServerDeviceId,
                             final int deviceId,
                             final String attributeName,
                             String desiredValue,
                             SetAttributeCallback callback)
    {
        setCallback = callback;
        // The request is sent only when the V5 setting is off; with V5 on, the method stores the
        // callback and returns.
        if (!AppServices.getSettingsHelper().isEnableV5()) {
            AppLog.debug(this, "Setting device " + connectServerDeviceId + " attribute " + attributeName + " to " + desiredValue);
            AppServices.getApiClient().setDeviceAttribute(connectServerDeviceId, deviceId, attributeName, desiredValue, new DeviceService.AttributeSetCallback() {
                @Override
                public void onResult(String message, String code, String connectServerDeviceId,
                                     String attributeName, String value, String propertyName) {
                    onSetResult(message, code, connectServerDeviceId, attributeName, value, propertyName);
                }
            });
        }
    }

    public void onSetResult(String message, String code, String connectServerDeviceId,
                            final String attributeName, String value, String propertyName)
    {
        // handleResult stores the code so that isSuccess below reflects this response. Its return
        // value is true only for a failed response when errors are shown, and it becomes the
        // OperationResult's retryable flag; a failing code with showErrors true gives (false,
        // true, message).
        boolean error = handleResult(message, code);
        AppLog.debug(this, "Finished setting device " + connectServerDeviceId + " attribute " + attributeName + " with return code " + code + " and error message " + message);
        Device device = null;
        // On failure the device stays null, so the callback gets a null device together with the
        // failure result.
        if (isSuccess()) {
            device = fetchDevice(connectServerDeviceId, attributeName, value, propertyName);
        }

        if (setCallback != null) {
            setCallback.onAttributeSet(device, attributeName, new OperationResult(isSuccess(), error, message));
        }
    }

    public void onGetResult(String message,
                            String code,
                            String connectServerDeviceId,
                            final String attributeName,
                            String value,
                            String propertyName)
    {
        // Same flow as onSetResult, except that the raw value from the response is passed to the
        // callback even when the request failed.
        boolean error = handleResult(message, code);
        AppLog.debug(this, "Finished getting device " + connectServerDeviceId + " attribute " + attributeName + " with value " + value + " with return code " + code + " and error message " + message);
        Device device = null;
        if (isSuccess()) {
            device = fetchDevice(connectServerDeviceId, attributeName, value, propertyName);
        }

        if (getCallback != null ) {
            getCallback.onAttributeGet(device, attributeName, value, new OperationResult(isSuccess(), error, message));
        }
    }

    /**
     * Detaches both callbacks; responses still in flight are still logged and handled here but
     * reach no caller.
     */
    public void clearCallbacks() {
        setCallback = null;
        getCallback = null;
    }

}
