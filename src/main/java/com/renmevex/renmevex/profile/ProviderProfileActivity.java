/*
 * Shows one provider's profile in a fragment placed in R.id.container. onCreate reads the provider
 * id and the brief JSON from the intent. A positive id starts FetchProviderTask, which fetches on
 * a background thread using the stored user id and auth token. Its onPostExecute passes the
 * fetched profile as JSON, or else the brief JSON, to showProvider, and otherwise shows an alert.
 * mProviderId and mProviderJson are shared by onCreate, the task and showProvider, which always
 * builds a new fragment from them.
 */
package com.renmevex.renmevex.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.leftmenuitems.ProviderListActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.UserService;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTO;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

/**
 * Shows one provider's profile (ProviderProfileFragment on the native Provider_Profile form). The
 * full profile is fetched from the server by "provider_id"; the brief provider JSON passed as
 * "provider_form" is shown when there is no id or the fetch fails.
 */
public class ProviderProfileActivity extends SuperActionBarActivity {

    /**
     * -1 when the intent lacks the extra. Any value below 1 skips the fetch but is still handed to
     * the fragment as is.
     */
    private int mProviderId;
    /**
     * Null when the extra is absent; it then serves neither as the first screen nor as the
     * fallback after a failed fetch.
     */
    private String mProviderJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment takes the provider through initProviderProfileFragment, which a restored
        // copy would lack, so the screen is always rebuilt from the intent.
        super.onCreate(null);
        setContentView(R.layout.container_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Provider Profile");

        mProviderId = getIntent().getIntExtra(ProviderListActivity.PROVIDER_ID, -1);
        mProviderJson = getIntent().getStringExtra(ProviderListActivity.PROVIDER_FORM);
        // With no positive id and no JSON, nothing is added: the container stays empty and no
        // alert is shown.
        if (mProviderId > 0) {
            new FetchProviderTask().execute();
        } else if (mProviderJson != null) {
            showProvider(mProviderJson);
        }
    }

    private void showProvider(String providerJson) {
        ProviderProfileFragment fragment = new ProviderProfileFragment();
        // The fragment gets its data through this call rather than through its arguments, which
        // carry only the form settings.
        fragment.initProviderProfileFragment(mProviderId, providerJson);
        Bundle args = new Bundle();
        // The form name and the native flag (1L) go in the arguments the fragment reads for its
        // form.
        args.putString("FORM_NAME", "Provider_Profile");
        args.putLong("NATIVE", 1L);
        fragment.setArguments(args);
        // showProvider can run from onPostExecute after the activity has saved its state, where a
        // plain commit() would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity instead of navigating to a parent, so the user returns to
        // whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the provider through usermgmt/getUserAllProfiles and shows it, or the brief JSON, or an
     * error.
     */
    private class FetchProviderTask extends AsyncTask<Void, Void, ProviderDTO> {

        @Override
        protected void onPreExecute() {
            // Paired with setWaiting(false) at the start of onPostExecute, which runs whether the
            // fetch succeeded or not.
            setWaiting(true);
        }

        @Override
        protected ProviderDTO doInBackground(Void... params) {
            ProviderDTO provider = null;
            try {
                SuperActionBarActivity context = ProviderProfileActivity.this;
                String userId = Profile.fromPreferences(context).getUserId();
                String token = AppPrefs.getInstance(context).getString("auth_token");
                // getProfile takes the provider id as a string plus the signed-in user's id and
                // token; handleProviderProfiles turns the response into a ProviderDTO.
                provider = FitNinjaResponseHandler.getInstance(context).handleProviderProfiles(
                        UserService.getInstance(context).getProfile(String.valueOf(mProviderId), userId, token));
            } catch (Exception e) {
                // Any failure, whether network, parsing or missing preferences, is logged and
                // leaves provider null, so onPostExecute falls back to the brief JSON.
                LogManager.getLogManager(ProviderProfileActivity.this).log(LogType.ERROR, e);
            }
            return provider;
        }

        @Override
        protected void onPostExecute(ProviderDTO provider) {
            setWaiting(false);
            if (provider != null) {
                // The DTO is serialized with Gson so the fragment always receives JSON, the same
                // form as the brief extra.
                showProvider(new Gson().toJson(provider));
            } else if (mProviderJson != null) {
                showProvider(mProviderJson);
            } else if (!isFinishing()) {
                ApplicationData.showAlert(ProviderProfileActivity.this, "Unable to load the provider's profile.");
            }
        }
    }
}
