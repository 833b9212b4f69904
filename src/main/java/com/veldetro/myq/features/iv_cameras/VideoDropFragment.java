/*
 * Inflates a camera video screen with two zooming texture views, one for a dropped clip and one
 * live, plus an image button and a loading panel. A parent camera fragment, set through
 * setPresenter, gets a fullscreen toggle on each button click and reads the two views through the
 * getters. All view fields are set only in onCreateView, so the getters return null before it
 * runs.
 */
package com.veldetro.myq.features.iv_cameras;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.iv_cameras.ui_component.ZoomTextureView;

public class VideoDropFragment extends Fragment {

    private ZoomTextureView dropVideoView;
    private ZoomTextureView liveVideoView;
    private CameraMainFragment presenter;
    private ImageView imageButton;
    private RelativeLayout loadPanel;

    public VideoDropFragment() {
    }

    public static VideoDropFragment newInstance() {
        VideoDropFragment fragment = new VideoDropFragment();
        return fragment;
    }

    /**
     * Posts to the UI thread so callers on other threads can use it. If the fragment has no
     * activity, the request is dropped. Expects a View visibility constant.
     */
    public void setLoadPanelVisibility(final int visibility) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadPanel.setVisibility(visibility);
                }
            });
        }
    }

    public void bindImageButton(ImageView imageButton) {
        InstrumentationCallbacks.setOnClickListenerCalled(imageButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // presenter is read at click time, so setPresenter must be called before the first
                // click.
                presenter.toggleFullscreen();
            }
        });
    }

    public void setPresenter(CameraMainFragment parent) {
        presenter = parent;
    }

    public ZoomTextureView getDropVideoView() {
        return dropVideoView;
    }

    public ZoomTextureView getLiveVideoView() {
        return liveVideoView;
    }

    public void hideImageButton() {
        // INVISIBLE keeps the button's layout space, unlike GONE.
        imageButton.setVisibility(ImageView.INVISIBLE);
    }

    public void showImageButton() {
        imageButton.setVisibility(ImageView.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_drop_video_screen, container, false);

        dropVideoView = (ZoomTextureView) fragmentView.findViewById(R.id.videoViewDrop);
        liveVideoView = (ZoomTextureView) fragmentView.findViewById(R.id.videoViewDropLive);
        imageButton = (ImageView) fragmentView.findViewById(R.id.imageButton);
        loadPanel = (RelativeLayout) fragmentView.findViewById(R.id.ll_load_layout_panel_video);

        bindImageButton(imageButton);
        return fragmentView;
    }
}
