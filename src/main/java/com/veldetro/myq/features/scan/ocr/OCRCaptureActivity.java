/*
 * Runs the rear camera through a text recognizer and finishes with the first line that passes as a
 * serial number. onCreate builds the CameraSource at once if camera permission is held; otherwise
 * it requests the permission and builds the source in onRequestPermissionsResult. onResume starts
 * the preview, onPause stops it and onDestroy releases it. The recognizer's processor runs each
 * detected text block through findSerialNumber, and onSerialNumberRead sets the result and
 * finishes; a denied permission finishes with no result.
 */
package com.veldetro.myq.features.scan.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.scan.SerialNumberValidator;
import com.veldetro.myq.features.scan.ui.camera.CameraSource;
import com.veldetro.myq.features.scan.ui.camera.CameraSourcePreview;

import java.io.IOException;

/**
 * Reads a hub serial number off its label with the rear camera and returns it, formatted, as the
 * activity result (RETURN_VALUE, with the VISUAL_VIEW it was started with).
 */
public final class OCRCaptureActivity extends AppCompatActivity {
    private static final String TAG = "OCRCapture";

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private CameraSourcePreview cameraPreview;
    private CameraSource cameraSource;
    private boolean resultSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_capture);

        cameraPreview = (CameraSourcePreview) findViewById(R.id.camera_preview);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    private void createCameraSource() {
        TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
        textRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
            @Override
            public void receiveDetections(Detector.Detections<TextBlock> detections) {
                SparseArray<TextBlock> items = detections.getDetectedItems();
                // Blocks are tried in array order, and the return stops at the first match, so
                // later blocks in the same frame are not examined.
                for (int i = 0; i < items.size(); ++i) {
                    String serialNumber = findSerialNumber(items.valueAt(i).getValue());
                    if (serialNumber != null) {
                        onSerialNumberRead(serialNumber);
                        return;
                    }
                }
            }

            @Override
            public void release() {
            }
        });

        // Only logged: the camera source is built either way, so the preview still runs while the
        // recognizer is not operational.
        if (!textRecognizer.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");
        }

        // The 1280x1024 request at 2 fps keeps few frames going to the recognizer. CameraSource
        // picks the supported size and rate range closest to these and applies continuous-picture
        // focus only where the camera lists it.
        cameraSource = new CameraSource.CameraSourceBuilder(getApplicationContext(), textRecognizer)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(2.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();
    }

    /**
     * The first line of the text that, without its spaces, is 10 letters or digits with a known
     * serial prefix; null if there is none.
     */
    private static String findSerialNumber(String text) {
        SerialNumberValidator validator = SerialNumberValidator.getInstance();
        for (String line : text.split("\n")) {
            // Whitespace is removed and letters are upper-cased before the check. A line read as
            // "ab12 34cd 56" becomes "AB1234CD56", ten characters, and goes to the validator; a
            // line of nine or eleven characters is skipped.
            String candidate = line.replaceAll("\\s", "").toUpperCase();
            if (candidate.matches("[0-9A-Z]{10}") && !validator.isUnrecognized(candidate)) {
                return validator.formatSerial(candidate);
            }
        }
        return null;
    }

    private void onSerialNumberRead(String serialNumber) {
        // Detections can still arrive for frames after the first match, before finish takes
        // effect; the flag keeps the result to one.
        if (resultSent) {
            return;
        }
        resultSent = true;
        Intent data = new Intent();
        data.putExtra("RETURN_VALUE", serialNumber);
        // The caller's VISUAL_VIEW is echoed back, defaulting to 1 when the starting intent had
        // none.
        data.putExtra("VISUAL_VIEW", getIntent().getIntExtra("VISUAL_VIEW", 1));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // On failure the source is released and cleared, so later onResume calls in this
                // activity do not try the camera again.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, which Android delivers when the request is interrupted, is
        // treated as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The preview starts in onResume, which follows this callback.
            createCameraSource();
            return;
        }
        // Without the camera there is nothing to read; the caller gets RESULT_CANCELED.
        finish();
    }
}
