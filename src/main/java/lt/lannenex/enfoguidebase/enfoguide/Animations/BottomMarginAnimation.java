/*
 * Animates a view's bottom margin in a straight line from a given start value to a given end value
 * over the set duration. Each frame of applyTransformation rewrites bottomMargin on the view's own
 * margin params, asks for a new layout, and clears the animation from the view once the target is
 * reached.
 */
package lt.lannenex.enfoguidebase.enfoguide.Animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class BottomMarginAnimation extends Animation {
    private View _animatedView;
    private int _marginStart, _marginEnd;
    private ViewGroup.MarginLayoutParams _marginLayoutParams;

    public BottomMarginAnimation(View view, int duration, int marginStart, int marginEnd) {
        setDuration(duration);
        this._animatedView = view;
        this._marginStart = marginStart;
        this._marginEnd = marginEnd;
        // The view's layout params must be MarginLayoutParams or this cast throws, and later
        // frames edit this same object in place.
        _marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        boolean isAnimationFinished = false;

        // The frame at interpolatedTime 1 lands on the target at the latest; an earlier frame
        // within 5 px snaps to it below.
        if(interpolatedTime <= 1f) {
            // The cast truncates toward zero, so start 0, end -200 and time 0.333 give -66.
            _marginLayoutParams.bottomMargin = _marginStart + (int)((_marginEnd - _marginStart) * interpolatedTime);

            if(Math.abs(_marginLayoutParams.bottomMargin - _marginEnd) < 5) {
                _marginLayoutParams.bottomMargin = _marginEnd;
                isAnimationFinished = true;
            }

            _animatedView.requestLayout();
        }

        if(isAnimationFinished)
            _animatedView.clearAnimation();
    }
}
