/*
 * A TextureView that lets the user pinch to zoom between 1x and 5x and pan or fling the zoomed
 * picture, all through one Matrix applied as the view's transform. onMeasure resets the matrix and
 * records the view and content size whenever the view size changes. onTouchEvent passes every
 * event to a ScaleGestureDetector and a GestureDetector; their listeners scale or translate the
 * matrix, and the matrix is then applied again. After each change constrainTranslation clamps the
 * translation, so larger content cannot be dragged past the view edges and smaller content cannot
 * leave the view.
 */
package com.veldetro.myq.features.iv_cameras.ui_component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

public class ZoomTextureView extends TextureView {
    private final String  logTag = "IVZoomTextureView : ";
    private final float minScale = 1f;
    private final float maxScale = 5f;
    /**
     * Running zoom applied to the matrix; kept between minScale and maxScale and reset to minScale
     * on each size change.
     */
    private float saveScale = 1f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private Matrix matrix;

    private int viewWidth, viewHeight;
    private int previousHeight,previousWidth;

    /**
     * Nine-entry buffer that Matrix.getValues fills in constrainTranslation.
     */
    private float[] matrixValues;
    /**
     * Unscaled content size from onMeasure; multiplied by saveScale to get the drawn size.
     */
    private float contentWidth,contentHeight;
    /**
     * scrollDistanceX and scrollDistanceY hold the last onScroll movement, which onFling reuses as
     * its direction.
     */
    private float flingVelocityX,flingVelocityY,scrollDistanceX,scrollDistanceY;
    private int flingStepX,flingStepY,flingSteps;
    private float translateStepX , translateStepY;
    /**
     * Returns the shift that brings a translation back into range. Content larger than the view
     * may sit from viewSize - contentSize up to 0, and smaller content from 0 up to viewSize -
     * contentSize. Example: a 1000 view with 2000 of scaled content allows -1000..0, so a
     * translation of 50 gives -50 and -1200 gives 200; inside the range it gives 0.
     */
    private float getTranslationDelta(float currentTranslation, float viewSize, float contentSize) {
        float minTranslation, maxTranslation;
        if (contentSize <= viewSize) {
            minTranslation = 0;
            maxTranslation = viewSize - contentSize;
        } else {
            minTranslation = viewSize - contentSize;
            maxTranslation = 0;
        }

        if (currentTranslation < minTranslation)
            return -currentTranslation + minTranslation;
        else if (currentTranslation > maxTranslation)
            return -currentTranslation + maxTranslation;
        return 0;
    }

