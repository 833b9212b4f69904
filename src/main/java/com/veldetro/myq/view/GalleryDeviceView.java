/*
 * A device card in a gallery that, while attached and visible, reposts itself once a second so the
 * bound DeviceCardController can rebind the card's child views. onFinishInflate gathers those
 * views into a holder kept in the view's tag. bind supplies the controller and device that run,
 * the long press and the tap all rely on, so it must come before the first update runs. Touches on
 * the device icon go to a GestureDetector: flings are handed to a parent PageGallery, a long press
 * opens another HomeTabsActivity screen, and a single tap logs an analytics event and then asks
 * the controller to act.
 */
package com.veldetro.myq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.devices.Thermostat;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.concentricsky.android.view.SmartImageView;
import com.concentricsky.android.widget.PageGallery;

public class GalleryDeviceView extends LinearLayout implements View.OnTouchListener, Runnable {
    private Context activityContext;

    public DeviceCardController adapter;
    private GestureDetector gestureDetector;

    /**
     * Set only by startUpdates and cleared by stopUpdates; run checks it so that a callback
     * already dispatched after a stop does not post again.
     */
    boolean running = false;
    private Device device;

    public GalleryDeviceView(Context context) {
        this(context, null);
    }

    public GalleryDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activityContext = context;
    }

    public void startUpdates() {
        // The guard plus removeCallbacks keep at most one pending callback, since attaching and
        // visibility changes can both call this.
        if (!running) {
            running = true;
            removeCallbacks(this);
            post(this);
        }
    }

    public void bind(DeviceCardController heavyController, Device inDevice) {
        adapter = heavyController;
        device = inDevice;
    }

    public void stopUpdates() {
        running = false;
        removeCallbacks(this);
    }

    public void refresh() {
        adapter.onViewRecycled();
    }

    public void updateViews() {
        GalleryDeviceViewHolder holder = getViewHolder();
        adapter.bind(holder);
    }

    public GalleryDeviceViewHolder getViewHolder() {
        return (GalleryDeviceViewHolder) getTag();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startUpdates();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopUpdates();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        GalleryDeviceViewHolder holder = new GalleryDeviceViewHolder();

        holder.placeLabel = (TextView) findViewById(R.id.place_label);
        holder.deviceLabel = (TextView) findViewById(R.id.device_label);
        holder.badgeCount = (TextView) findViewById(R.id.badge_count);
        holder.deviceIcon = (SmartImageView) findViewById(R.id.device_icon);
        // Only the icon gets this listener, so gestures are recognised on the icon alone.
        holder.deviceIcon.setOnTouchListener(this);
        holder.deviceState = (TextView) findViewById(R.id.device_state);
        holder.deviceStateInfo = (TextView) findViewById(R.id.device_state_info);
        holder.errorLayout = (LinearLayout) findViewById(R.id.layout_device_error);
        holder.progressIndicator = (ProgressBar) findViewById(R.id.device_view_progress_indicator);
        holder.exclamationIcon = (ImageView) findViewById(R.id.device_row_exclamation_point);
        holder.strongholdIcon = (ImageView) findViewById(R.id.device_stronghold_icon);

        holder.placeLabel.setAllCaps(true);
        holder.deviceLabel.setAllCaps(true);
        setTag(holder);

        // Built with the application context; activityContext is kept separately for the
        // long-press cast.
        gestureDetector = new GestureDetector(getContext().getApplicationContext(), new DeviceGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false while touch is disabled leaves the down event unconsumed, so the rest of
        // that gesture never reaches this listener and nothing is detected.
        if (AppServices.getSettingsHelper().isTouchDisabled())
        {
            return false;
        }
        else
        {
            return gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the card stops the once-a-second rebinding, and showing it again resumes it.
        if (visibility == VISIBLE) {
            startUpdates();
        } else {
            stopUpdates();
        }
    }

    @Override
    public void run() {
        if (running) {
            updateViews();
            // Reschedules itself one second later; the loop ends only when stopUpdates clears
            // running or removes the callback.
            postDelayed(this, 1 * 1000);
        }
    }

    public static class GalleryDeviceViewHolder {
        TextView placeLabel;
        TextView deviceLabel;
        TextView badgeCount;
        SmartImageView deviceIcon;
        TextView deviceState;
        TextView deviceStateInfo;
        LinearLayout errorLayout;
        ProgressBar progressIndicator;
        ImageView exclamationIcon;
        ImageView strongholdIcon;
    }

    class DeviceGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here makes onTouch consume the down event, which lets the rest of the
            // gesture reach the detector for fling, long press and tap.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling is forwarded only when the direct parent is a PageGallery, so a swipe on the
            // icon can drive the gallery's own fling handling.
            if (getParent() instanceof PageGallery) {
                return ((PageGallery)getParent()).onFling(e1, e2, velocityX, velocityY);
            } else {
                return false;
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            // Assumes the view was created with a HomeTabsActivity context; with any other context
            // this cast throws.
            HomeTabsActivity homeActivity = (HomeTabsActivity) activityContext;

            int deviceType = adapter.deviceCategory;

            // With the gallery long-press setting on, every device type stores its serial number
            // and type id in the session and opens the gallery view, and the category switch below
            // is skipped.
            if (AppServices.getSettingsHelper().isGalleryLongPressEnabled()) {
                AppServices.getSessionInfo().setSerialNumber( adapter.serialNumber );
                AppServices.getSessionInfo().setDeviceTypeId(adapter.deviceTypeId);
                homeActivity.showGalleryView();
            } else {
                // Categories 11 and 13 open device management if the account may show device
                // options. Every other category stores the device in the session and opens
                // renaming only if the account may edit devices. Otherwise nothing happens.
                switch (deviceType) {
                    case 11:
                    case 13:
                        if(AppServices.getAccountManager().canShowDeviceOptions())
                        {
                            homeActivity.showManageDevices();
                        }
                        break;
                    default:
                        if(AppServices.getAccountManager().canEditDevices())
                        {
                            AppServices.getSessionInfo().setSerialNumber( adapter.serialNumber );
                            AppServices.getSessionInfo().setDeviceTypeId(adapter.deviceTypeId);
                            homeActivity.openChangeDeviceName();
                        }

                        break;
                }
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            final Context context = activityContext;

            // Reloads the device by its connect server id so the state checks below read the
            // current record, not the copy held since bind.
            device = Device.getByConnectServerId(device.getConnectServerDeviceId());
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance();

            if (device.isLight())
            {
                // The label names the action the tap will cause, so a light that is currently on
                // logs light_off.
                final String label = device.isLightOn() ? "light_off" : "light_on";
                tracker.trackDeviceSelection(label);
            }
            else
            {
                // The type checks are separate if statements, so a device that matches several
                // types logs one event per match. Within each pair, a controllable door logs the
                // close label and any other door logs the open label.
                if (device.isDoorDevice())
                {
                    if(device.isGarageDoorOpener() && device.isControllableDoor()){
                        tracker.trackDeviceSelection("gdo_close");
                    }
                    else if(device.isGarageDoorOpener() && !device.isControllableDoor()){
                        tracker.trackDeviceSelection("gdo_open");
                    }
                    if(device.isCommercialDoorOpener() && device.isControllableDoor()){
                        tracker.trackDeviceSelection("cdo_close");
                    }
                    else if(device.isCommercialDoorOpener() && !device.isControllableDoor()){
                        tracker.trackDeviceSelection("cdo_open");
                    }
                    if(device.isGate() && device.isControllableDoor()){
                        tracker.trackDeviceSelection("gate_close");
                    }
                    else if(device.isGate() && !device.isControllableDoor()){
                        tracker.trackDeviceSelection("gate_open");
                    }
                    if(device.isVirtualGarageDoorOpener() && device.isControllableDoor()){
                        tracker.trackDeviceSelection("vgdo_close");
                    }
                    else if(device.isVirtualGarageDoorOpener() && !device.isControllableDoor()){
                        tracker.trackDeviceSelection("vgdo_open");
                    }
                    if(device.isSpecialDevice() && device.isControllableDoor()){
                        tracker.trackDeviceSelection("wifi_gdo_close");
                    }
                    else if(device.isSpecialDevice() && !device.isControllableDoor()){
                        tracker.trackDeviceSelection("wifi_gdo_open");
                    }
                }
                else if (device.isThermostat())
                {
                    // The cast expects isThermostat to be true only for Thermostat instances.
                    final Thermostat thermoDevice = (Thermostat) device;
                    if (thermoDevice.isAtHome()) {
                        tracker.trackDeviceControl("Nest_Thermo_Away");
                    } else if (thermoDevice.isAway()) {
                        tracker.trackDeviceControl("Nest_Thermo_Home");
                    }
                }
            }

            // Runs after any tracking for every device type, and the tap is always reported as
            // handled.
            adapter.onControlClick();
            return true;
        }
    }
}
