/*
 * Base fragment that inflates a shared screen with a content frame and a bottom button bar and
 * leaves the actual content to subclasses. onCreateView must run first because it looks up every
 * view. A subclass then calls setContentLayout to place its own layout in the frame and
 * updateButtons to set up the bar, reaching the views through the protected fields.
 */
package com.veldetro.myq.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;

public class BaseHeaderFragment extends Fragment {
    protected Button leftButton;
    protected Button rightButton;
    protected Button singleButton;
    protected View content;
    protected View buttonBar;
    protected View singleButtonBar;
    protected FrameLayout bottomButtons;
    private FrameLayout contentFrame;
    public static String learningDeviceKey = "learning_device";

    public BaseHeaderFragment() {
    }

    /**
     * Showing either button makes the bar visible and hides the single-button bar. A hidden button
     * is made INVISIBLE rather than GONE, so it keeps its space and the other button stays in
     * place. Passing false for both hides the bar and leaves the single-button bar as it was.
     */
    protected void updateButtons(boolean showLeft, boolean showRight) {
        if (showLeft || showRight) {
            buttonBar.setVisibility(View.VISIBLE);
            if (showLeft) {
                leftButton.setVisibility(View.VISIBLE);
            } else {
                leftButton.setVisibility(View.INVISIBLE);
            }
            if (showRight) {
                rightButton.setVisibility(View.VISIBLE);
            } else {
                rightButton.setVisibility(View.INVISIBLE);
            }
            // The left button is always relabelled Cancel and goes back through the activity; the
            // right button only gets the Next label, so any click handling for it is up to the
            // subclass.
            leftButton.setText(getString(R.string.Cancel));
            InstrumentationCallbacks.setOnClickListenerCalled(leftButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // handle cancel
                    getActivity().onBackPressed();
                }
            });
            rightButton.setText(getString(R.string.Next));

            singleButtonBar.setVisibility(View.GONE);
        } else {
            buttonBar.setVisibility(View.GONE);
        }
    }

    protected void setContentLayout(int layoutResource) {
        // Inflating with contentFrame as parent but without attaching gives the layout the frame's
        // layout params. Each call adds one more child, and content refers to the newest one.
        content = getActivity().getLayoutInflater().inflate(layoutResource, contentFrame, false);
        contentFrame.addView(content);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_header, container, false);
        contentFrame = (FrameLayout) view.findViewById(R.id.fragment_base_header_frame);
        bottomButtons = (FrameLayout) view.findViewById(R.id.layout_baseheader_bottom_buttons);
        leftButton = (Button) view.findViewById(R.id.button_left);
        rightButton = (Button) view.findViewById(R.id.button_right);
        singleButton = (Button) view.findViewById(R.id.single_button);
        buttonBar = view.findViewById(R.id.button_bar);
        singleButtonBar = view.findViewById(R.id.include_baseheader_single_button_bar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
