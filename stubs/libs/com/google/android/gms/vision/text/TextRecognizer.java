/*
 * Stand-in for Mobile Vision's TextRecognizer (play-services-vision is not served by Maven Central, and no
 * served package reads printed text without native code): it recognises no text, so frames reach the
 * app's processor with no blocks and the screen keeps scanning.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class TextRecognizer extends Detector<TextBlock> {

    private TextRecognizer() {
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        return new SparseArray<>();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
