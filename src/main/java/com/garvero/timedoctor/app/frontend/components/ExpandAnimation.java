package com.garvero.timedoctor.app.frontend.components;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Simple animator used for expanding/collapsing views.
 */
public class ExpandAnimation extends Animation {

    private final int mStartHeight;
    private final int mDeltaHeight;
    private final ViewGroup mAnimatedView;

    /**
     * Constructor.
     *
     * @param view        Animated view
     * @param fromHeight  Initial height
     * @param toHeight    Final height
     */
    public ExpandAnimation(ViewGroup view, int fromHeight, int toHeight) {
        super();
        mStartHeight = fromHeight;
        // Only the difference is stored. For example, 100 to 300 gives a delta of 200, so at time
        // 0.5 the height is 100 + 200 × 0.5 = 200.
        mDeltaHeight = toHeight - fromHeight;
        mAnimatedView = view;
    }

    /**
     * Modifies the layout parameters of a view as determined by the interpolated time value (0.0 to 1.0).
     *
     * @param interpolatedTime The value of the normalized time (0.0 to 1.0) after it has been processed by the interpolator.
     * @param t                The Transformation object to fill in with the current transforms.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams layoutParams = mAnimatedView.getLayoutParams();
        // The cast truncates, so fractional heights round toward zero.
        layoutParams.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
        mAnimatedView.setLayoutParams(layoutParams);
    }

    /**
     * Changes to the bounds of this view will cause a size change, not just a drawing change.
     *
     * @return true.
     */
    @Override
    public boolean willChangeBounds() {
        // Tells the framework that this animation changes layout, not only drawing.
        return true;
    }
}
