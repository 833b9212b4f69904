/*
 * Shows a row of dot ImageViews in a LinearLayout to mark the current page. redrawDots builds the
 * row from dotCount, and setCurrentDot swaps drawables as the page changes. A count of 0 or 1
 * hides the row.
 */
package com.veldetro.myq.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldetro.android.craftsman.assurelink.R;

public class PageDotsIndicator {

    /**
     * One view per page, rebuilt by redrawDots.
     */
    private ImageView[] dots;
    private int dotCount = 0;
    /**
     * Drawable for dots that are not current; unselectedDotRes marks the current dot.
     */
    private int selectedDotRes;
    private int unselectedDotRes;
    private int dotMargin = 8;
    private LinearLayout container;
    private Context context;

    public PageDotsIndicator(Activity context, LinearLayout container, int dotCount) {
        this.container = container;
        this.dotCount = dotCount;
        this.context = context;
        selectedDotRes = R.drawable.small_dot_progress;
        unselectedDotRes = R.drawable.large_dot_progress;

        redrawDots();
    }

    /**
     * Any count of 1 or less hides the container without removing its old views. Otherwise dot 0
     * starts as the current one.
     */
    private void redrawDots() {
        dots = new ImageView[dotCount];
        if (dotCount > 1) {
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);
            for (int i = 0; i < dotCount; i++) {

                dots[i] = new ImageView(context);
                dots[i].setImageDrawable(context.getResources().getDrawable(selectedDotRes));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                params.setMargins(dotMargin, 0, dotMargin, 0);

                container.addView(dots[i], params);

            }

            dots[0].setImageDrawable(context.getResources().getDrawable(unselectedDotRes));
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Only the position and its two neighbours are updated, so one dot stays marked when paging
     * one step at a time. For example, moving from 2 to 3 resets dot 2 as a neighbour. The
     * position must be from 0 to dotCount - 1.
     */
    public void setCurrentDot(int position) {
        if (dotCount > 1) {
            int previousPosition = position - 1;
            if (previousPosition >= 0) {
                dots[previousPosition].setImageDrawable(context.getResources().getDrawable(selectedDotRes));

            }

            int nextPosition = position + 1;
            if (nextPosition < dotCount) {
                dots[nextPosition].setImageDrawable(context.getResources().getDrawable(selectedDotRes));
            }

            dots[position].setImageDrawable(context.getResources().getDrawable(unselectedDotRes));

        }

    }

    /**
     * No redraw happens here; the new drawables appear only on the next setCurrentDot or
     * setDotCount.
     */
    public void setDotResources(int selectedDot, int unselectedDot) {
        selectedDotRes = selectedDot;
        unselectedDotRes = unselectedDot;
    }

    /**
     * Rebuilds every dot and marks dot 0 again as current.
     */
    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        redrawDots();
    }
}
