/*
 * Hosts the event details screen: onCreate shows an EventDetailsFragment and enables up
 * navigation, and the fragment then calls onAccountChanged to start its image download behind a
 * storage permission check. On API 23 and up the download waits for the permission dialog, and
 * onRequestPermissionsResult resumes it when write access is granted; earlier versions download at
 * once.
 */
package com.veldetro.myq.features.history;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.NavigationActivity;

/**
 * Displays the details of a single history event.
 */

public class EventDetailsActivity extends NavigationActivity
{
	/**
	 * Kept so both permission paths reach the same fragment instance that showFragment attached.
	 */
	private EventDetailsFragment detailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.EventDetails);

        detailsFragment = new EventDetailsFragment();
        showFragment(detailsFragment, "event_details");

        //Enable up navigation from this screen
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Requests storage access if needed, otherwise downloads the event image right away.
     */
    public void onAccountChanged() {
	    if (Build.VERSION.SDK_INT >= 23) {
		    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
			    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			    // Request code 1 is the value onRequestPermissionsResult checks; if either
			    // permission is missing, both are requested and no download starts here.
			    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
		    }
		    else {
			    detailsFragment.downloadImageIfAvailable();
		    }
	    }
        else {
		    detailsFragment.downloadImageIfAvailable();
	    }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		//Check for WRITE_EXTERNAL_STORAGE
		if (requestCode == 1) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int result = grantResults[i];
				// Only the write result decides: a granted write with a denied read still
				// downloads, and a denied write does nothing.
				if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (result == PackageManager.PERMISSION_GRANTED) {
						detailsFragment.downloadImageIfAvailable();
					}
				}
			}
		}
	}
}
