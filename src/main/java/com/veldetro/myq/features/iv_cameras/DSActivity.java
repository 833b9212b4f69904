package com.veldetro.myq.features.iv_cameras;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.NotificationState;
import com.veldetro.myq.features.places.adddevice.SerialNumberFragment;

import java.util.Locale;

/*
    Activity that hosts the camera main fragment.
 */
public class DSActivity extends NavigationActivity {
    private String serialNumber;

    // shows the device name as the title
    private void updateTitle() {
        // When no device matches the serial number from the extras, the title keeps its current
        // text.
        final Device device = Device.getByConnectServerId(serialNumber);
        if (device != null)
            setTitle(device.getDescription().toUpperCase(Locale.getDefault()));
    }

    public void onAccountChanged() {
        AppServices.getSessionInfo().setSelectedDevice(serialNumber);
        showFragmentWithAnimation(new SerialNumberFragment(), "change_name");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The title is read again after the back stack pops, so it shows the device description as
        // it is now, for example after the change_name screen.
        updateTitle();
    }

    /**
     *  getting notification from system, change from portrait to landscape orientation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both casts expect the current fragment to be a CameraMainFragment. Any other orientation
        // value is ignored.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            ((CameraMainFragment)getCurrentFragment()).restoreVideo();
        }else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            ((CameraMainFragment)getCurrentFragment()).expandVideo();
        }
    }

    /**
     * On create of the main activity of the device settings
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not return early, so the rest of onCreate still runs.
        if (!AppServices.isInitialized())
            finish();
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            serialNumber = bundle.getString(NotificationState.deviceIdExtra);
        }
        final CameraMainFragment mainFragment = new CameraMainFragment();
        // The whole extras bundle, with the device, account and event ids, becomes the fragment's
        // arguments. A null bundle leaves the fragment with no arguments.
        mainFragment.setArguments(bundle);

        showFragment(mainFragment, "main_drop_activity");
        // right hand back button
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // the activity should be always in the portrait mode, any rotate information from sensor should be ignored
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        updateTitle();
    }

    /**
     * Refreshes the main fragment when coming back to this activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The main fragment is reloaded only when it is still the current one when the activity
        // restarts.
        if (getCurrentFragment() instanceof CameraMainFragment) {
            final CameraMainFragment mainFragment = (CameraMainFragment)getCurrentFragment();
            mainFragment.reload();
        }
    }
}
