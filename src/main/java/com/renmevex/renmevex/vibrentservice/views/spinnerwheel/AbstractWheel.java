package com.renmevex.renmevex.vibrentservice.views.spinnerwheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.adapters.AbstractWheelTextAdapter;
import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of items from a WheelViewAdapter, with the current item in the middle. Dragging or
 * flinging along the wheel's axis moves the items and makes the item that reaches the middle the
 * current one; the wheel then settles on it. Tapping an item scrolls it to the middle. Subclasses
 * give the axis: item size, touch position and velocity, measuring and drawing.
 * <p/>
 * The wheel and the field it edits share a current value. Changes of the current item are
 * reported to the changing listeners when the user moves the wheel, or when code moves it to an
 * item that does not show the current value; a move that only catches up with the value the field
 * holds (within half a step) is not reported, so it does not rewrite that value.
 */
public abstract class AbstractWheel extends View {

    /** Duration of the settling and tap scrolls, in milliseconds. */
    private static final int SCROLL_DURATION = 300;

    /**
     * Set when the user starts moving a wheel; callers clear it before they set a wheel up from
     * code.
     */
    private static boolean sValueChanged = false;
    /** The value the edited field holds. NaN until a caller sets it. */
    private static float sCurrentValue = Float.NaN;

    public static void setValueChanged(boolean valueChanged) {
        sValueChanged = valueChanged;
    }

    public static void setCurrentValue(float currentValue) {
        sCurrentValue = currentValue;
    }

