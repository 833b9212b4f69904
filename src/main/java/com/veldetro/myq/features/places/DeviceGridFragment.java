package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.adapter.GalleryDeviceAdapter;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.DeviceRegistry;
import com.veldetro.myq.logging.AppLog;

import java.util.List;

/**
 * Fragment used to display a list of devices belonging to a specific Gateway
 */
public class DeviceGridFragment extends Fragment implements DeviceRegistry.RegistryListener
{
    private TextView gatewayNameText;
    private GridView deviceGrid;
    private List<Device> devices;

    private GalleryDeviceAdapter deviceAdapter;
    private String gatewayId;

    private HomeTabsActivity activity;

    /**
     * Loads the devices of the gateway given by gatewayId and sets the header text. Other device
     * types use the structure string, and the rest use the hub name. A null or empty list clears
     * an existing adapter and does nothing when there is none yet.
     */
    public void loadDevices()
    {
        devices = AppServices.getDeviceManager().getDevicesByGatewayId(gatewayId);

        AppLog.debug(this, "Loading devices from list: ");
        if ((devices != null) && !devices.isEmpty())
        {
            for (Device d : devices)
            {
                AppLog.debug(this, d.toString());
            }

            Device gateway = Device.getByConnectServerId(gatewayId);
            if (gateway != null)
            {
                // Set the display name of the gateway
                String text = gateway.getDisplayName(activity);
                if (gateway.isOtherDeviceType())
                {
                    gatewayNameText.setText(activity.getString(R.string.Nest_Strurcture, text));
                }
                else
                {
                    gatewayNameText.setText(activity.getString(MyqUtils.remapLegacyLabel(R.string.Hub_Name), text));
                }
            }

            if (deviceAdapter == null)
            {
                deviceAdapter = new GalleryDeviceAdapter(activity, devices, R.layout.device_row_grid);
                deviceGrid.setAdapter(deviceAdapter);
                // A freshly built adapter already holds the list, so the notify below is skipped.
                return;
            }
            else
            {
                deviceAdapter.replaceDevices(devices);
            }
        }
        else if (deviceAdapter == null)
        {
            return;
        }
        else
        {
            // Cleared so the grid stops showing devices the gateway no longer has.
            deviceAdapter.clear();
		}

        deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDevicesChanged()
	{
		loadDevices();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		activity = (HomeTabsActivity)getActivity();

		devices = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.places_gridview, container, false);
		activity.setTitle(MyqUtils.remapLegacyLabel(R.string.Devices));

		// The fragment must be created with a "GatewayId" string argument.
		gatewayId = getArguments().getString("GatewayId");

		gatewayNameText = (TextView)v.findViewById(R.id.text_gateway_name);
		deviceGrid = (GridView)v.findViewById(R.id.devices_view);

		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Remove the device manager observer
		AppServices.getDeviceManager().removeListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

        // Remove the device manager observer
        // Only remove if this fragment is the grid view child.  Otherwise the action came from the activity
        // and since we're still observing and the observer is a set, we just want to refresh the UI and
        // have the observer be removed in the destroy() method above.
        if (activity.getCurrentFragmentTag().contains("GridView"))
		{
			AppServices.getDeviceManager().removeListener(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

        // Listen for device changes
        AppServices.getDeviceManager().addListener(this);

        loadDevices();
	}
}
