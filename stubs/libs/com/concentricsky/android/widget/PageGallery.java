/*
 * Stand-in for the Concentric Sky PageGallery widget (no published library): a Gallery that
 * moves one page per fling.
 */
package com.concentricsky.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class PageGallery extends Gallery {
    private boolean productBanner;

    public PageGallery(Context context) {
        super(context);
    }

    public PageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A product banner keeps the item centred and doesn't dim its neighbours. */
    public void setProductBanner(boolean productBanner) {
        this.productBanner = productBanner;
        setUnselectedAlpha(productBanner ? 1f : 0.5f);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int key = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(key, null);
        return true;
    }
}
