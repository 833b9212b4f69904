package com.veldetro.myq.features.scan.barcode;

import com.google.android.gms.e.d;

/**
 * Tracker that ignores all tracking events; detected barcodes are handled by the factory.
 */
class BarcodeTracker extends d<com.google.android.gms.e.a.a_2> {

    /**
     * Every callback is empty. The barcode was already reported once by the factory when this
     * tracker was created.
     */
    @Override
    public void a(int id, com.google.android.gms.e.a.a_2 item) {
    }

    @Override
    public void a(com.google.android.gms.e.a_2.a_3<com.google.android.gms.e.a.a_2> detectionResults,
            com.google.android.gms.e.a.a_2 item) {
    }

    @Override
    public void a(com.google.android.gms.e.a_2.a_3<com.google.android.gms.e.a.a_2> detectionResults) {
    }

    @Override
    public void a() {
    }
}
