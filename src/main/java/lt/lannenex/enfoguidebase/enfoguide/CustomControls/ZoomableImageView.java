/*
 * Keeps its own Matrix as the image matrix: setImageBitmap resets it to a centred fit, pinches
 * scale it through the ScaleGestureDetector, and one-finger moves translate it. mScale tracks the
 * zoom relative to the fit so pinches stay within 1 to 5 times.
 */
package lt.lannenex.enfoguidebase.enfoguide.CustomControls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view; a pinch zooms it (1x to 5x) and a drag
 * pans it.
 */
public class ZoomableImageView extends ImageView {
    private Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    /**
     * Zoom relative to the fitted image, kept within 1 to 5.
     */
    private float mScale = 1f;
    /**
     * Last pointer position, the origin of the next drag step.
     */
    private float mLastX, mLastY;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped total zoom, e.g. mScale 4 and a pinch factor 1.5 give 6, cut to 5, so
                // only 5 / 4 = 1.25 is applied.
                float scale = Math.max(1f, Math.min(mScale * detector.getScaleFactor(), 5f));
                float factor = scale / mScale;
                mScale = scale;
                // Scaling about the focus point keeps the spot between the fingers in place.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mScale = 1f;
        mMatrix.reset();
        // Before layout the view is 0 by 0, so no fit is set and the image shows at its own size
        // from the top-left.
        if (bm != null && getWidth() > 0 && getHeight() > 0) {
            mMatrix.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Panning waits while a pinch runs or two fingers are down, so a pinch does not
                // also drag.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                break;
        }
        // When the first finger lifts, the drag goes on with the other one.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Recorded after every event, the first touch included, so each move is measured from the
        // previous event.
        mLastX = event.getX(index);
        mLastY = event.getY(index);
        return true;
    }
}
