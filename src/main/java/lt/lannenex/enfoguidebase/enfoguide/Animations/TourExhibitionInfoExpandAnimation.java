/*
 * Animates a view's layout height from its current measured height to a given height, then posts
 * an optional runnable 50 ms after the finishing frame. Writing params.height pins the view to
 * exact pixel sizes both during and after the animation.
 */
package lt.lannenex.enfoguidebase.enfoguide.Animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TourExhibitionInfoExpandAnimation extends Animation {
    private int mHeightStart, mHeightEnd;
    private boolean mIsVisibleAfter = true;
    private View mAnimatedView;
    private Runnable _runnable;

    private ViewGroup.MarginLayoutParams mViewLayoutParams;

    public TourExhibitionInfoExpandAnimation(View view, int duration, int height, Runnable runnable) {
        setDuration(duration);
        mAnimatedView = view;
        mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Read at construction, so an unmeasured view starts from 0.
        mHeightStart = view.getHeight();
        mHeightEnd = height;

        view.setVisibility(View.VISIBLE);

        _runnable = runnable;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        boolean isAnimationFinished = false;

        if(interpolatedTime <= 1f) {
            // With a start of 300 and an end of 600, time 0.5 gives 450, and time 0.99 gives 597,
            // which snaps to 600. If the start and end are within 5 px of each other, the first
            // frame finishes at once.
            mViewLayoutParams.height = mHeightStart + (int) ((mHeightEnd - mHeightStart) * interpolatedTime);

            if(Math.abs(mViewLayoutParams.height - mHeightEnd) < 5) {
                mViewLayoutParams.height = mHeightEnd;
                isAnimationFinished = true;
            }

            mAnimatedView.requestLayout();

            if(isAnimationFinished) {
                mAnimatedView.clearAnimation();

                if(_runnable != null)
                    mAnimatedView.postDelayed(_runnable, 50);
            }
        }
    }
}
