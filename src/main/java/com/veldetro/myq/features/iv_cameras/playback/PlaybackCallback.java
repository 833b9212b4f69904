/*
 * Two callbacks that report when video playback starts and ends.
 */
package com.veldetro.myq.features.iv_cameras.playback;

public interface PlaybackCallback {
    void onVideoStart();

    void onVideoEnd();

}
