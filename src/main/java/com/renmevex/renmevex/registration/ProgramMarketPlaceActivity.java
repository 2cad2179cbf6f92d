/*
 * Shows the program selection page in a WebViewFragment and returns the chosen program's partner
 * code to the caller. onCreate builds a GET URL from the osType, orgName and orgId extras and
 * hands it to the fragment. The up button first tries to step back in the page history. setAction
 * ends the activity with a result.
 */
package com.renmevex.renmevex.registration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;

public class ProgramMarketPlaceActivity extends SuperActionBarActivity {

    private WebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scroll_container_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Select Program");

        String osType = getIntent().getStringExtra("osType");
        String orgName = getIntent().getStringExtra("orgName");
        String orgId = getIntent().getStringExtra("orgId");
        // The organisation name is percent-encoded; the other extras are joined as they are, and a
        // missing extra appears as "null". Spaces are escaped, as %20, before the request URI is built.
        String masterUri = "gotoSelectProgramPage?osType="+osType+"&orgName="+Uri.encode(orgName)+ "&orgId="+orgId;
        if (masterUri.contains(" ")){
            masterUri = masterUri.replaceAll(" ", "%20");
        }
        // createGetRequest is used here only to join the user-management base URI and this path
        // into one URL string, which is then passed to the fragment with METHOD set to GET.
        String marketPlaceUrl = BaseService.createGetRequest(ProgramService.USER_MANAGEMENT_URI, masterUri).getURI().toString();
        webViewFragment = new WebViewFragment();
        Bundle argmt = new Bundle();
        argmt.putString("URL", marketPlaceUrl);
        argmt.putString("METHOD", "GET");
        webViewFragment.setArguments(argmt);
        getSupportFragmentManager().beginTransaction().replace(R.id.container,webViewFragment,"marketplace").commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:

            // When goBack returns false the activity finishes. When it returns true, only the page
            // changes.
            if (!webViewFragment.goBack()) {
                finish();
            }
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);

    }

    public void setAction(String action,String partnerCode) {
        if (action.equals("NEXT")){
            // A NEXT action with a null partner code sets no result, so the caller gets the
            // Activity default of RESULT_CANCELED with no data. Any action other than NEXT cancels
            // explicitly.
            if (partnerCode != null) {
                Intent intent = new Intent();
                intent.putExtra("partnerCode", partnerCode);
                setResult(Activity.RESULT_OK, intent);
            }
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
