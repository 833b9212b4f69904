/*
 * Lists the devices linked to one gateway, whose id is given through setGatewayId, and lets the
 * user rename, add, remove and unregister them from the list and the menus. Taps and context-menu
 * picks first store the chosen device's connect-server and myQ ids in the session, then call on
 * the GatewayActivity host or DeviceRemover. onStart reloads the list and refreshes the serial
 * number, and reloadRunnable reloads it again after a device is removed.
 */
package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.adapter.TextListAdapter;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.dialog.DeviceRemover;
import com.veldetro.myq.format.NetworkHelper;

import java.util.List;

/**
 * Device info view.
 */

public class GatewayInfoFragment extends ListFragment {

    private String gatewayId;
    /**
     * Despite its name, this holds the devices linked to gatewayId; list positions index into it.
     */
    private List<Device> gateways;
    private ViewGroup serialNumberView;
    private TextListAdapter gatewayAdapter;
    private Device selectedGateway;

    /**
     * Run after a gateway is removed; it checks for null because the fragment may be detached by
     * the time the removal finishes.
     */
    private Runnable goBackRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                ((GatewayActivity)getActivity()).onBackPressed();
            }
        }
    };

    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            loadGateways();
        }
    };

    /**
     * Stores the connect-server id of the device at this position as the session's selection; a
     * null entry leaves the session unchanged.
     */
    private void unregisterGateway(int position) {
        Device unregisterGateway = gateways.get(position);
        if (unregisterGateway != null) {
            AppServices.getSessionInfo().setSelectedConnectServerId(unregisterGateway.getConnectServerDeviceId());
        }
    }

    /**
     * Needs both the view from onCreateView and the device resolved there; otherwise it does
     * nothing.
     */
    private void updateSerialNumber() {
        if ((serialNumberView != null) && (selectedGateway != null)) {
            ViewUtils.setSerialNumber(serialNumberView, selectedGateway.getSerialNumber());
        }
    }

    private void selectGateway(int position) {
        Device gateway = gateways.get(position);
        if (gateway != null) {
            AppServices.getSessionInfo().setSelectedMyQDeviceId(gateway.getMyQDeviceId());
        }
    }

    /**
     * Does nothing when gatewayId is null or empty. The adapter is created on the first load and
     * later loads replace its items, so the list keeps the same adapter.
     */
    protected void loadGateways() {
        if (!TextUtils.isEmpty(gatewayId)) {
            gateways = AppServices.getDeviceManager().getDevicesForGateway(gatewayId);
            if (gatewayAdapter == null) {
                gatewayAdapter = new TextListAdapter(
                        this.getActivity(), R.layout.list_item_row, R.id.item_title, gateways);
                setListAdapter(gatewayAdapter);
            } else {
                gatewayAdapter.replaceItems(gateways);
            }
        }
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(getListView());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Both session ids are set before the item id is checked, so any context item updates the
        // selection, not only delete.
        unregisterGateway(info.position);
        selectGateway(info.position);
        switch (item.getItemId()) {
            case R.id.delete_device:
                DeviceRemover deviceRemover = new DeviceRemover();
                deviceRemover.confirmRemoveDevice(getActivity(), reloadRunnable, -1);
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.device_context, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gateway_info, container, false);
        serialNumberView = (ViewGroup)rootView.findViewById(R.id.serial_no);
        // Resolved from the session when the view is created, so a selection made after this point
        // does not change the serial number shown.
        selectedGateway = Device.getByConnectServerId(AppServices.getSessionInfo().getSelectedConnectServerId());
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The session selection is set before openChangeName so that the screen it opens has the
        // tapped device's ids available.
        unregisterGateway(position);
        selectGateway(position);
        ((GatewayActivity)getActivity()).openChangeName();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.add_device:
                ((GatewayActivity) this.getActivity()).openAddDevice();
                result = true;
                break;
            case R.id.edit_gateway:
                ((GatewayActivity) this.getActivity()).showChangeGatewayName();
                result = true;
                break;
            case R.id.delete_gateway:
                // When the network check fails no removal dialog appears, but the item is still
                // reported as handled.
                if (NetworkHelper.getInstance().checkNetwork(getActivity(), true)) {
                    DeviceRemover deviceRemover = new DeviceRemover();
                    deviceRemover.confirmRemoveGateway(getActivity(), goBackRunnable);
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        MenuInflater menuInflater = new MenuInflater(this.getActivity());
        menuInflater.inflate(R.menu.gateway_info, menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded before the serial number is updated, and both run on every start,
        // so returning from a child screen shows current data.
        loadGateways();
        updateSerialNumber();
        getActivity().setTitle(MyqUtils.remapLegacyLabel(R.string.Hub_Info));
    }
}
