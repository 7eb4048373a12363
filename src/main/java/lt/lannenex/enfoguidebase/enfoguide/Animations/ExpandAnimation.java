/*
 * Animates a view's bottom margin from its current value to 0 and leaves the view VISIBLE when it
 * arrives. The constructor casts to LinearLayout.LayoutParams, so the view's params must be of
 * that type. An optional runnable is posted to run duration milliseconds after construction, on a
 * timer that does not depend on the frames.
 */
package lt.lannenex.enfoguidebase.enfoguide.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandAnimation extends Animation {
    private int mMarginStart, mMarginEnd;
    private boolean mIsVisibleAfter = true;
    private View mAnimatedView;
    private LinearLayout.LayoutParams mViewLayoutParams;

    public ExpandAnimation(View view, int duration, Runnable runnable) {
        setDuration(duration);
        mAnimatedView = view;
        mViewLayoutParams= (LinearLayout.LayoutParams) view.getLayoutParams();
        mMarginStart = mViewLayoutParams.bottomMargin;
        mMarginEnd = 0;

        view.setVisibility(View.VISIBLE);

        // Scheduled from construction time, not from when the animation starts.
        if(runnable != null)
            mAnimatedView.postDelayed(runnable, duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        boolean isAnimationFinished = false;

        if(interpolatedTime <= 1f) {
            // With a start of -300, time 0.5 gives -150, and time 0.99 gives -3, which snaps to 0.
            mViewLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);

            if(Math.abs(mViewLayoutParams.bottomMargin - mMarginEnd) < 5) {
                mViewLayoutParams.bottomMargin = mMarginEnd;
                isAnimationFinished = true;
            }

            mAnimatedView.requestLayout();

            // mIsVisibleAfter is true, so reaching 0 keeps the view VISIBLE.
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

    @Override
    public void cancel() {
        super.cancel();
    }
}
