/*
 * Holds one selectable option with a name, value, required flag and priority. getValue returns the
 * value with its DST suffix removed by MapSpinnerAdapter.stripDstSuffix. The time-zone accessors
 * reuse these fields: getId and getTimeZoneId return the stripped value, getOffsetMinutes the
 * priority widened to long, and usesDaylightTime the required flag.
 */
package com.veldetro.myq.alerts;

import com.veldetro.myq.adapter.MapSpinnerAdapter;

public class DeviceOption {

    private String name;
    private String value;
    private boolean required;
    private int priority;
    private String tag;

    public DeviceOption(String name, boolean required, int priority, String value) {
        this.name = name;
        this.required = required;
        this.priority = priority;
        this.value = value;
    }

    public String getValue() {
        return MapSpinnerAdapter.stripDstSuffix(this.value);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRequired() {
        return required;
    }


    public String getId() {
        return getValue();
    }

    public String getTimeZoneId() {
        return getValue();
    }

    public long getOffsetMinutes() {
        return getPriority();
    }

    public boolean usesDaylightTime() {
        return isRequired();
    }
}
