package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Replacement for ActionBar-PullToRefresh's set-up builder (the library is not served here); only
 * the members the app uses: from(activity), the pullable views and the listener, then setup(layout).
 */
public final class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private View[] mPullableViews = new View[0];
        private OnRefreshListener mListener = null;

        private SetupWizard() {
        }

        /**
         * The views whose pull starts a refresh; a pull is taken while all of them are scrolled to
         * their top.
         */
        public SetupWizard theseChildrenArePullable(View... views) {
            mPullableViews = views != null ? views : new View[0];
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout pullToRefreshLayout) {
            pullToRefreshLayout.setup(mPullableViews, mListener);
        }
    }
}
