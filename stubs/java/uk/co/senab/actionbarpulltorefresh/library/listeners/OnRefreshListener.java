package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Replacement for ActionBar-PullToRefresh's OnRefreshListener (the library is not served here);
 * only the members the app uses. Told when the user has pulled to refresh.
 */
public interface OnRefreshListener {

    /**
     * @param view the pulled view
     */
    void onRefreshStarted(View view);
}
