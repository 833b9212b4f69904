/*
 * Stand-in for Mobile Vision's TextBlock (play-services-vision is not served by Maven Central): one
 * block of recognised text.
 */
package com.google.android.gms.vision.text;

public class TextBlock {
    private final String value;

    public TextBlock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
