/*
 * Runs the server-side learn workflow for one device and shows its progress. onStart calls
 * startLearning once, and on success pollProgress asks for the workflow status. While the fragment
 * is visible, each progress report updates the bar and status text and immediately asks again,
 * until the workflow finishes or pauses. A pause shows an overlay whose button calls
 * continueLearning and resumes polling; a finish goes to handleProgramResult, which opens device
 * naming or offers retry or monitor-only. If the fragment is destroyed before the programmed flag
 * is set, the workflow is cancelled on the server.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.account.LearnApiV4;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.LinkSpan;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.fragment.BaseHeaderFragment;

/**
 * Learn mode workflow wizard.
 */
public class ProgramDoorFragment extends BaseHeaderFragment {

    /**
     * Both ids come from the arguments set in newInstance and are read in onCreate.
     */
    private String deviceId;
    private String extraId;
    private LearnApiV4 doorService;

    /**
     * started keeps onStart from restarting the workflow; programmed, set only on a successful
     * finish, decides whether onDestroy cancels it.
     */
    private boolean started = false;
    private boolean programmed = false;
    private AddDeviceActivity activity;
    private ProgressBar progressBar;
    private TextView statusText;
    private View overlay;
    private Button overlayButton;
    private Button overlaySecondButton;
    private TextView overlayText;

    /**
     * Create a new {@link ProgramDoorFragment} for the given device.
     *
     * @param deviceId   ID of the device being programmed
     * @param profileId  second ID passed along when learning starts
     * @return new ProgramDoorFragment
     */
    public static ProgramDoorFragment newInstance(String deviceId, String profileId) {
        ProgramDoorFragment fragment = new ProgramDoorFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putString("deviceId", deviceId);
        args.putString("extraId", profileId);
        fragment.setArguments(args);
        return fragment;
    }

    private void pollProgress() {
        doorService.getWorkflowStatus(deviceId, new LearnApiV4.WorkflowCallback() {
            @Override
            public void onFinished(ApiResponse response, boolean success) {
                // A finish reported while the fragment is not visible is dropped.
                if (isVisible()) {
                    handleProgramResult(response, success);
                }
            }

            @Override
            public void onProgress(String description, float progress) {
                // When not visible, the update is dropped and no further status request is made,
                // so polling stops here.
                if (isVisible()) {
                    statusText.setText(description);
                    // Progress is a fraction scaled to whole percent; for example, 0.42 becomes
                    // 42.
                    progressBar.setProgress((int)(progress * 100));

                    AppServices.getDeviceManager().refreshDevices();

                    // The next status request is sent right away, so each callback, not a timer,
                    // paces the loop.
                    pollProgress();
                }
            }

            @Override
            public void onPaused(String title, String body) {
                // The pause is not checked for visibility here; showOverlay instead checks that
                // this is the current fragment.
                showPaused(title, body);
            }
        });
    }

    private void navigateToDevice(String url) {
        activity.showWebView(url, false);
    }

    private void showButtons(String primaryText, String secondaryText,
                             View.OnClickListener primaryListener,
                             View.OnClickListener secondaryListener) {
        overlayButton.setText(primaryText);
        InstrumentationCallbacks.setOnClickListenerCalled(overlayButton, primaryListener);
        // A null second label hides the second button and clears its listener, so a handler from
        // an earlier overlay cannot fire.
        if (secondaryText == null) {
            overlaySecondButton.setVisibility(View.GONE);
            InstrumentationCallbacks.setOnClickListenerCalled((View) overlaySecondButton, (View.OnClickListener) null);
        } else {
            overlaySecondButton.setVisibility(View.VISIBLE);
            overlaySecondButton.setText(secondaryText);
            InstrumentationCallbacks.setOnClickListenerCalled(overlaySecondButton, secondaryListener);
        }
        overlay.setVisibility(View.VISIBLE);
    }

    private void showOverlay(String text, String primaryText, String secondaryText,
                             View.OnClickListener primaryListener,
                             View.OnClickListener secondaryListener) {
        // Overlays are skipped when another fragment is current, so callbacks from the background
        // do not change the overlay.
        if (!activity.isCurrentFragment(this)) {
            return;
        }
        overlayText.setText(text);
        showButtons(primaryText, secondaryText, primaryListener, secondaryListener);
    }

