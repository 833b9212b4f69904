/*
 * Lists DeviceStatus entries by name, each with a signal-strength icon and a lock icon. getView
 * reuses rows inflated from the layout id given to the constructor. getSignalIcon turns the
 * strength word returned by getSerialNumber into a bar drawable.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.alerts.DeviceStatus;

import java.util.List;
import java.util.Locale;

public class SignalStrengthAdapter extends ArrayAdapter<DeviceStatus> {
    private int layoutResId;

    public SignalStrengthAdapter(Activity activity, int resId, List<DeviceStatus> items) {
        super(activity, resId, items);
        layoutResId = resId;
    }

    /**
     * Lowercased with Locale.US, so "Good" and "GOOD" both give three bars. "excellent" gives five
     * bars, and any other word gives the zero-bar icon.
     */
    private int getSignalIcon(String serialNumber) {
        int resId = 0;

        switch (serialNumber.toLowerCase(Locale.US)) {
            case "poor":
                resId = R.drawable.signal_strength_1_bars;
                break;
            case "fair":
                resId = R.drawable.signal_strength_2_bars;
                break;
            case "good":
                resId = R.drawable.signal_strength_3_bars;
                break;
            case "excellent":
                resId = R.drawable.signal_strength_5_bars;
                break;
            default:
                resId = R.drawable.signal_strength_0_bars;
                break;
        }

        return resId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        DeviceStatus device = getItem(position);

        TextView title = (TextView) convertView.findViewById(R.id.text_network_name);
        title.setText(device.getDeviceName());

        ImageView signalStrength = (ImageView) convertView.findViewById(R.id.image_signal_strength);
        ImageView networkLock = (ImageView) convertView.findViewById(R.id.image_network_lock);

        // Both icons appear only when isAvailable is false, and the lock then follows isClosed.
        // Visibility is set on every path, so a recycled row never keeps the icons of the row it
        // last showed.
        if (!device.isAvailable()) {
            signalStrength.setVisibility(View.VISIBLE);
            signalStrength.setImageResource(getSignalIcon(device.getSerialNumber()));

            if (device.isClosed()) {
                networkLock.setVisibility(View.VISIBLE);
            } else {
                networkLock.setVisibility(View.GONE);
            }
        } else {
            signalStrength.setVisibility(View.GONE);
            networkLock.setVisibility(View.GONE);
        }

        return convertView;
    }
}
