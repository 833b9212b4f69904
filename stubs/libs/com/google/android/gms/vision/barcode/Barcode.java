/*
 * Stand-in for Mobile Vision's Barcode: one decoded code.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
