package com.veldetro.android.liftmaster.myq;

/**
 * Build checks; the same class as BuildEnvironment.DeviceInfo.
 */
public class DeviceInfo extends BuildEnvironment.DeviceInfo {
}
