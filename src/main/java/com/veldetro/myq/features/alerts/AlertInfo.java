package com.veldetro.myq.features.alerts;

import java.io.Serializable;

// Simple helper class that is just used to pass parameters between activities.
public class AlertInfo implements Serializable
{
    public String deviceName;
    public String deviceSerial;
    public String deviceType;
    public int alertType;
    public int alertIndex;

    /**
     * This constructor is package-private, so only code in this package can create an AlertInfo.
     */
    AlertInfo(String name, String serial, String type, int alert, int index)
    {
        deviceName = name;
        deviceSerial = serial;
        deviceType = type;
        alertType = alert;
        alertIndex = index;
    }
}
