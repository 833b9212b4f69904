/*
 * Stand-in for Mobile Vision's BarcodeDetector: decoding is handed on to ZXing, which reads the
 * frame's luminance plane (the first width*height bytes of NV21 or YV12 data).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData().duplicate();
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result;
            synchronized (reader) {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            }
            String text = result.getText();
            // format holds ZXing's BarcodeFormat ordinal rather than the real Barcode constants
            // such as QR_CODE, and one frame yields at most one code, where the real detector can
            // report several.
            found.put(text.hashCode(), new Barcode(result.getBarcodeFormat().ordinal(), text, text));
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            synchronized (reader) {
                reader.reset();
            }
        }
        return found;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
