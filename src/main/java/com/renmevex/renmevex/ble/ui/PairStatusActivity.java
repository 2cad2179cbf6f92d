/*
 * Runs BLE pairing for the device type named by the "deviceTypeOrdinal" extra and shows the
 * outcome. onCreate stores this instance in a static field, binds the views, then calls pair(),
 * which starts BleManager pairing for a recognized type. Results arrive through onNotifyChange
 * under one of three tags: device details fill the text views, and success or failure opens a
 * dialog whose OK button returns to DeviceListActivity. View updates are posted with runOnUiThread
 * so they also work when onNotifyChange is called off the main thread.
 */
package com.renmevex.renmevex.ble.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.ble.BleManager;
import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.DeviceInfo;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;

public class PairStatusActivity extends SuperActionBarActivity {

    public static final String TAG_PAIRING_DONE = "pairing_done";
    public static final String TAG_PAIRING_FAILED = "pairing_failed";
    public static final String TAG_DEVICE_INFO = "device_info";

    /**
     * Holds the most recent instance. It is set before pair() starts, so getPairStatusActivity
     * returns this instance from then on until it is destroyed.
     */
    private static PairStatusActivity mPairStatusActivity = null;
    private TextView mManufacturer = null;
    private TextView mModel = null;
    private TextView mSerialNumber = null;
    private ImageView mManufacturerImage = null;
    /**
     * Set only when pair() recognizes the type; deviceInfoReceived switches on it to pick the
     * manufacturer image.
     */
    private BleDeviceType mDeviceType = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Apps and Devices");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_pair_status);
        // Stored before pair() starts, so code reaching the activity through getPairStatusActivity
        // finds it from the start of pairing.
        mPairStatusActivity = this;
        initialize();
        pair();
    }

    private void pair() {
        // A missing extra gives 0, which pairs only if one of the two supported types has that
        // ordinal.
        int deviceTypeOrdinal = getIntent().getIntExtra("deviceTypeOrdinal", 0);
        BleDeviceType type = null;
        if(BleDeviceType.AND_BLOOD_PRESSURE_METER.ordinal() == deviceTypeOrdinal ) {
            type = BleDeviceType.AND_BLOOD_PRESSURE_METER;
        }
        else if( BleDeviceType.AND_WEIGHT_SCALE.ordinal() == deviceTypeOrdinal ){
            type = BleDeviceType.AND_WEIGHT_SCALE;
        }
        // Any unrecognized ordinal starts no pairing and leaves the screen waiting with no dialog.
        if(type != null) {
            BleManager.getBleManager(this).pair(type, this);
            mDeviceType = type;
        }
    }

    private void initialize() {
        mManufacturer = (TextView)findViewById(R.id.id_manufacturer);
        mModel = (TextView)findViewById(R.id.id_device_model);
        mSerialNumber = (TextView)findViewById(R.id.id_device_serial_number);
        mManufacturerImage = (ImageView)findViewById(R.id.id_image_manufacturer);
    }

    public static PairStatusActivity getPairStatusActivity() {
        return mPairStatusActivity;
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer instance is not wiped when an older one
        // is destroyed.
        if (mPairStatusActivity == this) {
            mPairStatusActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNotifyChange(final String taskTag, final Object... args) {
        super.onNotifyChange(taskTag, args);

        switch (taskTag) {
            case TAG_PAIRING_DONE:
                // The success dialog is queued on the UI thread, then BleManager is destroyed,
                // reinitialised and discovery restarted, in that order.
                createDialog(true, getString(R.string.lbl_pairing_successful), getString(R.string.start_using_device));
                BleManager.getBleManager(this).destroy();
                BleManager.init(this);
                BleManager.getBleManager(this).startDiscoveryService();
                break;
            case TAG_DEVICE_INFO:
                // args[0] must be a DeviceInfo for this tag.
                final DeviceInfo deviceInfo = (DeviceInfo) args[0];
                deviceInfoReceived(deviceInfo);
                break;
            case TAG_PAIRING_FAILED:
                // args[0] must be a non-null Boolean, true when no device was found.
                boolean noDevice = (Boolean)args[0];
                pairingFailed(noDevice);
                break;
        }
    }

    private void deviceInfoReceived(final DeviceInfo deviceInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mManufacturer.setText(deviceInfo.getManufacturer());
                mModel.setText(deviceInfo.getModel());
                mSerialNumber.setText("Serial Number: " + deviceInfo.getSerialNumber());
                switch (mDeviceType) {
                    case AND_BLOOD_PRESSURE_METER:
                        mManufacturerImage.setImageResource(R.drawable.ic_and_bp);
                        break;
                    case AND_WEIGHT_SCALE:
                        mManufacturerImage.setImageResource(R.drawable.and_weight_scale);
                        break;
                }

            }
        });
    }

    private void pairingFailed(boolean noDevice) {
        if (noDevice) {
            createDialog(true, "No Device Found", "Please try pairing again");
        } else {
            createDialog(true, "PAIRING UNSUCCESSFUL", "Connection error, Please try pairing again");
        }
    }

    /**
     * Every caller in this class passes success as true, so OK always returns to
     * DeviceListActivity; FLAG_ACTIVITY_CLEAR_TOP closes screens above an existing
     * DeviceListActivity in the task.
     */
    private void createDialog(final boolean success, final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(PairStatusActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                // Not cancelable, so only the OK button closes the dialog.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (success) {
                            Intent intent = new Intent(PairStatusActivity.this, DeviceListActivity.class);
                            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                });
                builder.create().show();

            }
        });
    }

}
