/*
 * Shows a two-level list where each device is a group row and each camera's zones are its child
 * rows. Camera rows and zone rows each carry a switch that toggles motion notifications. Every
 * switch goes through setChildChecked, which checks the settings on each call and picks one of two
 * server paths. With alert rules on, applyChildChange updates the camera or zone right away, then
 * saves the camera's AlertRule. Otherwise setGroupChecked sends a notification flag for the camera
 * or one zone. The row listeners update local state in their result callbacks and redraw with
 * notifyDataSetChanged, and groups expand or collapse on the ExpandableListView given to the
 * constructor.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.api.ApiRequest;
import com.veldetro.account.CameraPartnerClient;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.format.DialogHelper;

import java.util.List;

public class DeviceExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * The caller's list object, kept by reference. setDevices refills this same object in place,
     * so the caller's list and the adapter always hold the same items.
     */
    private List<Device> devices;
    private Activity activity;
    private ExpandableListView listView;

    public DeviceExpandableAdapter(Activity activity, ExpandableListView listView, List<Device> devices) {
        this.activity = activity;
        this.devices = devices;
        this.listView = listView;
    }

    /**
     * Only in the non-rule mode, clears the active flag on every zone of the camera and redraws.
     * With alert rules on, zone selections are left untouched.
     */
    private void resetChildren(NestCamera cam) {
        if (!AppServices.getSettingsHelper().usesAlertRules()) {
            for (NestCamera.Zone zone : cam.getZones()) {
                zone.setActive(false);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Collapsing a camera whose notifications are off also clears its zones through resetChildren.
     * Its zone rows then bind unchecked the next time they are shown.
     */
    private void setGroupExpanded(NestCamera cam, boolean expanded, int groupPosition) {
        if (expanded) {
            listView.expandGroup(groupPosition);
        } else {
            listView.collapseGroup(groupPosition);
            if (!cam.isNotificationsOn()) {
                resetChildren(cam);
            }
        }
    }

    /**
     * Rule-based path. The camera's one AlertRule holds both the camera switch (its enabled flag)
     * and the zone flags. The change is applied to local state first, and then the rule is sent. A
     * zone changes only its own active flag, while a null zone switches the camera and the rule
     * together.
     */
    private void applyChildChange(final NestCamera cam, final NestCamera.Zone zone, boolean checked, final ResultCallback callback) {
        final AlertRule rule = cam.getNotification();

        // Zone is null when the camera's own switch changes
        if (zone != null) {
            zone.setActive(checked);
        } else {
            cam.setNotificationsOn(checked);
            rule.setEnabled(checked);
        }

        // TextUtils.isEmpty treats a null id and an empty id alike. Either one takes the saveRule
        // branch, whose returned rule replaces the camera's rule on success. A non-empty id goes
        // to createRule, and the rule that call returns is not stored.
        if (TextUtils.isEmpty(rule.getAlertId())) {
            AppServices.getApiClient().saveRule(rule, new RuleSceneClient.RuleCallback() {
                @Override
                public void onRule(ApiRequest.ApiResponse response, AlertRule rule) {
                    if (response.isSuccess()) {
                        cam.setNotification(rule);
                    }

                    callback.onResult(response.isSuccess(), response.getMessage());
                }
            });
        } else {
            AppServices.getApiClient().createRule(rule, new RuleSceneClient.RuleCallback() {
                @Override
                public void onRule(ApiRequest.ApiResponse response, AlertRule rule) {
                    callback.onResult(response.isSuccess(), response.getMessage());
                }
            });
        }
    }

    /**
     * Entry point for every switch in the list; zone is null for a camera's own switch. The mode
     * is read again on every call, so a settings change takes effect at the next toggle. Both
     * wrapping callbacks only forward the result.
     */
    public void setChildChecked(NestCamera cam, final NestCamera.Zone zone, boolean checked, final ResultCallback callback) {
        if (AppServices.getSettingsHelper().usesAlertRules()) {
            applyChildChange(cam, zone, checked, new ResultCallback() {
                @Override
                public void onResult(boolean success, String errorMessage) {
                    callback.onResult(success, errorMessage);
                }
            });
        } else {
            setGroupChecked(cam, zone, checked, new ResultCallback() {
                @Override
                public void onResult(boolean success, String errorMessage) {
                    callback.onResult(success, errorMessage);
                }
            });
        }
    }

    /**
     * Non-rule path. It sends the camera's connect-server id, the zone id (null for the whole
     * camera) and the new flag. The camera list in the reply is ignored; only success and the
     * message are passed on, and a null callback is allowed here.
     */
    public void setGroupChecked(NestCamera cam, NestCamera.Zone zone, boolean checked, final ResultCallback callback) {
        String zoneId = ((zone != null) ? zone.getId() : null);

        AppServices.getApiClient().setCameraNotifications(cam.getConnectServerDeviceId(), zoneId, checked,
            new CameraPartnerClient.CameraListCallback() {
                @Override
                public void onCameras(boolean updateSucceeded, String errorMessage, List<NestCamera> cameras) {
                    if (callback != null) {
                        callback.onResult(updateSucceeded, errorMessage);
                    }
                }
            });
    }

    /**
     * Nothing here notifies the list, so rows keep showing old data until notifyDataSetChanged is
     * called.
     */
    public void setDevices(List<Device> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
    }

    /**
     * Returns the zone at childPosition for a camera group and null for any other device.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        NestCamera.Zone zone = null;
        Device device = (Device) devices.get(groupPosition);
        if (device.isCamera()) {
            NestCamera cam = (NestCamera) device;
            zone = cam.getZones().get(childPosition);
        }

        return zone;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Binds a zone row in the same nest_list_row layout as the group rows, hiding the device label
     * and showing the zone name and switch. The cast of getGroup to NestCamera holds because
     * getChildrenCount gives 0 for non-camera devices, so only camera groups ever have child rows.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.nest_list_row, parent, false);
        }

        final NestCamera camera = (NestCamera) getGroup(groupPosition);
        final NestCamera.Zone zone = (NestCamera.Zone) getChild(groupPosition, childPosition);

        if (zone != null) {
            convertView.findViewById(R.id.device_label).setVisibility(View.GONE);

            convertView.findViewById(R.id.activity_zone).setVisibility(View.VISIBLE);
            ViewUtils.setTextById(convertView, R.id.activity_zone, zone.getName());

            convertView.findViewById(R.id.motion_notification).setVisibility(View.VISIBLE);

            // Only the last child shows its bottom divider
            View bottomDivider = convertView.findViewById(R.id.adapter_divider_bottom);
            if (isLastChild) {
                bottomDivider.setVisibility(View.VISIBLE);
            } else {
                bottomDivider.setVisibility(View.INVISIBLE);
            }

            final CompoundButton zoneCheckBox = (CompoundButton) convertView.findViewById(R.id.motion_notification);
            {
                // The zone is stored on the switch, and the listener reads it back when the event
                // fires.
                zoneCheckBox.setTag(zone);

                // The old listener is removed before setChecked. Otherwise setting the state of a
                // recycled row would fire the previous row's listener and could send a request for
                // the wrong zone.
                zoneCheckBox.setOnCheckedChangeListener(null);

                // While the camera switch is off, every zone shows unchecked, whatever its stored
                // flag.
                if (camera.isNotificationsOn()) {
                    zoneCheckBox.setChecked(zone.isActive());
                } else {
                    zoneCheckBox.setChecked(false);
                }

                zoneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        final NestCamera.Zone zone = (NestCamera.Zone) buttonView.getTag();
                        // Only a real change sends a request. An event whose state already matches
                        // the zone does nothing.
                        if (isChecked != zone.isActive()) {

                            setChildChecked(camera, zone, isChecked, new ResultCallback() {
                                @Override
                                public void onResult(boolean success, String errorMessage) {
                                    if (success) {
                                        // Local state changes only after the server accepts. On
                                        // failure the rows are rebound from the unchanged zone.
                                        zone.setActive(isChecked);
                                    } else {
                                        notifyDataSetChanged();
                                        DialogHelper.getInstance().showError(activity, errorMessage);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int size = 0;
        Device device = (Device) devices.get(groupPosition);
        if (device.isCamera()) {
            NestCamera nestCamera = (NestCamera) device;
            size = nestCamera.getZones().size();
        }

        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return devices.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return devices.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds a device row. The switch and arrow start hidden and are shown only for cameras; the
     * arrow needs at least one zone. For example, a camera with 2 zones shows collapse_arrow while
     * expanded and expand_arrow otherwise.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.nest_list_row, parent, false);
        }

        Device device = (Device) getGroup(groupPosition);

        if (device != null) {
            ViewUtils.setTextById(convertView, R.id.device_label, device.getDisplayName(activity));
            convertView.findViewById(R.id.motion_notification).setVisibility(View.GONE);

            ImageView groupIndicator = (ImageView) convertView.findViewById(R.id.group_indicator);
            groupIndicator.setVisibility(View.GONE);

            if (device.isCamera()) {
                final NestCamera camera = (NestCamera) device;
                convertView.findViewById(R.id.motion_notification).setVisibility(View.VISIBLE);
                // A focusable switch inside the row would take clicks and focus away from the row
                // itself.
                convertView.findViewById(R.id.motion_notification).setFocusable(false);

                if (camera.getZones().size() > 0) {
                    groupIndicator.setImageResource((isExpanded) ? R.drawable.collapse_arrow : R.drawable.expand_arrow);
                    groupIndicator.setVisibility(View.VISIBLE);
                }

                final CompoundButton notificationSwitch = (CompoundButton) convertView.findViewById(R.id.motion_notification);
                {
                    // The group position is stored on the switch, and the listener looks the
                    // camera up by it when the event fires.
                    notificationSwitch.setTag(Integer.valueOf(groupPosition));

                    // A row tap expands or collapses the group only while the camera's
                    // notifications are on. With them off, the zones stay hidden.
                    InstrumentationCallbacks.setOnClickListenerCalled(convertView, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (camera.isNotificationsOn()) {
                                setGroupExpanded(camera, !listView.isGroupExpanded(groupPosition), groupPosition);
                            }
                        }
                    });

                    // setChecked runs before the new listener is attached, so on a recycled row it
                    // can reach the previous binding's listener. That listener reads the tag,
                    // which already holds the new position. It finds the new camera, sees an
                    // unchanged state and returns without a request.
                    notificationSwitch.setChecked(camera.isNotificationsOn());
                    notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                            final NestCamera aCamera = (NestCamera) getGroup((Integer) buttonView.getTag());
                            if (isChecked != aCamera.isNotificationsOn()) {

                                setChildChecked(aCamera, null, isChecked, new ResultCallback() {
                                    @Override
                                    public void onResult(boolean success, String errorMessage) {
                                        // On success the stored flag is set, and the group expands
                                        // when notifications turn on and collapses when they turn
                                        // off. Collapsing can then clear the zones in non-rule
                                        // mode.
                                        if (success) {
                                            aCamera.setNotificationsOn(isChecked);
                                            setGroupExpanded(aCamera, isChecked, groupPosition);
                                        } else {
                                            DialogHelper.getInstance().showError(activity, errorMessage);
                                        }

                                        // The list is redrawn on both outcomes. After a failure
                                        // this puts the switch back to the stored state.
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    });

                }
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Zone rows cannot be selected; input goes through their switch.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Reports whether the server call succeeded, with its message, which the row listeners show in
     * an error dialog on failure.
     */
    public interface ResultCallback {
        void onResult(boolean success, String errorMessage);
    }
}
