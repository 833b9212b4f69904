/*
 * Implements PlaybackCallback by ignoring video start and end events; the constructor takes a
 * CameraMainFragment but neither keeps nor uses it.
 */
package com.veldetro.myq.features.iv_cameras.playback;

import com.veldetro.myq.features.iv_cameras.CameraMainFragment;

public class NoOpPlaybackCallback implements PlaybackCallback {
    public NoOpPlaybackCallback(CameraMainFragment cameraMainFragment) {
         /* No-Op */
    }

    @Override
    public void onVideoStart() {
        /* No-Op */
    }

    @Override
    public void onVideoEnd() {
        /* No-Op */
    }

}