    protected WheelViewAdapter mViewAdapter = null;
    protected int mCurrentItemIdx = 0;
    /**
     * How far the items are drawn moved from their resting place along the axis, in pixels.
     * Positive moves them towards the end of the axis, bringing earlier items to the middle.
     */
    protected int mScrollingOffset = 0;

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker = null;
    private float mDownPosition;
    private float mLastTouchPosition;
    private boolean mDragging = false;
    /** A drag, fling or settling scroll is under way. */
    private boolean mScrolling = false;
    private int mLastScrollerPosition;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onItemsChanged();
        }

        @Override
        public void onInvalidated() {
            onItemsChanged();
        }
    };

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** Size of one item along the axis, in pixels; 0 before the wheel is laid out. */
    protected abstract int getItemDimension();

    /** Where the middle of the wheel is along the axis, in the view's coordinates. */
    protected abstract float getMiddlePosition();

    /** The touch position along the axis. */
    protected abstract float getMotionEventPosition(MotionEvent event);

    /** The velocity along the axis, from a tracker whose velocity has been computed. */
    protected abstract float getAxisVelocity(VelocityTracker tracker);

    /**
     * Sets the items. The current item is kept (limited to the new item count), so a wheel can be
     * given a new adapter while it is being moved.
     */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        onItemsChanged();
    }

    protected int getItemsCount() {
        return mViewAdapter != null ? mViewAdapter.getItemsCount() : 0;
    }

    /** Keeps the current item within the items and redraws. */
    protected void onItemsChanged() {
        int count = getItemsCount();
        if (mCurrentItemIdx >= count) {
            mCurrentItemIdx = Math.max(0, count - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItemIdx;
    }

    /**
     * Makes the item at index (limited to the items) the current one, stopping any movement. The
     * current item itself is left alone, so a field that follows a moving wheel does not stop it.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        if (index == mCurrentItemIdx) {
            return;
        }
        mScroller.forceFinished(true);
        mScrollingOffset = 0;
        changeCurrentItem(index);
        if (mScrolling) {
            finishScrolling();
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    private void changeCurrentItem(int index) {
        if (index == mCurrentItemIdx) {
            return;
        }
        int oldIndex = mCurrentItemIdx;
        mCurrentItemIdx = index;
        if (sValueChanged || !showsCurrentValue(index)) {
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
                listener.onChanged(this, oldIndex, index);
            }
        }
    }

    /**
     * Whether the item at index is the nearest item to the current value: its number is within
     * half the step between neighbouring items of it. Items that are not numbers show no value.
     */
    private boolean showsCurrentValue(int index) {
        float value = itemValue(index);
        if (Float.isNaN(value) || Float.isNaN(sCurrentValue)) {
            return false;
        }
        float neighbour = itemValue(index + 1 < getItemsCount() ? index + 1 : index - 1);
        float halfStep = Float.isNaN(neighbour) ? 0f : Math.abs(neighbour - value) / 2f;
        return Math.abs(sCurrentValue - value) <= halfStep + 0.0001f;
    }

    private float itemValue(int index) {
        if (!(mViewAdapter instanceof AbstractWheelTextAdapter) || index < 0 || index >= getItemsCount()) {
            return Float.NaN;
        }
        CharSequence text = ((AbstractWheelTextAdapter) mViewAdapter).getItemText(index);
        try {
            return text != null ? Float.parseFloat(text.toString()) : Float.NaN;
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Moves the items by delta pixels; an item that passes the middle becomes the current one.
     * Past either end the items move at most half an item.
     *
     * @return true when an end stopped the movement
     */
    private boolean doScroll(int delta) {
        int dimension = getItemDimension();
        int count = getItemsCount();
        if (dimension <= 0 || count == 0) {
            return true;
        }
        mScrollingOffset += delta;
        // the number of whole items moved, rounded to the nearest
        int steps = (mScrollingOffset + (mScrollingOffset > 0 ? dimension / 2 : -dimension / 2)) / dimension;
        int target = Math.max(0, Math.min(mCurrentItemIdx - steps, count - 1));
        mScrollingOffset -= (mCurrentItemIdx - target) * dimension;
        boolean stopped = false;
        if (target == 0 && mScrollingOffset > dimension / 2) {
            mScrollingOffset = dimension / 2;
            stopped = true;
        } else if (target == count - 1 && mScrollingOffset < -dimension / 2) {
            mScrollingOffset = -dimension / 2;
            stopped = true;
        }
        changeCurrentItem(target);
        invalidate();
        return stopped;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        float position = getMotionEventPosition(event);
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownPosition = position;
                mLastTouchPosition = position;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(position - mDownPosition) > mTouchSlop) {
                    mDragging = true;
                    mLastTouchPosition = position;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    startScrolling();
                }
                if (mDragging) {
                    int delta = (int) (position - mLastTouchPosition);
                    doScroll(delta);
                    mLastTouchPosition += delta;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // still scrolling even if code set the current item during the drag
                    startScrolling();
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = getAxisVelocity(mVelocityTracker);
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mLastScrollerPosition = 0;
                        mScroller.fling(0, 0, (int) velocity, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                        postInvalidateOnAnimation();
                    } else {
                        justify();
                    }
                } else if (mScrolling) {
                    // a touch that stopped a motion only lets the wheel settle
                    justify();
                } else {
                    onTap(position);
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    justify();
                }
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void endTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /** Reports the tapped item to the clicking listeners and scrolls it to the middle. */
    private void onTap(float position) {
        int dimension = getItemDimension();
        if (dimension <= 0) {
            return;
        }
        int steps = Math.round((position - getMiddlePosition() - mScrollingOffset) / dimension);
        int index = mCurrentItemIdx + steps;
        if (index < 0 || index >= getItemsCount()) {
            return;
        }
        for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(mClickingListeners)) {
            listener.onItemClicked(this, index);
        }
        if (index != mCurrentItemIdx) {
            startScrolling();
            mLastScrollerPosition = 0;
            mScroller.startScroll(0, 0, -steps * dimension - mScrollingOffset, 0, SCROLL_DURATION);
            postInvalidateOnAnimation();
        }
    }

    /** Scrolls the current item back to the middle. */
    private void justify() {
        mLastScrollerPosition = 0;
        mScroller.startScroll(0, 0, -mScrollingOffset, 0, SCROLL_DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (!mScrolling || mDragging) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            int position = mScroller.getCurrX();
            boolean stopped = doScroll(position - mLastScrollerPosition);
            mLastScrollerPosition = position;
            if (stopped) {
                mScroller.forceFinished(true);
            }
            postInvalidateOnAnimation();
        } else if (mScrollingOffset != 0) {
            justify();
        } else {
            finishScrolling();
        }
    }

    private void startScrolling() {
        sValueChanged = true;
        if (!mScrolling) {
            mScrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        mScrolling = false;
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
            listener.onScrollingFinished(this);
        }
        invalidate();
    }
}
