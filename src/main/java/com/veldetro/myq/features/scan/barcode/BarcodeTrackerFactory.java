package com.veldetro.myq.features.scan.barcode;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Factory that reports each newly detected barcode to the listener and returns a tracker
 * that does nothing further.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    BarcodeDetectionListener listener;

    public interface BarcodeDetectionListener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeTrackerFactory(Context context) {
        Activity host = null;
        // With a context that is not an Activity, host stays null, and so does the listener.
        if (context instanceof Activity) {
            host = (Activity) context;
        }

        try {
            // Casting null succeeds. A host that does not implement the interface is caught here
            // and only logged, leaving listener null.
            listener = (BarcodeDetectionListener) host;
        } catch (ClassCastException e) {
            // The hosting activity does not implement
            // the BarcodeDetectionListener interface.
            e.printStackTrace();
        }
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Runs once for each newly tracked barcode, before its tracker is returned.
        listener.onBarcodeDetected(barcode);
        return new BarcodeTracker();
    }
}
