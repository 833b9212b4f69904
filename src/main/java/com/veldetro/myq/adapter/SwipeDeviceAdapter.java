/*
 * Shows devices as swipeable rows on top of the swipe library's BaseSwipeAdapter: generateView
 * inflates a row and fillValues binds a device to it. Swiping by hand is turned off. Tapping a row
 * either opens it to reveal a control button labelled with the device location, or, for devices
 * that are offline or have alerts, runs the device view's control action directly. Each getItem
 * call resolves the device by connect server id, and the row's current position is kept as the
 * swipe layout's tag for the swipe listener to read.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.view.GalleryDeviceView;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.List;

public class SwipeDeviceAdapter extends BaseSwipeAdapter {

	private Activity activity;
	private List<Device> devices;

	public SwipeDeviceAdapter(Activity activity, List<Device> devices) {
		this.activity = activity;
		this.devices = devices;
	}

	@Override
	public int getSwipeLayoutResourceId(int arg0) {
		return R.id.layout_devicelist_swipe_row;
	}

	@Override
	public View generateView(final int position, ViewGroup parent) {
		View v = LayoutInflater.from(activity).inflate(R.layout.device_list_swipe, parent, false);
		// Any open row is closed whenever a new row view is created.
		closeAllItems();
		return v;
	}

	/**
	 * Clears and refills the list given to the constructor, so the caller's list changes as well.
	 */
	public SwipeDeviceAdapter replaceDevices(List<Device> listDevices) {
		this.devices.clear();
		this.devices.addAll(listDevices);
		return this;
	}

	public void clearDevices() {
		this.devices.clear();
	}
	
	@Override
	public void fillValues(final int position, View v) {
		SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
		// The tag is set at the end of the first bind, so the listener is added only once per row view.
		if (swipeLayout.getTag() == null)
		swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
			@Override
			public void onStartOpen(final SwipeLayout layout) {
				// The position is read from the tag when the row opens, so a recycled row acts on
				// the device it is bound to now, not the one from its first bind.
				final int itemPosition = (Integer) layout.getTag();
				Device device = (Device) getItem(itemPosition);
				final TextView controlButton = (TextView) layout.findViewById(R.id.text_devicelist_swipe_control);
				controlButton.setText(device.getLocation(activity));
				InstrumentationCallbacks.setOnClickListenerCalled(controlButton, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open rows are closed before the control action runs.
						SwipeDeviceAdapter.this.closeAllItems();
						AppServices.getDeviceManager().getDeviceView((Device) getItem(itemPosition), activity).onControlClick();
					}
				});
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
			}

			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset, int rightOffset) {
			}

			@Override
			public void onOpen(SwipeLayout layout) {
			}

			@Override
			public void onStartClose(SwipeLayout layout) {
			}

			@Override
			public void onClose(SwipeLayout layout) {
			}
		});
		
		final Device device = (Device) getItem(position);
		// Swipe gestures are disabled; rows open only through the click handler below, and a click
		// on an open row closes it.
		swipeLayout.setSwipeEnabled(false);
		swipeLayout.setClickToClose(true);
		InstrumentationCallbacks.setOnClickListenerCalled(swipeLayout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (device.isOnline() && !device.hasAlerts()) {
					SwipeLayout swipe = (SwipeLayout) v;
					if (swipe.getOpenStatus() == SwipeLayout.Status.Close) {
						swipe.open();
					} else if (swipe.getOpenStatus() == SwipeLayout.Status.Open) {
						swipe.close();
					}
				} else {
					AppServices.getDeviceManager().getDeviceView(device, activity).onControlClick();
				}
			}
		});

		// Set after the tag check above, so the first bind adds the swipe listener and later binds
		// only update the position.
		swipeLayout.setTag(position);
		GalleryDeviceView gallery = (GalleryDeviceView) v.findViewById(R.id.include_devicelist_swipe_container);
		gallery.bind(AppServices.getDeviceManager().getDeviceView(device, activity), device);
		gallery.updateViews();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Device found by connect server id rather than the list entry itself.
		String id = devices.get(position).getConnectServerDeviceId();
		Device byId = Device.getByConnectServerId(id);
		return byId;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
