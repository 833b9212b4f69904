/*
 * Adds three things to BaseActivity's single fragment container. The Up button acts as back, a
 * main fragment can replace the whole back stack, and runtime permissions are requested through a
 * single stored callback. requestAppPermissions answers at once when everything is already
 * granted. Otherwise it keeps the callback until onRequestPermissionsResult folds the grant
 * results into one value and hands it over.
 */
package com.veldetro.myq.activity;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.veldetro.myq.base.BaseActivity;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.features.history.EventHistoryFragment;
import com.veldetro.myq.format.MessageHelper;

/**
 * Base of the screens reached from the home screen: an action bar whose Up button goes back, a
 * main fragment that replaces the whole back stack, and runtime permission requests.
 */
public abstract class NavigationActivity extends BaseActivity {

    /**
     * Receives PackageManager.PERMISSION_GRANTED only when every requested permission is granted,
     * otherwise PackageManager.PERMISSION_DENIED.
     */
    public interface PermissionCallback {
        void onPermissionResult(int result);
    }

    /**
     * This code marks answers to this class's requests; any other request code is left to the
     * superclass.
     */
    private static final int PERMISSION_REQUEST = 100;

    /**
     * Holds at most one pending callback. A second request made before the answer replaces it, and
     * the first caller is never told.
     */
    private PermissionCallback permissionCallback;

    public MessageHelper getDialogHelper() {
        return getHelper();
    }

    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the theme has none; then no Up button is shown.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like the back key: it pops a back stack entry or finishes the
            // activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the back stack and shows fragment as the new main screen.
     */
    public void replaceMainFragment(Fragment fragment, String tag) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued before the
        // replace commit, so the new fragment ends up with an empty stack beneath it.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(fragment, tag);
    }

    public void openWebView(String url) {
        HelpLinks.openUrl(this, url);
    }

    public boolean isCurrentFragment(Fragment fragment) {
        return getCurrentFragment() == fragment;
    }

    public void showHistory() {
        replaceMainFragment(new EventHistoryFragment(), "history");
    }

    public void requestAppPermissions(String[] permissions, PermissionCallback callback) {
        boolean granted = true;
        // The loop doesn't stop at the first denial; one missing permission is enough to ask for
        // all of them.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            // Nothing is stored here: the callback runs synchronously, before this method returns.
            callback.onPermissionResult(PackageManager.PERMISSION_GRANTED);
        } else {
            permissionCallback = callback;
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST && permissionCallback != null) {
            // Empty results, such as from an interrupted request, start as denied. Any non-granted
            // entry then turns granted into denied, so [GRANTED, DENIED] gives DENIED and
            // [GRANTED] gives GRANTED.
            int result = grantResults.length > 0 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = PackageManager.PERMISSION_DENIED;
                }
            }
            PermissionCallback callback = permissionCallback;
            // The field is cleared before the call, so a callback that requests again can store
            // its new callback without it being wiped afterwards.
            permissionCallback = null;
            callback.onPermissionResult(result);
        }
    }
}
