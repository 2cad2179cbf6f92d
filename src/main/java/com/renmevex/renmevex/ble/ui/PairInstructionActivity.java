/*
 * Shows pairing instructions for one device type and forwards that type to the pairing step. Text,
 * image id and type ordinal all come from extras set by DeviceListAdapter's tap handler; the
 * proceed button starts PairStatusActivity with the ordinal unchanged.
 */
package com.renmevex.renmevex.ble.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;

public class PairInstructionActivity extends SuperActionBarActivity {

    private TextView mInstructionText = null;
    private ImageView mInstructionImage = null;
    private Button mProceedButton = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Pairing Instructions");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_pair_instruction);
        initialize();
    }

    private void initialize () {

        Intent intent = getIntent();
        String instructions = intent.getStringExtra("instruction");
        // A missing extra yields 0 as the drawable id.
        int instructionBitmapId = intent.getIntExtra("instructionBitmapId", 0);
        // Final so the click listener below can capture it; a missing extra yields ordinal 0.
        final int  deviceTypeOrdinal = intent.getIntExtra("deviceTypeOrdinal", 0);
        mInstructionText = (TextView) findViewById(R.id.pair_instruction_text);
        mInstructionImage = (ImageView) findViewById(R.id.pair_instruction_image);
        mProceedButton = (Button) findViewById(R.id.btn_proceed);
        mInstructionText.setText(instructions);
        mInstructionImage.setImageResource(instructionBitmapId);
        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PairInstructionActivity.this, PairStatusActivity.class);
                // PairStatusActivity turns this ordinal back into a BleDeviceType and pairs only
                // the two types it recognizes.
                i.putExtra("deviceTypeOrdinal", deviceTypeOrdinal);
                startActivity(i);
            }
        });

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
