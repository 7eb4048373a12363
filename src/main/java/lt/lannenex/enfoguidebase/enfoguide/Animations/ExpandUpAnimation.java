/*
 * Moves a view's top margin from its current value to minus its height, clears the animation on
 * the finishing frame and then runs an optional runnable inline. The view stays VISIBLE at the
 * end. The target comes from getHeight in the constructor, so on an unmeasured view it is 0 and
 * the margin moves to 0.
 */
package lt.lannenex.enfoguidebase.enfoguide.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandUpAnimation extends Animation {
    private int mMarginStart, mMarginEnd;
    private boolean mIsVisibleAfter = true;
    private LinearLayout.LayoutParams mViewLayoutParams;
    private View mAnimatedView;
    private Runnable _runnable;

    public ExpandUpAnimation(View view, int duration, Runnable runnable) {
        setDuration(duration);
        mAnimatedView = view;
        mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        mMarginStart = mViewLayoutParams.topMargin;
        mMarginEnd = -view.getHeight();

        view.setVisibility(View.VISIBLE);

        _runnable = runnable;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        boolean isAnimationFinished = false;

        if(interpolatedTime <= 1f) {
            // With a start of 0 and a height of 200, time 0.5 gives -100, and time 0.98 gives
            // -196, which snaps to -200.
            mViewLayoutParams.topMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);

            if(Math.abs(mViewLayoutParams.topMargin - mMarginEnd) < 5) {
                mViewLayoutParams.topMargin = mMarginEnd;
                isAnimationFinished = true;
            }

            mAnimatedView.requestLayout();

            if(mViewLayoutParams.topMargin == mMarginEnd) {
                if(!mIsVisibleAfter) {
                    mAnimatedView.setVisibility(View.GONE);
                }
                else {
                    mAnimatedView.setVisibility(View.VISIBLE);
                }
            }

            if(isAnimationFinished) {
                mAnimatedView.clearAnimation();

                // It runs synchronously within this frame, so it sees the final margin already
                // set.
                if(_runnable != null)
                    _runnable.run();
            }
        }
    }
}
