package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Replacement for ActionBar-PullToRefresh's PullToRefreshLayout (the library is not served here);
 * only the members the app uses. It is the support library's SwipeRefreshLayout: pulling down
 * while the pullable views are at their top shows the refresh indicator and tells the listener;
 * setRefreshComplete hides the indicator.
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {

    private View[] mPullableViews = new View[0];

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called by ActionBarPullToRefresh's setup. With no pullable views the layout's content view
     * decides, as in SwipeRefreshLayout. The listener's type is written out in full because
     * SwipeRefreshLayout's own OnRefreshListener hides the imported name in this class.
     */
    public void setup(View[] pullableViews,
                      final uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener listener) {
        mPullableViews = pullableViews;
        if (mPullableViews.length > 0) {
            setOnChildScrollUpCallback(new OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                    for (View view : mPullableViews) {
                        if (view.canScrollVertically(-1)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listener != null) {
                    listener.onRefreshStarted(mPullableViews.length > 0 ? mPullableViews[0] : PullToRefreshLayout.this);
                }
            }
        });
    }

    /** Ends the refresh: the indicator goes away. */
    public void setRefreshComplete() {
        setRefreshing(false);
    }
}
