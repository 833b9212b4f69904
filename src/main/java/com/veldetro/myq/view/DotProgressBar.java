/*
 * Draws a ProgressBar as a horizontal row of bitmap dots, with one slot for each unit of max.
 * Slots inside a centred window of dotMax slots get small dots, and the slot picked by progress
 * gets a large dot instead. The constructor decodes both dot bitmaps and caches their sizes, which
 * onDraw and onMeasure then use to place each slot.
 */
package com.veldetro.myq.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.veldetro.android.craftsman.assurelink.R;

public class DotProgressBar extends ProgressBar {

    Bitmap largeDot;
    Bitmap smallDot;
    Paint paint;

    int spacing;
    int smallWidth;
    int smallHeight;
    int largeWidth;
    int largeHeight;

    int dotMax = 0;

	public DotProgressBar(Context ctx) {
        this(ctx, null, 0);
	}

	public DotProgressBar(Context ctx, AttributeSet attrs){
		this(ctx,attrs,0);
	}

	public DotProgressBar(Context ctx, AttributeSet attrs, int arg2) {
		super(ctx, attrs, arg2);
        // Calls the superclass setter, so dotMax stays 0 here; only setMax or setDotMax change it.
        super.setMax(100);

        Resources res = ctx.getResources();
        res.getDrawable(R.drawable.small_dot_progress);

        smallDot = BitmapFactory.decodeResource(res, R.drawable.dot_small);
        largeDot = BitmapFactory.decodeResource(res, R.drawable.dot_large);

        paint = new Paint();
        spacing = 4;
        largeHeight = largeDot.getHeight();
        smallHeight = smallDot.getHeight();
        largeWidth = largeDot.getWidth();
        smallWidth = smallDot.getWidth();

    }
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        final int max = getMax();
        // Worked example: max 10 and dotMax 6 give offset 2, so small dots fill slots 2 to 7;
        // progress 3 then gives i = min(5, 10) - 1 = 4, the large dot's slot.
        final int offset = Math.round((max - dotMax) / 2);
		final int i = Math.min(getProgress() + offset, max) - 1;

		for (int j = 0; j < max; j++) {
			if (i == j) {
				canvas.drawBitmap(largeDot, spacing, 0, paint);
            } else if (j < offset || j >= offset + dotMax) {
                // skip
            } else {
                // Insets by half the size difference on each axis so the small dot sits centred in
                // the large dot's box.
                canvas.drawBitmap(smallDot, spacing + (largeWidth - smallWidth) / 2, (largeHeight - smallHeight) / 2, paint);
            }
            // Each slot is largeWidth plus spacing on both sides, which matches the per-slot width
            // onMeasure reports while ignoring the measure specs.
            canvas.translate(largeWidth + spacing * 2, 0);
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension((spacing*2 + largeWidth) * getMax(), largeHeight);
	}

    public void setDotMax(int max) {
        dotMax = max;
    }

    @Override
    public void setMax(int max) {
        dotMax = max;
        super.setMax(max);
    }

    @Override
    public void setProgress(int progress) {
        // onDraw adds the offset, so an input of p puts the large dot in slot p + offset
        // - 1.
        super.setProgress(progress);
    }
}
