/*
 * Displays a web page inside BaseHeaderFragment's content frame with the button bar hidden,
 * showing a progress bar and a spinner while pages load. setUrl must be called before onStart;
 * onStart then builds the web view and loads the URL, or logs an error if no URL was set. Links to
 * PDF files open in an external viewer, and a link containing "CompleteAuthRequest" triggers back
 * navigation. The back key steps back through the web history before falling through to the
 * activity.
 */
package com.veldetro.myq.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.logging.AppLog;

/**
 * Suppresses the JavaScript lint warning for the whole class; onStart turns JavaScript on.
 */
@SuppressLint("setJavaScriptEnabled")
public class WebViewFragment extends BaseHeaderFragment {
    private WebView webView;
    private ProgressBar progressBar;
    private ProgressBar spinner;
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (url == null) {
            AppLog.log(AppLog.LogLevel.ERROR, this, "URL string is null! Set the URLString first!");
        } else if (webView == null || getView() == null
                || getView().findViewById(R.id.fragment_webview_webview) != webView) {
            // Setup runs only when there is no web view yet or the fragment's current view no
            // longer contains the stored one. A restart with the same view therefore keeps the
            // loaded page instead of adding a second layout and reloading.
            setContentLayout(R.layout.fragment_webview);
            // Passing false for both hides the base button bar.
            updateButtons(false, false);

            progressBar = (ProgressBar) content.findViewById(R.id.fragment_webview_progressbar_bar);
            spinner = (ProgressBar) content.findViewById(R.id.fragment_webview_progressbar_spinner);
            webView = (WebView) content.findViewById(R.id.fragment_webview_webview);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Only the spinner is shown again for each new page; onPageFinished hides both
                    // indicators.
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading the PDF itself and hands it to
                    // whatever app handles ACTION_VIEW.
                    if (url.endsWith(".pdf")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.contains("CompleteAuthRequest")) {
                        // The fragment goes back but still returns false, so the WebView also
                        // starts loading this URL.
                        getActivity().onBackPressed();
                    }
                    return false;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    progressBar.setProgress(newProgress);
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of BACK is handled: with web history it steps back and
                    // consumes the event, and otherwise false lets the activity handle back.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                    return true;
                                }
                        }
                    }
                    return false;
                }
            });
            webView.loadUrl(url);
        }
    }
}
