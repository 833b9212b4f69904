/*
 * Supplies gallery rows for a list of Device objects, reusing or inflating a GalleryDeviceView
 * from the given layout. Each row is bound to the view object that the app's device manager
 * returns for that device and the activity.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.view.GalleryDeviceView;

import java.util.List;

public class GalleryDeviceAdapter extends TextListAdapter
{

    private int layoutResId;
    private Activity activity;
    private List<Device> devices;

    public GalleryDeviceAdapter(final Activity activity, final List<Device> devices, final int layoutResId)
    {
        super(activity, 0, 0, devices);
        this.devices = devices;
        this.layoutResId = layoutResId;
        this.activity = activity;
    }

    public void replaceDevices(List<Device> list)
    {
        replaceItems(list);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        // The cast assumes the given layout inflates to a GalleryDeviceView, so every recycled
        // view is one too.
        GalleryDeviceView deviceView = (GalleryDeviceView)convertView;

        if(deviceView == null)
            deviceView = (GalleryDeviceView) LayoutInflater.from(getContext()).inflate(this.layoutResId, parent, false);

        Device device = devices.get(position);

        // The device is rebound on every call, because a recycled view may have shown another
        // device.
        deviceView.bind(AppServices.getDeviceManager().getDeviceView(device, activity), device);

        deviceView.updateViews();

        return deviceView;
    }
}
