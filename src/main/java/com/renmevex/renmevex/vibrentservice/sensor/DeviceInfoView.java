/*
 * Composite view that inflates device_info_layout into itself and shows the make, model, MAC and
 * serial of a ble.lib Device, plus an optional bitmap. Every constructor runs initializeViews,
 * which binds the child views. setDevice and setImage store their argument and then push it into
 * those views.
 */
package com.renmevex.renmevex.vibrentservice.sensor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevex.renmevex.ble.lib.Device;
import com.renmevex.renmevex.vibrentservice.R;

public class DeviceInfoView extends FrameLayout {

    private ImageView mImage;
    private TextView mMake;
    private TextView mModel;
    private TextView mSerial;
    private Device mDevice;
    private Bitmap mBitmap;
    private TextView mMac;

    public DeviceInfoView(Context context) {
        super(context);
        initializeViews();
    }

    public DeviceInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public DeviceInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews();
    }

    /**
     * Runs from each constructor. After binding the children, it reapplies any device or bitmap
     * already stored, so the displayed values match the stored state.
     */
    private void initializeViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.device_info_layout, this);

        mImage = (ImageView)findViewById(R.id.img_device);
        mMake = (TextView)findViewById(R.id.txt_make);
        mModel = (TextView)findViewById(R.id.txt_model);
        mSerial = (TextView)findViewById(R.id.txt_serial);
        mMac = (TextView)findViewById(R.id.txt_mac);

        if(mDevice != null) {
            setDevice(mDevice);
        }

        if(mBitmap != null) {
            setImage(mBitmap);
        }
    }

    public void setDevice(Device device) {
        mDevice = device;
        // mMake is null until the layout is inflated; in that case the device is only stored and
        // is shown later by initializeViews.
        if(mMake != null) { //in case the views are not inflated yet
            mMake.setText(mDevice.getMake());
            mModel.setText(mDevice.getModel());
            mMac.setText(mDevice.getMacAddress());
            mSerial.setText(mDevice.getSerialNo());
        }
    }

    /**
     * Unlike setDevice, it has no inflation check, so mImage must already be bound. It also forces
     * the image visible.
     */
    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        mImage.setVisibility(View.VISIBLE);
        mImage.setImageBitmap(mBitmap);
    }
}
