/*
 * Moves a view's top margin from its current value to 0, sets the view GONE on arrival, and then
 * runs an optional runnable. Unlike the classes that post their runnable on a timer, this one
 * holds it until the finishing frame, so its timing follows the animation's actual progress.
 */
package lt.lannenex.enfoguidebase.enfoguide.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class CollapseUpAnimation extends Animation {
    private int mMarginStart, mMarginEnd;
    private boolean mIsVisibleAfter = false;
    private View mAnimatedView;
    private Runnable _runnable;

    private LinearLayout.LayoutParams mViewLayoutParams;

    public CollapseUpAnimation(View view, int duration, Runnable runnable) {
        setDuration(duration);
        mAnimatedView = view;
        // Needs LinearLayout.LayoutParams, and any other params type makes this cast throw.
        mViewLayoutParams= (LinearLayout.LayoutParams) view.getLayoutParams();
        mMarginStart = mViewLayoutParams.topMargin;
        mMarginEnd = 0;

        // The view is made visible up front so the early frames draw even if it was hidden, and
        // the end branch then hides it.
        view.setVisibility(View.VISIBLE);

        _runnable = runnable;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        boolean isAnimationFinished = false;

        if(interpolatedTime <= 1f) {
            // With a start of 120, time 0.5 gives 60, and time 0.97 gives 4, which snaps to 0
            // below.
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
                // This runs inline inside applyTransformation after clearAnimation, on the first
                // frame within 5 px of 0 or at the latest on the frame at time 1.
                if(_runnable != null)
                    _runnable.run();
            }
        }
    }
}
