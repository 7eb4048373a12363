/*
 * Slides a view's bottom margin from its current value to minus its height, then sets the view
 * GONE once it gets there. Both ends are read in the constructor, so the view should already be
 * laid out; before that getHeight is 0 and the target margin is 0. An optional runnable is posted
 * to run duration milliseconds after construction, on its own timer and not tied to the last
 * frame.
 */
package lt.lannenex.enfoguidebase.enfoguide.Animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CollapseAnimation extends Animation {
    private int mMarginStart, mMarginEnd;
    private boolean mIsVisibleAfter = false;
    private View mAnimatedView;
    private ViewGroup.MarginLayoutParams mViewLayoutParams;

    public CollapseAnimation(View view, int duration, Runnable runnable) {
        setDuration(duration);
        mAnimatedView = view;
        mViewLayoutParams= (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mMarginStart = mViewLayoutParams.bottomMargin;
        // With a height of 150 and a start of 0, time 0.5 gives -75.
        mMarginEnd = -view.getHeight();

        view.setVisibility(View.VISIBLE);
        if(runnable != null)
            mAnimatedView.postDelayed(runnable, duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        boolean isAnimationFinished = false;

        if(interpolatedTime <= 1f) {
            mViewLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);

            if(Math.abs(mViewLayoutParams.bottomMargin - mMarginEnd) < 5) {
                mViewLayoutParams.bottomMargin = mMarginEnd;
                isAnimationFinished = true;
            }

            mAnimatedView.requestLayout();

            // This is reached on the snapping frame, and because mIsVisibleAfter is false the view
            // goes GONE.
            if(mViewLayoutParams.bottomMargin == mMarginEnd) {
                if(!mIsVisibleAfter) {
                    mAnimatedView.setVisibility(View.GONE);
                }
                else {
                    mAnimatedView.setVisibility(View.VISIBLE);
                }
            }

            if(isAnimationFinished) {
                mAnimatedView.clearAnimation();
            }
        }
    }
}
