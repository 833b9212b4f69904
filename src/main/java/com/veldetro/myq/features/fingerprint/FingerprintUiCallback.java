/*
 * Shows the state of a fingerprint scan in an icon and a text view, and turns system
 * authentication events into two listener calls. authenticate starts a scan with a fresh
 * CancellationSignal and shows the hint. Failures and help messages appear in the warning colour
 * and revert to the hint after 1 second. Success turns the text green and notifies the listener
 * after 500 ms. An error not caused by cancel asks the listener to reset after 1 second. The
 * cancelled flag, shared by cancel, authenticate and onAuthenticationError, separates deliberate
 * stops from real errors.
 */
package com.veldetro.myq.features.fingerprint;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.ActivityCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;

@RequiresApi(23)
public class FingerprintUiCallback extends FingerprintManager.AuthenticationCallback {

    private ImageView iconView;
    private TextView textView;
    private FingerprintUiListener listener;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    /**
     * Set by cancel and cleared when a new scan starts; onAuthenticationError also fires when a
     * scan is cancelled through the signal, and this flag suppresses that case.
     */
    private boolean cancelled;

    @VisibleForTesting
    Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            showHint();
        }
    };

    public FingerprintUiCallback(ImageView iconView, TextView textView, FingerprintUiListener listener) {
        fingerprintManager = AppServices.getApplication().getSystemService(FingerprintManager.class);
        this.iconView = iconView;
        this.textView = textView;
        this.listener = listener;
    }

    private void showError(CharSequence errorMessage) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        textView.setText(errorMessage);
        textView.setTextColor(textView.getResources().getColor(R.color.warning_color, null));
        textView.removeCallbacks(resetRunnable);
        // Calling removeCallbacks before posting restarts the 1 second timer: errors at 0 and 600
        // ms bring the hint back at 1600 ms, not at 1000 ms.
        textView.postDelayed(resetRunnable, 1000);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancelled = true;
            // Nulling the signal makes a second cancel call do nothing until authenticate creates
            // a new signal.
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void authenticate(FingerprintManager.CryptoObject crypto) {
        // The feature store check runs before any state changes, so a rejected call leaves the
        // previous signal and flag as they were.
        if (!AppServices.getFeatureStore().isFingerprintAvailable()) {
            return;
        }

        cancellationSignal = new CancellationSignal();
        cancelled = false;
        if (ActivityCompat.checkSelfPermission(AppServices.getApplication(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(crypto, cancellationSignal, 0, this, null);
        showHint();
    }

    public void showHint() {
        textView.setTextColor(textView.getResources().getColor(R.color.cache_color_hint_light_gray, null));
        textView.setText(textView.getResources().getString(R.string.fingerprint_hint));
        iconView.setImageResource(R.drawable.ic_fp_40px);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Suppresses the error raised by cancelling the signal; any other error shows its message
        // and, 1 second later, asks the listener to schedule a restart.
        if (!cancelled) {
            showError(errString);
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onFingerprintReset();
                }
            }, 1000);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        showError(iconView.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops any pending hint restore, so an earlier error cannot overwrite the success text
        // during the 500 ms wait.
        textView.removeCallbacks(resetRunnable);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        textView.setTextColor(textView.getResources().getColor(R.color.holo_green_dark, null));
        textView.setText(textView.getResources().getString(R.string.fingerprint_success));
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onFingerprintSuccess();
            }
        }, 500);
    }

    public interface FingerprintUiListener {

        void onFingerprintReset();
        void onFingerprintSuccess();
    }
}
