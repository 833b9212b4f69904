package com.veldetro.myq.features.scan.barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker that ignores all tracking events; detected barcodes are handled by the factory.
 */
class BarcodeTracker extends Tracker<Barcode> {

    /**
     * Every callback is empty. The barcode was already reported once by the factory when this
     * tracker was created.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults,
            Barcode item) {
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
    }

    @Override
    public void onDone() {
    }
}
