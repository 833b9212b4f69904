package com.veldetro.myq.features.iv_cameras.a;

import android.app.Activity;

import com.bumptech.glide.Glide;

/**
 * Static access to the app's request manager.
 */
public final class ImageLoaders {

    // Returns the request manager for the given activity.
    public static CameraRequestManager getRequestManager(Activity activity) {
        // Throws ClassCastException if the returned manager is not a CameraRequestManager.
        return (CameraRequestManager) Glide.with(activity);
    }
}