    private void checkStatus() {
        // Resumes a paused workflow; polling restarts only if the server accepts the continue
        // request.
        doorService.continueLearning(deviceId, new LearnApiV4.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    pollProgress();
                } else {
                    activity.getHelper().showError(response.getErrorMessage());
                }
            }
        });
    }

    private void hideOverlay() {
        overlay.setVisibility(View.GONE);
    }

    public void handleProgramResult(ApiResponse response, boolean success) {
        if (response.isSuccess()) {
            if (success) {
                programmed = true;
                hideOverlay();

                // The device is looked up by the session's selected connect server id; if none is
                // found, naming still opens with a null device.
                Device device =
                        Device.getByConnectServerId(
                                AppServices.getSessionInfo().getSelectedConnectServerId());
                if (device != null) {
                    device.setMonitorMode(false);
                }

                activity.showDeviceNameRegister(device);
            } else {
                // The workflow ended without success: Try Again goes back a screen, and Monitor
                // Only opens naming with no device.
                showOverlay(getString(R.string.ProgrammingFailed),
                        getString(R.string.TryAgain),
                        getString(R.string.MonitorOnlyButton),
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                activity.onBackPressed();
                            }
                        }, new View.OnClickListener() {
                            public void onClick(View v) {
                                activity.showDeviceNameRegister((Device) null); // for monitor mode
                            }
                        });
            }
        } else {
            // A failed status request shows the server error and leaves the overlay as it was.
            activity.getHelper().showError(response.getErrorMessage());
        }
    }

    public void showPaused(String text, String action) {
        statusText.setText(R.string.Paused);
        // An empty action label falls back to the Continue string.
        showOverlay(text,
                action.isEmpty() ? activity.getString(R.string.Continue) : action,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        statusText.setText(R.string.Continuing);
                        hideOverlay();
                        checkStatus();
                    }
                },
                null);

        // Web URLs in the paused text become links; only the first is passed to LinkSpan with a
        // callback that opens it in the activity's web view.
        Linkify.addLinks(overlayText, Linkify.WEB_URLS);
        URLSpan[] urls = (overlayText.getUrls());
        if (urls != null && urls.length > 0) {
            final String url = urls[0].getURL();
            LinkSpan.applyLink(overlayText, url, R.color.brand_accent, new LinkSpan.ClickCallback() {
                @Override
                public void onLinkClick() {
                    navigateToDevice(url);
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            deviceId = args.getString("deviceId");
            extraId = args.getString("extraId");
        }
        // The learn API client is taken from the shared API clients once per fragment.
        doorService = AppServices.getApiClients().getLearnApi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle(R.string.ProgramOpenerNavLabel);
        setContentLayout(R.layout.fragment_program_door);

        activity = (AddDeviceActivity) getActivity();
        updateButtons(true, false);

        // The header's left button acts as back.
        InstrumentationCallbacks.setOnClickListenerCalled(leftButton, new View.OnClickListener() {
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        progressBar = (ProgressBar) content.findViewById(R.id.progress_programdoor);
        statusText = (TextView) content.findViewById(R.id.text_programdoor_lower);
        overlay = content.findViewById(R.id.layout_programdoor_overlay);
        overlayButton = (Button) content.findViewById(R.id.button_programdoor_overlay);
        overlaySecondButton = (Button) content.findViewById(R.id.button_programdoor_overlay_second);
        overlayText = (TextView) content.findViewById(R.id.text_programdoor_overlay);
        // Clickable links with LinkMovementMethod let the spans added in showPaused respond to
        // taps.
        overlayText.setLinksClickable(true);
        overlayText.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The server workflow is cancelled whenever the fragment goes away before a successful
        // finish, including mid-progress or after a failed finish; an error response is shown
        // through the activity's helper.
        if (!programmed) {
            doorService.cancelLearning(deviceId, new LearnApiV4.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (!response.isSuccess()) {
                        activity.getHelper().showError(response.getErrorMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start the request only once, so returning to the Activity doesn't reset the process
        if (!started) {
            hideOverlay();

            // The device list is refreshed before learning starts, and the start request sends
            // both ids.
            AppServices.getDeviceManager().refreshDevices();
            doorService.startLearning(deviceId, extraId, new LearnApiV4.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (response.isSuccess()) {
                        pollProgress();
                    } else {
                        activity.getHelper().showError(response.getErrorMessage());
                    }
                }
            });
            // The flags are set right after the request is sent, not in its callback, so another
            // onStart before the response does not send a second start.
            programmed = false;
            started = true;
        }
    }
}
