/*
 * Stand-in for android-gif-drawable's GifImageView: the library decodes with its own Android native code,
 * which a desktop JVM can't load, so this view is a plain ImageView. A GIF file handed to it is decoded
 * by the platform's BitmapFactory and shows its first frame, not animated.
 */
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        } else {
            super.setImageURI(uri);
        }
    }
}
