/*
 * Shows a single event-details fragment and gates its export on storage permission.
 * checkStoragePermission exports at once below API level 23, or when both read and write storage
 * are already granted. Otherwise it requests both with request code 1, and
 * onRequestPermissionsResult exports once write access is granted. detailsFragment is created in
 * onCreate and must exist before either method runs.
 */
package com.veldetro.myq.features.eventhistory;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.MyQBaseActivity;

public class EventDetailsActivity extends MyQBaseActivity {

    private EventDetailsFragment detailsFragment;

    public void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the value onRequestPermissionsResult matches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else {
                detailsFragment.exportDetails();
            }
        } else {
            detailsFragment.exportDetails();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.EventDetails);

        detailsFragment = new EventDetailsFragment();
        addFragment(detailsFragment, "event_details");
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // Only a granted write permission triggers the export; a denial, or a granted read
            // permission alone, does nothing.
            for (int i=0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && grantResult == PackageManager.PERMISSION_GRANTED) {
                    detailsFragment.exportDetails();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
