/*
 * Renders a list of BLE Device entries as rows that show image, name, pairing status and action
 * icons, and turns touches on the list into taps and swipes. The constructor sends touches on the
 * ListView through a GestureDetector driven by the nested SwipeDetector.GestureListener. A tap
 * opens a pairing or authentication screen, while a fast leftward fling on a paired row slides it
 * aside to reveal its un-pair action. The shared swiped flag links these paths: while it is set, a
 * tap resets the visible rows instead of navigating. Click handlers cast mContext to Activity and
 * DeviceListActivity, so the context must be a DeviceListActivity.
 */
package com.renmevex.renmevex.ble.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.ble.BlePrefs;
import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.Device;
import com.renmevex.renmevex.devices.DeviceActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.GenericUtils;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    /**
     * Backing list held by reference, not copied; every position argument indexes straight into
     * it, so outside changes appear after notifyDataSetChanged.
     */
    private ArrayList<Device> mDevices = null;
    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;
    private ListView mListView = null;
    private SwipeDetector mSwipeDetector = null;
    /**
     * True from the end of a swipe-in animation until a reset animation is created; getView,
     * onSingleTapUp and move all read it, and it covers the whole list rather than a single row.
     */
    private boolean swiped = false;

    public DeviceListAdapter(Context context, ArrayList<Device> devices, ListView listView) {
        this.mContext = context;
        this.mDevices = devices;
        this.mListView = listView;
        this.mSwipeDetector = new SwipeDetector();
        mSwipeDetector.initialize();

        // The detector gets the listener built inside SwipeDetector, so every gesture callback
        // works on this adapter's list and data.
        final GestureDetector gestureDetector = new GestureDetector(mSwipeDetector.getListener());

        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result leaves unconsumed events to the ListView's own
                // handling, so scrolling and row clicks keep working.
                return gestureDetector.onTouchEvent(event);
            }
        };

        mListView.setOnTouchListener(gestureListener);
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever mDevices changes order or size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Only a null convertView is inflated; a recycled row keeps the visibility and listeners
        // left by its previous device, which is why the branches below set them again.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.device_row_item, null);
        }

        final Device device = mDevices.get(position);
        ImageView deviceImageView = (ImageView) convertView.findViewById(R.id.id_image_device);
        ImageView deviceManufacturerView = (ImageView) convertView.findViewById(R.id.id_image_manufacturer);
        final ImageView infoView = (ImageView) convertView.findViewById(R.id.id_image_info);
        final ImageView tickView = (ImageView) convertView.findViewById(R.id.id_image_tick);
        final ImageView refreshView = (ImageView) convertView.findViewById(R.id.id_image_refresh);
        final ImageView connectedView = (ImageView) convertView.findViewById(R.id.id_image_connected);

        TextView deviceName = (TextView) convertView.findViewById(R.id.id_device_name);
        TextView pairStatus = (TextView) convertView.findViewById(R.id.id_pair_status);
        TextView serialNumber = (TextView) convertView.findViewById(R.id.id_serial_number);

        LinearLayout unPairLayout = (LinearLayout) convertView.findViewById(R.id.action_un_pair);
        // A recycled row that showed another device's un-pair action is reset.
        if (unPairLayout.getVisibility() == View.VISIBLE && unPairLayout.getTag() != device) {
            unPairLayout.setVisibility(View.GONE);
            swiped = false;
        }
        // Records which device this row's un-pair action now belongs to, for the recycling check
        // above on the next bind.
        unPairLayout.setTag(device);


        // Paired FitBit bands are un-paired through DeviceListActivity and need a network
        // connection; any other device is un-paired locally by clearing its flag and stored
        // preferences, then redrawing the list.
        unPairLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (device.isPaired() && (device.getType() == BleDeviceType.FIT_BIT_WRIST_BAND)) {
                    if (GenericUtils.isConnectionAvailable()){
                        ((DeviceListActivity) mContext).unpairFitBitPairedDevice(device, v);
                    }
                    else {
                        ApplicationData.showAlert((Activity) mContext, mContext.getResources().getString(R.string.err_no_internet));
                    }
                } else {
                    device.setIsPaired(false);
                    BlePrefs.getBlePrefs(mContext).clearDevice(device.getMacAddress(), true);
                    DeviceListAdapter.this.notifyDataSetChanged();
                    // v is the un-pair layout itself, and findViewById matches a view's own id, so
                    // resetAnimation hides this layout and clears swiped.
                    v.startAnimation(resetAnimation(v));
                }


            }
        });

        deviceImageView.setImageBitmap(device.getDeviceImage());
        deviceManufacturerView.setImageBitmap(device.getManufacturerImage());
        deviceName.setText(device.getDeviceName());

        // Three row states follow: paired FitBit, other paired device, and unpaired; each sets the
        // info, refresh and connected icons explicitly because the row may be recycled.
        if (device.isPaired()) {
            if (device.getType() == BleDeviceType.FIT_BIT_WRIST_BAND) {

                pairStatus.setVisibility(View.VISIBLE);
                pairStatus.setText("pull data now");
                infoView.setVisibility(View.GONE);
                connectedView.setVisibility(View.VISIBLE);
                refreshView.setVisibility(View.VISIBLE);
                // The refresh icon asks DeviceListActivity to pull data from the band.
                refreshView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       DeviceListActivity deviceListActivity = (DeviceListActivity) mContext;
                        deviceListActivity.syncFitBitData();
                    }
                });
            } else {


                pairStatus.setText(device.getMake() + " " + device.getModel());
                serialNumber.setText("SN: " + device.getSerialNo());
                tickView.setImageResource(R.drawable.ic_checked);
                infoView.setVisibility(View.VISIBLE);
                infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, InformationActivity.class);
                        // The info screen receives a drawable id chosen by device type.
                        intent.putExtra("image_id", getUnPairInfoImageId(device.getType()));
                        mContext.startActivity(intent);
                    }
                });

                refreshView.setVisibility(View.GONE);
                connectedView.setVisibility(View.GONE);
            }
        } else {
            pairStatus.setText("No device paired");
            serialNumber.setText("");
            tickView.setImageResource(R.drawable.ic_forward_arrow_);
            infoView.setVisibility(View.INVISIBLE);
            refreshView.setVisibility(View.GONE);
            connectedView.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * Maps the two A&D device types to their un-pair instruction drawables; any other type returns
     * -1.
     */
    private int getUnPairInfoImageId(BleDeviceType type) {
        int imageId = -1;
        switch (type) {

            case AND_WEIGHT_SCALE:
                imageId = R.drawable.unpair_screen_ws;
                break;
            case AND_BLOOD_PRESSURE_METER:
                imageId = R.drawable.un_pair_screen;
                break;
        }
        return imageId;
    }

    /**
     * Returns the row view for the given position: the visible child if the row is on screen,
     * otherwise a view created through the list's adapter.
     *
     * @param pos      The position of the item within the adapter's data set of the item whose view we want.
     * @param listView The ListView object, can be used to easily access a view given a position.
     * @return A View corresponding to the data at the specified position.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        // Example: first visible position 5 with 4 children gives a last visible position of 8, so
        // pos 7 maps to child index 2.
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            // An off-screen position gets a freshly built view that is not attached to the list,
            // so animating it shows nothing.
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Sets the animations for view when swiped in from right to left
     *
     * @param view View which needs to be swiped.
     * @return The swipe animation.
     */
    private Animation inFromRightAnimation(final View view) {
        final int mOffsetBetweenItems;
        mOffsetBetweenItems = dpToPx(200);
        // The final position is computed now, from the view's current left edge shifted 200 dp to
        // the left.
        final int newLeft = view.getLeft() - mOffsetBetweenItems;
        final int newTop = view.getTop();
        // Slides the row from its place to 30% of the parent's width leftward over 200 ms.
        TranslateAnimation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -0.3f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(200);
        inFromRight.setFillEnabled(true);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        inFromRight.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // A view animation does not move the view's layout, so the row is laid out at the
                // shifted position once the slide ends.
                view.layout(newLeft, newTop, newLeft + view.getMeasuredWidth(),
                        newTop + view.getMeasuredHeight());
                LinearLayout unPairAction = (LinearLayout) view.findViewById(R.id.action_un_pair);
                if (unPairAction != null)
                    unPairAction.setVisibility(View.VISIBLE);
                // Set only when the slide finishes, so a tap during the 200 ms still navigates
                // normally.
                swiped = true;
            }
        });
        return inFromRight;
    }

    /**
     * Sets the animations for view when reset
     *
     * @param v View which needs to be reset.
     * @return The reset animation.
     */
    protected Animation resetAnimation(final View v) {
        // Both X values are 0, so this animation moves nothing; the work is done by the side
        // effects below.
        TranslateAnimation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(500);
        inFromRight.setFillEnabled(true);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        // The action is hidden and swiped cleared when the animation is created, not when it ends.
        LinearLayout unPairAction = (LinearLayout) v.findViewById(R.id.action_un_pair);
        if (unPairAction != null)
            unPairAction.setVisibility(View.GONE);
        swiped = false;
        return inFromRight;
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dp A value in dp (Device independent pixels) unit which we need to convert into pixels
     * @return An int value to represent Pixels equivalent to dp according to device
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Scales by the screen's physical horizontal dpi over 160; with xdpi 320, dpToPx(200)
        // gives Math.round(200 * 2.0) = 400 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }


    /**
     * Detects horizontal swipe gestures on the rows of the device list.
     */
    public class SwipeDetector {
        /**
         * Gesture thresholds in pixels, scaled by screen density so a swipe covers a similar
         * physical distance on any screen.
         */
        private int REL_SWIPE_MIN_DISTANCE;
        private int REL_SWIPE_MAX_OFF_PATH;
        private int REL_SWIPE_THRESHOLD_VELOCITY;
        private GestureListener mGestureListener = null;

        public SwipeDetector() {
            initialize();
            mGestureListener = new GestureListener();
        }

        public GestureListener getListener() {
            return mGestureListener;
        }

        public void initialize() {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // With densityDpi 480 the thresholds are (int)(221.5 + 0.5) = 222 px, 750 px and 369
            // px/s; the +0.5 rounds to nearest.
            REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 260.0f + 0.5);
            REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * dm.densityDpi / 160.0f + 0.5);
            REL_SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * dm.densityDpi / 260.0f + 0.5);
        }

        /**
         * This is a class which extends the gesture listener and detects whether any gestures (namely swipe, fling on top of each item) are performed by user
         *
         */
        public class GestureListener extends GestureDetector.SimpleOnGestureListener {
            /**
             * Row under the finger at touch-down, or INVALID_POSITION; a fling acts only if it
             * ends over this same row.
             */
            private int temp_position = -1;

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                try {
                    // Rows are found from the raw touch point, since the detector is attached to
                    // the ListView and not to each row.
                    int pos = mListView.pointToPosition((int) e.getX(), (int) e.getY());
                    if (pos != AdapterView.INVALID_POSITION) {
                        final Device device = mDevices.get(pos);
                        // While a row is swiped, a tap only resets the visible rows.
                        if(swiped ){
                            for (int c = 0; c < mListView.getChildCount(); c++) {
                                View v = mListView.getChildAt(c);
                                v.startAnimation(resetAnimation(v));
                            }
                            swiped = false;
                        } else {
                            //Proceed like normal
                            Intent i = null;
                            // Paired FitBit bands and paired devices of other types start no
                            // activity on tap.
                            if (device.getType() == BleDeviceType.FIT_BIT_WRIST_BAND) {
                                if (!device.isPaired()) {
                                    i = new Intent(mContext, DeviceActivity.class);
                                    i.putExtra("action", "authentication");
                                }
                            } else {
                                // Other devices need Android 5.0 or later; older systems get an
                                // explanatory dialog and the tap returns false at once.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    showOSUpdateDialog();
                                    return false;
                                } else {
                                    if (!device.isPaired()) {
                                        i = new Intent(mContext, PairInstructionActivity.class);
                                        i.putExtra("instruction", device.getPairInstructions());
                                        i.putExtra("instructionBitmapId", device.getPairInfoImageId());
                                        // The type travels as an ordinal through
                                        // PairInstructionActivity to PairStatusActivity, which
                                        // maps it back to a BleDeviceType.
                                        i.putExtra("deviceTypeOrdinal", device.getType().ordinal());
                                    }
                                }
                            }
                            if (i != null) {
                                mContext.startActivity(i);
                            }
                        }
                    }
                } catch (Exception e1) {
                    // Any failure here, such as a stale position after the list shrank, is logged
                    // and the tap is otherwise ignored.
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e1);
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Recorded on every touch-down so onFling can tell whether the fling started and
                // ended on the same row.
                temp_position = mListView.pointToPosition((int) e.getX(), (int) e.getY());
                return super.onDown(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling drifting more than REL_SWIPE_MAX_OFF_PATH vertically counts as a scroll,
                // not a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // Example at densityDpi 480: start x 600, end x 300, velocityX -1000 gives 300 >
                // 222 and 1000 > 369, so it is a left swipe.
                if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                    //Left
                    int pos = mListView.pointToPosition((int) e1.getX(), (int) e2.getY());
                    if (pos >= 0) {
                        if (temp_position == pos) {
                            move(false, pos);
                        }
                    }
                } else if ((e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY)) {
                    //Right
                    int pos = mListView.pointToPosition((int) e1.getX(), (int) e2.getY());
                    if (pos >= 0) {
                        if (temp_position == pos) {
                            move(true, pos);
                        }
                    }
                } else if (Math.abs(e1.getY() - e2.getY()) <= Math.abs(e1.getX() - e2.getX())) {
                     // A mostly horizontal fling that is too short or too slow is treated as a
                     // tap at its starting point.
                     onSingleTapUp(e1);
                }
                // Always false, so the ListView still handles the fling itself.
                return false;
            }

            /**
             * Animates a row only for a left swipe on a paired device while no row is swiped;
             * right swipes and unpaired rows change nothing.
             */
            private void move(boolean isRight, int pos) {
                Log.d("DEVICE LIST ADAPTER", "IS RIGHT ::" + isRight + "POS ::" + pos);
                final Device device = mDevices.get(pos);
                if (device.isPaired()) {
                    if (!isRight) {
                        if(!swiped) {
                            View v = getViewByPosition(pos, mListView);
                            v.startAnimation(inFromRightAnimation(v));
                        }
                    }
                }
            }
        }
    }

    private void showOSUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.app_name).setMessage(R.string.lbl_update_os_version).setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // The dialog closes only through its Close button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The message view is looked up after show(), once the dialog's views exist, to center its
        // text.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
    }
}
