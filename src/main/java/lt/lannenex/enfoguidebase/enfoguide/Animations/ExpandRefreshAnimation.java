/*
 * Slides a view group in from a top margin of -100 to 0. The constructor already sets that margin
 * and requests a layout, so the view jumps to its start position as soon as the animation is
 * built, before any frame runs. Frames then move it toward 0 and clear the animation on arrival.
 */
package lt.lannenex.enfoguidebase.enfoguide.Animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandRefreshAnimation extends Animation {
    private int mMarginStart, mMarginEnd;
    private ViewGroup.MarginLayoutParams mViewLayoutParams;
    private ViewGroup mAnimatedView;

    public ExpandRefreshAnimation(ViewGroup view, int duration) {
        setDuration(duration);
        mAnimatedView = view;
        mAnimatedView.setVisibility(View.VISIBLE);
        // The params must be MarginLayoutParams, and they are edited in place.
        mViewLayoutParams= (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mMarginStart = -100;
        mViewLayoutParams.topMargin = mMarginStart;
        mMarginEnd = 0;
        mAnimatedView.requestLayout();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        boolean isAnimationFinished = false;

        if(interpolatedTime <= 1f) {
            // Time 0.5 gives -50, and time 0.96 gives -4, which snaps to 0 below.
            mViewLayoutParams.topMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);

            if(Math.abs(mViewLayoutParams.topMargin - mMarginEnd) < 5) {
                mViewLayoutParams.topMargin = mMarginEnd;
                isAnimationFinished = true;
            }

            mAnimatedView.requestLayout();
        }

        if(isAnimationFinished) {
            mAnimatedView.clearAnimation();
        }
    }
}
