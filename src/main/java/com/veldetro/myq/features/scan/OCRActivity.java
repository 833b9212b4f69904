/*
 * Relays a capture screen's result to its own caller. On creation it reads the VISUAL_VIEW extra,
 * defaulting to 1, and launches the text capture screen for 1 or the barcode capture screen for 0,
 * using request code 1. Any other value finishes the activity at once. When the capture screen
 * returns OK, its RETURN_VALUE string is copied into this activity's result and the activity
 * finishes; a cancelled capture is handled like pressing back.
 */
package com.veldetro.myq.features.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.scan.barcode.BarcodeCaptureActivity;
import com.veldetro.myq.features.scan.ocr.OCRCaptureActivity;
import com.veldetro.myq.logging.AppLog;

public class OCRActivity extends NavigationActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The capture screen reports which mode produced the value; a missing extra yields
                // -1 and falls to the default branch.
                int visualView = data.getIntExtra("VISUAL_VIEW", -1);
                String returnValue = data.getStringExtra("RETURN_VALUE");

                switch (visualView) {
                    case 1:
                        Intent intentForOcr = new Intent();
                        intentForOcr.putExtra("RETURN_VALUE", returnValue);
                        setResult(Activity.RESULT_OK, intentForOcr);
                        break;
                    case 0:
                        Intent intentForBarcode = new Intent();
                        intentForBarcode.putExtra("RETURN_VALUE", returnValue);
                        setResult(Activity.RESULT_OK, intentForBarcode);
                        break;
                    default:
                        AppLog.debug("OCRActivity", "Ooops");
                        Intent data1 = new Intent();
                        setResult(0);
                }
                // Runs after every OK result, whichever branch of the switch was taken.
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        int visualView = getIntent().getIntExtra("VISUAL_VIEW", 1);

        switch (visualView) {
            case 1:
                intent = new Intent(this, OCRCaptureActivity.class);
                break;

            case 0:
                intent = new Intent(this, BarcodeCaptureActivity.class);
                break;

            default:
                finish();
                return;
        }

        // The mode is passed along so the capture screen can echo it back in its result, as the
        // barcode screen does with 0.
        intent.putExtra("VISUAL_VIEW", visualView);
        startActivityForResult(intent, 1);
    }
}
