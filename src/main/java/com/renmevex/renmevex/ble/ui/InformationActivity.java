/*
 * Shows the single un-pair instruction image whose drawable id arrives in the "image_id" extra,
 * with an up button that closes the screen.
 */
package com.renmevex.renmevex.ble.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;

public class InformationActivity extends SuperActionBarActivity {

    private ImageView mUnPairImage = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Un-pair Device");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.activity_ble_information);
        mUnPairImage = (ImageView) findViewById(R.id.id_image_un_pair);
        // DeviceListAdapter's info icon supplies this id; a missing extra yields -1.
        int sourceId = getIntent().getIntExtra("image_id", -1);
        mUnPairImage.setImageResource(sourceId);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to the device list instead of relaunching it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
