package com.veldetro.android.liftmaster.myq;

/**
 * Device list result callback; the same callback as DeviceManager.DeviceListCallback.
 */
public interface DeviceListCallback extends DeviceManager.DeviceListCallback {
}
