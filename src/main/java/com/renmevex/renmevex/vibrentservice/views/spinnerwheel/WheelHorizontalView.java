package com.renmevex.renmevex.vibrentservice.views.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;

import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.adapters.WheelViewAdapter;

/**
 * Horizontal wheel: VISIBLE_ITEMS items side by side, the current one in the middle, earlier items
 * to the left. Each item takes an equal share of the width; the height is the items' height unless
 * the layout fixes it.
 */
public class WheelHorizontalView extends AbstractWheel {

    private static final int VISIBLE_ITEMS = 5;
    /** Width of one item when the layout gives no width, in dp. */
    private static final int DEFAULT_ITEM_WIDTH_DP = 64;

    /** Slots drawn on each side of the middle; one more than fit, for items moving in. */
    private static final int SIDE_SLOTS = VISIBLE_ITEMS / 2 + 1;

    /** Parent for inflating the item views, which are drawn onto the wheel and never attached. */
    private final FrameLayout mItemsParent;
    /** Item views by slot, reused from one drawing to the next. */
    private final View[] mItemViews = new View[2 * SIDE_SLOTS + 1];

    public WheelHorizontalView(Context context) {
        this(context, null);
    }

    public WheelHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemsParent = new FrameLayout(context);
    }

    @Override
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        for (int i = 0; i < mItemViews.length; i++) {
            mItemViews[i] = null;
        }
        super.setViewAdapter(viewAdapter);
    }

    @Override
    protected int getItemDimension() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / VISIBLE_ITEMS;
    }

    @Override
    protected float getMiddlePosition() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    @Override
    protected float getMotionEventPosition(MotionEvent event) {
        return event.getX();
    }

    @Override
    protected float getAxisVelocity(VelocityTracker tracker) {
        return tracker.getXVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            float density = getResources().getDisplayMetrics().density;
            width = Math.round(VISIBLE_ITEMS * DEFAULT_ITEM_WIDTH_DP * density) + getPaddingLeft() + getPaddingRight();
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = getPaddingTop() + getPaddingBottom();
        View item = itemView(SIDE_SLOTS, mCurrentItemIdx);
        if (item != null) {
            int itemWidth = (width - getPaddingLeft() - getPaddingRight()) / VISIBLE_ITEMS;
            item.measure(MeasureSpec.makeMeasureSpec(Math.max(itemWidth, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        height = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * The view for a slot: the item at index, or an empty item past either end.
     */
    private View itemView(int slot, int index) {
        if (mViewAdapter == null) {
            return null;
        }
        View view;
        if (index >= 0 && index < mViewAdapter.getItemsCount()) {
            view = mViewAdapter.getItem(index, mItemViews[slot], mItemsParent, index == mCurrentItemIdx);
        } else {
            view = mViewAdapter.getEmptyItem(mItemViews[slot], mItemsParent);
        }
        mItemViews[slot] = view;
        return view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemWidth = getItemDimension();
        int itemHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mViewAdapter == null || itemWidth <= 0 || itemHeight <= 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float left = getMiddlePosition() - itemWidth / 2f + mScrollingOffset;
        for (int slot = 0; slot < mItemViews.length; slot++) {
            int offsetFromMiddle = slot - SIDE_SLOTS;
            View view = itemView(slot, mCurrentItemIdx + offsetFromMiddle);
            if (view == null) {
                continue;
            }
            view.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, itemWidth, itemHeight);
            canvas.save();
            canvas.translate(left + offsetFromMiddle * itemWidth, getPaddingTop());
            view.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }
}
