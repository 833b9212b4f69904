package com.veldetro.myq.features.scan.barcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.BuildInfo;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.scan.SerialNumberValidator;
import com.veldetro.myq.features.scan.ui.camera.CameraSource;
import com.veldetro.myq.features.scan.ui.camera.CameraSourcePreview;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Activity that scans a barcode with the rear facing camera and returns its formatted value
 * as the activity result.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTrackerFactory.BarcodeDetectionListener {

    private static final String TAG = "Barcode-reader";

    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // constants used to pass extra data in the intent
    public static final String UseFlash = "UseFlash";

    private CameraSourcePreview cameraPreview;
    private CameraSource cameraSource;

    private ScaleGestureDetector scaleDetector;

    private GestureDetector gestureDetector;

    static {
        try {
            if (!BuildInfo.a) {
                BuildInfo.a = true;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        InstrumentationCallbacks.onCreateCalled(this, icicle);
        super.onCreate(icicle);
        setContentView(R.layout.ocr_capture);

        cameraPreview = (CameraSourcePreview) findViewById(R.id.camera_preview);

        boolean autoFocus = true;
        // Defaults to false when the caller does not set the UseFlash extra.
        boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        // Without the permission no camera source is built here. onRequestPermissionsResult builds
        // it after a grant.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        // Both detectors are created even without the permission, because onTouchEvent uses them
        // unconditionally.
        gestureDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    /**
     * Handles the requesting of the camera permission.  If a rationale should be shown,
     * the request is sent when the top layout is clicked.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

        // With no rationale needed, the request goes out at once and no click listener is
        // installed.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // Inside the anonymous listener, "this" would be the listener rather than the activity.
        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap sends a new request, and each answer arrives at
                // onRequestPermissionsResult with RC_HANDLE_CAMERA_PERM.
                ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_CAMERA_PERM);
            }
        };

        InstrumentationCallbacks.setOnClickListenerCalled(findViewById(R.id.topLayout), listener);
    }

    /**
     * Creates the barcode detector and the camera source.
     *
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created; each new barcode is passed to the factory,
        // which reports it to this activity.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // The factory gets this activity, not the application context, because it only takes its
        // listener from an Activity.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        // A false result only logs and may show a toast. The camera source is still built below.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver returns the current sticky intent and
            // registers nothing. A non-null result therefore means the low-storage broadcast is in
            // effect.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }

        // Creates the camera source with a 1600x1024 preview at 15 fps.
        CameraSource.CameraSourceBuilder builder = new CameraSource.CameraSourceBuilder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // Continuous picture focus is only set on Lollipop and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        cameraSource = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        InstrumentationCallbacks.onResumeCalled(this);
        super.onResume();
        // Runs on every resume. It starts nothing while no camera source exists, either because
        // permission is pending or an earlier start failed.
        startCameraSource();
    }
    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        InstrumentationCallbacks.onPauseCalled(this);
        super.onPause();
        // The preview is only stopped so onResume can start it again. It is released only in
        // onDestroy.
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        InstrumentationCallbacks.onDestroyCalled(this);
        super.onDestroy();
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes go to the superclass untouched.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is read, since only the camera permission is requested.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean autoFocus = true;
            boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
            // This only builds the source. Starting the preview is left to startCameraSource in
            // onResume.
            createCameraSource(autoFocus, useFlash);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Denial ends the activity without calling setResult, so the caller receives
                // RESULT_CANCELED.
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.OK, listener)
                .show();
    }

    private boolean handleTap(float rawX, float rawY) {
        return false;
    }

    private void startCameraSource() {

        // check that the device has play services available (0 means available).
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // A nonzero code shows the resolution dialog but does not stop the camera start below.
        if (code != 0) {
            Dialog dlg;
            dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // cameraSource is null until the permission is granted, and after a failed start.
        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a failed start the source is released and cleared, so later resumes skip
                // starting until a new source is built.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Each detected barcode sets the result and finishes. The value goes through formatSerial, so
     * anything but a 10-character value with no spaces comes back as "0000 000 000".
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        Intent data = new Intent();
        SerialNumberValidator serialNumberValidator = SerialNumberValidator.getInstance();
        String formattedSerialNumber = serialNumberValidator.formatSerial(barcode.displayValue);
        data.putExtra("RETURN_VALUE", formattedSerialNumber);
        // 0 tells OCRActivity the value came from the barcode path.
        data.putExtra("VISUAL_VIEW", 0);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false keeps the detector's reference span at the gesture start, so
            // getScaleFactor in onScaleEnd covers the whole pinch.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p/>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Zoom is applied once per gesture, at its end, when a camera source exists.
            if (cameraSource != null) {
                cameraSource.zoom(detector.getScaleFactor());
            }
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Notified when a tap occurs with the up {@link MotionEvent}
         * that triggered it. This will be triggered immediately for
         * every up-event received.
         *
         * @param e The up motion event that completed the first tap
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // handleTap returns false, so the result always comes from the superclass.
            return handleTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        InstrumentationCallbacks.dispatchTouchEventCalled(this, ev);
        return super.dispatchTouchEvent(ev);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        InstrumentationCallbacks.onConfigurationChangedCalled(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onRestart() {
        InstrumentationCallbacks.onRestartCalled(this);
        super.onRestart();
    }
    @Override
    protected void onStart() {
        InstrumentationCallbacks.onStartCalled(this);
        super.onStart();
    }
    @Override
    protected void onStop() {
        InstrumentationCallbacks.onStopCalled(this);
        super.onStop();
    }

    /**
     * Touch event handler.  Called when a touch event is dispatched to a view.  This
     * allows the scale detector to be given a chance to process the event first.
     *
     * @param e Touch event to handle.
     * @return Whether or not the event was handled by the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both calls run before the ||, so the gesture detector still sees events that the scale
        // detector handles.
        boolean handledByScale = scaleDetector.onTouchEvent(e);

        boolean handledByGesture = gestureDetector.onTouchEvent(e);

        return handledByScale || handledByGesture || super.onTouchEvent(e);
    }
}