    private void constrainTranslation() {
        matrix.getValues(matrixValues);
        float transX =  matrixValues[Matrix.MTRANS_X];
        float transY =   matrixValues[Matrix.MTRANS_Y];
        float deltaX = getTranslationDelta(transX, viewWidth, contentWidth * saveScale);
        float deltaY = getTranslationDelta(transY,viewHeight, contentHeight* saveScale);
        if (deltaX != 0 || deltaY != 0) {
            matrix.postTranslate(deltaX, deltaY);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {


        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            Log.i(logTag, "onScaleBegin ");
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            try {

                float mScaleFactor = scaleGestureDetector.getScaleFactor();
                Log.i(logTag, "mScaleFactor = " +mScaleFactor);
                float origScale = saveScale;
                Log.i(logTag, "saveScale = " +saveScale);
                Log.i(logTag, "mScaleFactor = " +mScaleFactor);
                Log.i(logTag, "detector.getFocusX() = " +scaleGestureDetector.getFocusX());
                Log.i(logTag, "detector.getFocusY() = " +scaleGestureDetector.getFocusY());
                saveScale *= mScaleFactor;
                Log.i(logTag, "saveScale = " +saveScale);
                // Clamping recomputes the factor so the matrix lands exactly on the limit: at
                // scale 4 a factor of 1.5 would give 6, so saveScale becomes 5 and the factor
                // becomes 5/4 = 1.25.
                if (saveScale > maxScale) {
                    saveScale = maxScale;
                    mScaleFactor = maxScale / origScale;
                } else if (saveScale < minScale) {
                    saveScale = minScale;
                    mScaleFactor = minScale / origScale;
                }

                // While the scaled content is no larger than the view in width or in height, zoom
                // pivots on the view centre; otherwise it pivots on the fingers' focus point.
                if (contentWidth * saveScale <= viewWidth || contentHeight * saveScale <= viewHeight)
                    matrix.postScale(mScaleFactor, mScaleFactor, viewWidth/2, viewHeight/2);
                else
                    matrix.postScale(mScaleFactor, mScaleFactor, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());

                constrainTranslation();
                return true;

            }catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            Log.i(logTag, " onScaleEnd");

        }
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i(logTag, "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i(logTag, "onSingleTapUp");
            return true;
        }

        @Override
        public boolean onScroll( MotionEvent e1,  MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distance as previous minus current position, so negating it
            // makes the content follow the finger.
            scrollDistanceX = -distanceX ;
            scrollDistanceY = -distanceY;
            // getScrollStep zeroes any axis whose scaled content fits in the view, so that axis
            // cannot pan.
            float scrollStepX = getScrollStep(scrollDistanceX, viewWidth, contentWidth * saveScale);
            float scrollStepY = getScrollStep(scrollDistanceY, viewHeight, contentHeight * saveScale);
            // The move is applied in ten equal parts with a clamp after each, so the content stops
            // at the edge.
            for (int i = 0; i < 10; i++) {
                matrix.postTranslate(scrollStepX/10, scrollStepY/10);
                constrainTranslation();
            }
            return true;
        }


        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            Log.i(logTag, "onFling velocityX " + velocityX);
            // Only the speed is used; the direction comes from the last scroll distance.
            if (velocityX < 0)
                velocityX = -velocityX;
            if (velocityY < 0)
                velocityY = -velocityY;
            flingVelocityX = velocityX;
            flingVelocityY = velocityY;
            flingStepX = Math.round(velocityX / 100);
            flingStepY = Math.round(velocityY / 100);
            // Example: velocities of 2000 and 0 give 20 + 0 = 20 steps.
            flingSteps = flingStepX + flingStepY;
            translateStepX = scrollDistanceX / 50;
            translateStepY  = scrollDistanceY / 50;
            // Each threshold passed (500, 1500, 3000) adds flingSteps to i, so the 2000 example
            // passes two and gets 40 moves. Each move is one fiftieth of the last scroll distance,
            // 0.8 of it in all, clamped after every move.
            int i = 0;
            if (flingVelocityX > 500 || flingVelocityY > 500) {
                for (int j = 0;j < flingSteps ; j++)  {
                    i++;

                }
            }
            if (flingVelocityX > 1500 || flingVelocityY > 1500) {
                for (int j = 0;j < flingSteps ; j++)  {
                    i++;

                }
            }
          if (flingVelocityX > 3000 || flingVelocityY > 3000) {
                for (int j = 0;j < flingSteps ; j++)  {
                    i++;

                }
            }
            for (int j = 0; j < i; j++)  {
                matrix.postTranslate(translateStepX, translateStepY);
                constrainTranslation();

            }
            return true;
        }

        @Override
        public void onLongPress( MotionEvent e) {

        }
    }

    private float getScrollStep(float scrollDistance, float viewSize, float contentSize) {

        if (contentSize <= viewSize) {
            return 0;
        } else return scrollDistance;

    }

    public ZoomTextureView(Context context) {
        super(context);
        initGestures(context);
    }

    public ZoomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }


    public ZoomTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestures(context);
    }


    private void initGestures(Context context) {
        try {
            super.setClickable(true);
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            gestureDetector = new GestureDetector(context, new GestureListener());
            matrix = new Matrix();
            matrixValues = new float[9];
            setTransform(matrix);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizes are read straight from the measure specs, whatever their mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        /* Resets the transform when the view size changes
         */
        if (previousWidth == viewWidth && previousHeight == viewHeight || viewWidth == 0 || viewHeight == 0)
            return;
        // Storing the size makes later measures at the same size skip the reset, which keeps the
        // current zoom and pan.
        previousHeight = viewHeight;
        previousWidth = viewWidth;

        saveScale = minScale;
        // The drawable size equals the view size, so scale is 1 and both redundant spaces are 0: a
        // 1080x608 view gets an identity matrix and content of 1080x608.
        int drawableWidth = viewWidth;
        int drawableHeight = viewHeight;
        float scaleX = (float) viewWidth / drawableWidth;
        float scaleY = (float) viewHeight / drawableHeight;
        float scale = Math.min(scaleX, scaleY);
        matrix.setScale(scale, scale);
        float redundantYSpace = ((float) viewHeight - (scale * (float) drawableHeight));
        float redundantXSpace = ((float) viewWidth - (scale * (float) drawableWidth));
        redundantYSpace /= (float) 2;
        redundantXSpace /= (float) 2;
        matrix.postTranslate(redundantXSpace, redundantYSpace);

        contentWidth = viewWidth - (2 * redundantXSpace);
        contentHeight = viewHeight - (2 * redundantYSpace);
        setTransform(matrix);
        constrainTranslation();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(logTag, "onTouchEvent");
        // Both detectors see every event so pinch and pan work from one stream; the matrix is then
        // applied again and the event is always consumed.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        setTransform((matrix));
        invalidate();
        return true;
    }
}
