/*
 * Opens a web view fragment on a portal page for the signed-in user. It chooses one of two portal
 * paths by the intent's "action" extra and passes the user ID and stored tokens in the query
 * string. The action bar shows a fixed title and an up button that closes the screen.
 */
package com.renmevex.renmevex.devices;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

public class DeviceActivity extends SuperActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Apps and Devices");
        setContentView(R.layout.container_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding another would duplicate it.
        if (savedInstanceState == null) {
            WebViewFragment deviceFragment = new WebViewFragment();
            // Stays 0 if the profile cannot be read or its user ID is not an integer; the error is
            // logged and the URL is still built.
            int userId = 0;
            try {
                Profile profile = Profile.fromPreferences(this);
                userId = Integer.parseInt(profile.getUserId());
            } catch (Exception exp) {
                LogManager.getLogManager(this).log(LogType.ERROR, exp);
            }
            String authToken = AppPrefs.getInstance(this).getString("auth_token"),
                    applicationToken = AppPrefs.getInstance(this).getString("app_token");
            Bundle bundle = new Bundle();

            String uriStr;

            // Exactly "sync" selects the activities path; any other value selects the second path
            // and first clears the web view cache when the fragment already has a web view.
            if (getIntent().getStringExtra("action").equals("sync"))
            {
                // withAppendedPath treats the string as already encoded, so ? and & pass through
                // as written; with user ID 42 the path reads
                // getActivities?userId=42&loggedInUserId=42&authToken=...&appToken=...
                uriStr =  Uri.withAppendedPath(BaseService.BASE_PORTAL_URI, String.format("getActivities?userId=%d&loggedInUserId=%d" +
                        "&authToken=%s&appToken=%s", userId, userId, authToken, applicationToken)).toString();
            }
            else
            {
                if (deviceFragment.getWebView() != null) {
                    deviceFragment.getWebView().clearCache(true);

                }

                uriStr =  Uri.withAppendedPath(BaseService.BASE_PORTAL_URI, String.format("authenticateFitBit?userId=%d&loggedInUserId=%d" +
                        "&authToken=%s&appToken=%s", userId, userId, authToken, applicationToken)).toString();
            }

            // The fragment reads the page address and HTTP method from these argument keys.
            bundle.putString("URL",uriStr);

            bundle.putString("METHOD", "GET");

            deviceFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.container, deviceFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title settings are applied again on each resume.
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Apps and Devices");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        return super.onCreateOptionsMenu(paramMenu);
    }
}
