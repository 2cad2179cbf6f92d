/*
 * Turns a sideways drag on one view into swipe-to-dismiss: the view moves and fades as it is
 * dragged, slides out past half its width or on a fast same-direction fling, then collapses to
 * zero height before the callback runs, and is afterwards restored to its original layout height,
 * alpha and position.
 */
package com.example.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Replacement for the SwipeDismissTouchListener sample class (not served here); only the members
 * the app uses. Set as a view's OnTouchListener: dragging the view sideways moves and fades it.
 * Let go past half its width, or flung sideways, it slides out, its height collapses and the
 * callback gets the view and the token; otherwise it slides back. Taps and long presses still
 * reach the view.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface OnDismissCallback {
        /** The view has been swiped away; the callback removes it or hides it. */
        void onDismiss(View view, Object token);
    }

    private final View mView;
    private final Object mToken;
    private final OnDismissCallback mCallback;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping = false;
    private VelocityTracker mVelocityTracker = null;

    public SwipeDismissTouchListener(View view, Object token, OnDismissCallback callback) {
        mView = view;
        mToken = token;
        mCallback = callback;
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        mSlop = configuration.getScaledTouchSlop();
        // a deliberate fling, well above the smallest one the system counts
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mAnimationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Screen coordinates, because the view moves under the finger
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mViewWidth = Math.max(1, mView.getWidth());
                mDownX = x;
                mDownY = y;
                mSwiping = false;
                mVelocityTracker = VelocityTracker.obtain();
                track(event);
                mView.onTouchEvent(event);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null) {
                    break;
                }
                track(event);
                float deltaX = x - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(y - mDownY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    if (mView.getParent() != null) {
                        mView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // the view's own press or long press ends here
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    mView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    track(event);
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float velocityY = mVelocityTracker.getYVelocity();
                    float dx = x - mDownX;
                    boolean flung = Math.abs(velocityX) >= mMinFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                            && (velocityX > 0) == (dx > 0);
                    if (Math.abs(dx) > mViewWidth / 2 || flung) {
                        slideOut(dx > 0);
                    } else {
                        slideBack();
                    }
                    reset();
                    return true;
                }
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    slideBack();
                }
                reset();
                break;

            default:
                break;
        }
        return mView.onTouchEvent(event);
    }

    private void track(MotionEvent event) {
        MotionEvent onScreen = MotionEvent.obtain(event);
        onScreen.setLocation(event.getRawX(), event.getRawY());
        mVelocityTracker.addMovement(onScreen);
        onScreen.recycle();
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mSwiping = false;
    }

    private void slideBack() {
        mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
    }

    private void slideOut(boolean toRight) {
        mView.animate().translationX(toRight ? mViewWidth : -mViewWidth).alpha(0).setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mView.animate().setListener(null);
                        collapse();
                    }
                });
    }

    /**
     * Shrinks the view's height to nothing, then tells the callback. The view is put back as it
     * was afterwards, so a view the callback keeps can be shown again.
     */
    private void collapse() {
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        final int originalHeight = mView.getHeight();
        final int originalParamsHeight = params != null ? params.height : 0;
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (params != null) {
                    params.height = (Integer) animation.getAnimatedValue();
                    mView.setLayoutParams(params);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCallback != null) {
                    mCallback.onDismiss(mView, mToken);
                }
                mView.setAlpha(1f);
                mView.setTranslationX(0);
                if (params != null) {
                    params.height = originalParamsHeight;
                    mView.setLayoutParams(params);
                }
            }
        });
        animator.start();
    }
}
