/*
 * Binds a list of devices to rows inflated from clickable_list_row, putting each device's display
 * name in the label and hiding the row's right arrow.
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
import com.veldetro.myq.alerts.Device;

import java.util.List;

public class ClickableDeviceAdapter extends ArrayAdapter<Device>
{

	private List<Device> devices;

	public ClickableDeviceAdapter( Activity activity, int resId,
			List<Device> devices )
	{
		super(activity, resId, devices);
		this.devices = devices;
	}

	@Override
	public int getCount()
	{
		// Counts the list passed to the constructor, which is the same list object the base
		// ArrayAdapter was given.
		return devices.size();
	}

	@Override
	public View getView( int position, View rowView, ViewGroup parent )
	{
		if( rowView == null )
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// The arrow is hidden only when a row is first inflated; recycled rows already have it
			// hidden.
			rowView = inflater.inflate(R.layout.clickable_list_row, parent, false);
			// Hide the right arrow indicator for devices
			((ImageView) rowView.findViewById(R.id.image_right_arrow)).setVisibility(View.GONE);
		}

		Device device = devices.get(position);

		// A null entry skips binding, so the label keeps whatever text the row view already had.
		if( device != null )
		{
			String listLabel = device.getDisplayName(getContext());
			TextView text = (TextView) rowView.findViewById(R.id.list_label);
			text.setText(listLabel);
		}

		return rowView;
	}
}
