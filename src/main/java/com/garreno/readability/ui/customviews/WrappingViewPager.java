/*
 * A ViewPager whose height follows the measured height of the current page's view, and which
 * ignores touch unless swiping is enabled. onMeasure measures that page with unbounded height and
 * raises the result to the minimum height. On the first layout, or when the incoming spec already
 * equals the target, it applies that height at once. Otherwise it starts a 100 ms animation that
 * steps the layout params height and requests a layout on each frame. While the animation runs,
 * mAnimStarted makes onMeasure skip the page measurement, so the animated layout params height
 * drives the size.
 */
package com.garreno.readability.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class WrappingViewPager extends ViewPager {
    /**
     * True from the moment a height animation is started until it ends; while true, onMeasure
     * keeps the current height spec.
     */
    private Boolean mAnimStarted = false;

    /**
     * False by default, so the pager does not react to touch and pages change only through code
     * until setSwipeEnabled(true) is called.
     */
    private boolean swipeEnabled = false;

    public WrappingViewPager(Context context) {
        super(context);
    }

    public WrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Gives the pager and its pages an initial measure before the current page's view is
        // measured on its own.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!mAnimStarted && null != getAdapter()) {
            // The adapter is cast to FragmentStatePagerAdapter. getView() is null until the
            // fragment's view exists, and in that case height stays 0 and no minimum is applied.
            View view = ((FragmentStatePagerAdapter) getAdapter()).getItem(getCurrentItem()).getView();
            int height = 0;
            if (view != null) {
                // UNSPECIFIED lets the page report its full content height instead of being capped
                // at the pager's current height.
                view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = view.getMeasuredHeight();
                if (height < getMinimumHeight()) {
                    height = getMinimumHeight();
                }
            }

            int newHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            // A layout params height of 0 marks the first layout, and a matching spec means the
            // pager is already at the target height; neither case is animated.
            if (getLayoutParams().height != 0 && heightMeasureSpec != newHeight) {
                // Not the first layout and turning into a different size
                final int startHeight = getLayoutParams().height;
                // Example: start 400, target 600 gives a change of 200, so at interpolatedTime 0.5
                // the height is 400 + 100 = 500.
                final int heightChange = height - startHeight;
                final int mHeight = height;

                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Change the height over time and force a new measure + layout pass
                        if (interpolatedTime >= 1.0f) {
                            // The last frame sets the exact target, so the int truncation in the
                            // stepped branch cannot leave the height short.
                            getLayoutParams().height = mHeight;
                        } else {
                            int stepHeight = (int) (heightChange * interpolatedTime);
                            getLayoutParams().height = startHeight + stepHeight;
                        }

                        // Each frame's requestLayout re-enters onMeasure, which sees mAnimStarted
                        // and measures with the height set here.
                        requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mAnimStarted = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mAnimStarted = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                a.setDuration(100);
                startAnimation(a);
                // This is set right after startAnimation rather than waiting for onAnimationStart,
                // so a measure pass that runs before the listener fires cannot start a second
                // animation.
                mAnimStarted = true;
            } else {
                // No animation is needed here, so the exact target height is used immediately.
                heightMeasureSpec = newHeight;
            }
        }

        // This second pass applies the chosen spec. While an animation is running, the spec passed
        // in is used unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When swiping is disabled, the short circuit means ViewPager never receives the event and
        // returns false.
        return swipeEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
