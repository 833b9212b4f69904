/*
 * Stand-in for Mobile Vision's TextRecognizer (play-services-vision is not served by Maven Central):
 * reading is handed on to Tesseract (Debian's libtesseract5 with its English data, through JNA), which
 * reads the frame's luminance plane (the first width*height bytes of NV21 or YV12 data). Each
 * recognised paragraph is one block. Without the library it is not operational and finds nothing.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public class TextRecognizer extends Detector<TextBlock> {

    /** The parts of Tesseract's C API that reading a grey image takes. */
    interface Tesseract extends Library {
        Pointer TessBaseAPICreate();

        int TessBaseAPIInit3(Pointer api, String dataPath, String language);

        void TessBaseAPISetImage(Pointer api, byte[] pixels, int width, int height, int bytesPerPixel, int bytesPerLine);

        Pointer TessBaseAPIGetUTF8Text(Pointer api);

        void TessDeleteText(Pointer text);

        void TessBaseAPIDelete(Pointer api);
    }

    private final Tesseract tesseract;
    private Pointer api;

    private TextRecognizer() {
        Tesseract library = null;
        Pointer created = null;
        // by its plain name, else by the shared object's own name, which the system's linker finds
        for (String name : new String[] {"tesseract", "libtesseract.so.5"}) {
            try {
                library = Native.load(name, Tesseract.class);
                break;
            } catch (UnsatisfiedLinkError e) {
                library = null;
            }
        }
        if (library != null) {
            created = library.TessBaseAPICreate();
            if (library.TessBaseAPIInit3(created, null, "eng") != 0) {
                library.TessBaseAPIDelete(created);
                created = null;
            }
        }
        tesseract = created == null ? null : library;
        api = created;
    }

    @Override
    public synchronized boolean isOperational() {
        return api != null;
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> found = new SparseArray<>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData().duplicate();
        buffer.rewind();
        byte[] luminance = new byte[width * height];
        buffer.get(luminance);
        String text;
        synchronized (this) {
            if (api == null) {
                return found;
            }
            tesseract.TessBaseAPISetImage(api, luminance, width, height, 1, width);
            Pointer utf8 = tesseract.TessBaseAPIGetUTF8Text(api);
            if (utf8 == null) {
                return found;
            }
            text = utf8.getString(0, "UTF-8");
            tesseract.TessDeleteText(utf8);
        }
        for (String paragraph : text.trim().split("\\n\\s*\\n")) {
            if (!paragraph.trim().isEmpty()) {
                found.put(found.size(), new TextBlock(paragraph.trim()));
            }
        }
        return found;
    }

    @Override
    public void release() {
        super.release();
        synchronized (this) {
            if (api != null) {
                tesseract.TessBaseAPIDelete(api);
                api = null;
            }
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
