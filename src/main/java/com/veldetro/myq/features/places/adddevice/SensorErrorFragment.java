/*
 * Shows sensor error help in a web view and offers retry and close buttons for the add-device
 * flow. onCreateView builds the header layout, wires the buttons to the hosting AddDeviceActivity
 * and sets up the web view. onStart then asks the API client for the help address, passing this
 * fragment as the callback. The answer arrives in onContent, which shows an error dialog, or in
 * onContentWithPayload, which loads a URL into the web view. The resumed flag is true only between
 * onStart and onStop, and both callbacks ignore answers that arrive outside that window.
 */
package com.veldetro.myq.features.places.adddevice;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.DeviceInfo;
import com.veldetro.account.UserApi.RegionContentCallback;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.logging.AppLog;

public class SensorErrorFragment extends BaseHeaderFragment implements RegionContentCallback {

    /**
     * Set in onStart and cleared in onStop; both content callbacks read it to drop late answers.
     */
    protected boolean resumed = false;
    private boolean viewReady;

    /**
     * Host activity, cast in onCreateView; the fragment must be placed in an AddDeviceActivity, or
     * the cast throws ClassCastException.
     */
    private AddDeviceActivity addDeviceActivity;
    private WebView webView;

    @Override
    public void onContent(String errorMessage, String details) {
        // Returning here keeps a reply that arrives after onStop from opening a dialog.
        if (!resumed) {
            return;
        }

        String message = errorMessage;
        // A null or empty message falls back to the generic network error text, so the dialog
        // never shows blank.
        if (errorMessage == null || errorMessage.length() == 0) {
            message = getString(R.string.NoNetworkError);
        }

        DialogHelper.getInstance().showError(getActivity(), message);
    }

    @Override
    public void onContentWithPayload(String key, String brand, String url) {
        if (!resumed) {
            return;
        }

        // Load the url only if it isn't already shown
        if (webView.getUrl() == null || !webView.getUrl().equals(url)) {
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setContentLayout(R.layout.fragment_sensor_error);
        addDeviceActivity = (AddDeviceActivity) getActivity();
        updateButtons(true, true);
        addDeviceActivity.setTitle(R.string.SensorErrorNavLabel);
        rightButton.setText(getString(R.string.SensorRetryButton));
        // Retry always closes this activity. Only isInSensorSetup() decides whether setup
        // restarts or the app returns home first.
        InstrumentationCallbacks.setOnClickListenerCalled(rightButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(this, "Should return home: " + addDeviceActivity.isInSensorSetup());
                if (!addDeviceActivity.isInSensorSetup()) {
                    addDeviceActivity.retryAddDevice();
                }
                else {
                    addDeviceActivity.goToHome();
                }
                addDeviceActivity.finish();
            }
        });
        InstrumentationCallbacks.setOnClickListenerCalled(leftButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDeviceActivity.finish();
            }
        });

        viewReady = true;

        webView = (WebView) content.findViewById(R.id.fragment_sensor_error_webview);

        final ProgressBar progressBar = (ProgressBar) content.findViewById(R.id.fragment_sensor_error_webview_progress_bar);

        webView.getSettings().setBuiltInZoomControls(true);
        // JavaScript is turned on for the help page; the matching lint warning is suppressed on
        // this method.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        // To handle Loading progress
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);

                // Progress runs from 0 to 100, and the bar stays visible until the page reports
                // 100; for example, 40 shows the bar and 100 hides it.
                progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);

                super.onProgressChanged(view, progress);
            }
        });

        // Handle Loading errors
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed load may never report 100, so the bar is hidden here to keep it from
                // staying on screen.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Followed links are loaded in this same web view, and false is returned.
                view.loadUrl(url);
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the request below, so an answer delivered during the call itself is not
        // dropped.
        resumed = true;
        // Veldetro builds use the CMS address when CMS is enabled and the plain address
        // otherwise. Every other build requests the plain address with the "liftmaster" brand.
        if (DeviceInfo.isVeldetro()) {
            if (AppServices.getSettingsHelper().isCmsEnabled()) {
                AppServices.getApiClient().loadCmsContent(getString(R.string.CmsSensorHelpUrl), "veldetro", this);
            } else {
                AppServices.getApiClient().loadContent(getString(R.string.SensorHelpUrl), "veldetro", this);
            }
        } else {
            AppServices.getApiClient().loadContent(getString(R.string.SensorHelpUrl), "liftmaster", this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared so that answers arriving after the fragment stops are ignored; the next onStart
        // requests the content again.
        resumed = false;
    }
}
