/*
 * Shows one message page in a web view: the URL comes from the launching intent's
 * "Message_Content_Url" extra and is handed to a WebViewFragment in the container, and the Up
 * button closes the screen.
 */
package com.renmevex.renmevex.messaging;

import android.os.Bundle;
import android.view.MenuItem;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;

public class MessageContentActivity extends SuperActionBarActivity {

    /**
     * Set only on a fresh start; after a restore it stays null because the intent is not read
     * again.
     */
    private String mContentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Only on a fresh start; after a restore the fragment manager brings back the earlier
        // fragment, so nothing is replaced here.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                mContentUrl = getIntent().getStringExtra("Message_Content_Url");

                // A null or empty URL leaves the container empty instead of loading a blank page.
                if (mContentUrl != null && !mContentUrl.isEmpty()) {
                    WebViewFragment webViewFragment = new WebViewFragment();
                    Bundle args = new Bundle();
                    args.putString("URL", mContentUrl);
                    webViewFragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, webViewFragment).commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Up closes this activity and returns to whatever screen launched it, rather than
            // opening a parent screen.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
