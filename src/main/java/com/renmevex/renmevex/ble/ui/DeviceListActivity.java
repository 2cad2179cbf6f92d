/*
 * Shows a fixed list of three devices (a blood pressure meter, a weight scale and a Fitbit
 * activity tracker) and keeps each entry's pairing state current. createDevices builds the list
 * once in onCreate, and the adapter shares that list. updateData then runs on every onStart: it
 * fills the two BLE entries synchronously from stored BlePrefs, and it asks the server about the
 * Fitbit entry on a background thread that refreshes the adapter later. The public syncFitBitData
 * and unpairFitBitPairedDevice methods start AsyncTasks. Each task POSTs a JSON body carrying the
 * profile's user id to the "fitbit" service path, shows a waiting state while it runs and reports
 * its result on the UI thread. The Device objects in mDevices are mutated in place from both the
 * UI thread and these background workers.
 */
package com.renmevex.renmevex.ble.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.ble.BleManager;
import com.renmevex.renmevex.ble.BlePrefs;
import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.Device;
import com.renmevex.renmevex.ble.lib.DeviceInfo;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class DeviceListActivity extends SuperActionBarActivity {
    /**
     * One list instance is handed to the adapter, so changes to its Device objects appear after
     * notifyDataSetChanged without rebuilding the list.
     */
    private ArrayList<Device> mDevices = new ArrayList<Device>();
    /**
     * The view and adapter stay null until onCreate sets them, and updateData checks for that.
     */
    private ListView mDeviceListView = null;
    private DeviceListAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Apps and Devices");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.activity_apps_devices);
        mDeviceListView = (ListView) findViewById(R.id.device_list);

        // The devices are built before the adapter is created, so the list is already populated
        // when the adapter receives it.
        createDevices();
        mAdapter = new DeviceListAdapter(this, mDevices, mDeviceListView);
        mDeviceListView.setAdapter(mAdapter);

        // The prompt only asks the user to turn Bluetooth on; the list is shown whether or not
        // they do.
        if(!BleManager.getBleManager(this).isBluetoothEnabled()) {
            showBluetoothEnableDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, not only the first, so pairing state is re-read after the user
        // returns from another screen.
        updateData();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onNotifyChange(String taskTag, Object... args) {
        super.onNotifyChange(taskTag, args);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The six arrays are parallel: index i in each one describes the same device. The loop is
     * bounded by deviceNames.length, so every other array needs at least as many entries, or the
     * loop throws ArrayIndexOutOfBoundsException.
     */
    private void createDevices() {
        String[] deviceNames = new String[] {
                "Blood Pressure Meter",
                "Weight Scale"
        };

        BleDeviceType[] deviceTypes = new BleDeviceType[] {
                BleDeviceType.AND_BLOOD_PRESSURE_METER,
                BleDeviceType.AND_WEIGHT_SCALE
        };

        int[] pairInfoArray = new int[] {
                R.string.pair_instruction_AND_BP,
                R.string.pair_instruction_AND_WEIGHT
        };

        int[] deviceBitmapArray = new int[] {
                R.drawable.ic_and_bp,
                R.drawable.and_weight_scale
        };

        int[] manufacturerBitmapArray = new int[] {
                R.drawable.blue_and_logo,
                R.drawable.blue_and_logo
        };

        int[] pairInfoBitmapArray = new int[] {
                R.drawable.ic_and_bp,
                R.drawable.and_weight_scale
        };

        for(int i=0; i < deviceNames.length; i++) {
            // All three images come from ImageUtils with 150 by 150 passed in, whereas the Fitbit
            // images below are decoded straight from resources.
            Bitmap deviceBitmap = ImageUtils.getImage(deviceBitmapArray[i], 150,150, getResources());
            Bitmap manufacturerBitmap = ImageUtils.getImage(manufacturerBitmapArray[i], 150,150, getResources());
            Bitmap pairInfoBitmap = ImageUtils.getImage(pairInfoBitmapArray[i], 150,150, getResources());
            String pairInfo = getString(pairInfoArray[i]);
            String deviceName = deviceNames[i];

            Device device = new Device();
            device.setDeviceImage(deviceBitmap);
            device.setManufacturerImage(manufacturerBitmap);
            device.setPairInfoImage(pairInfoBitmap);
            device.setPairInstructions(pairInfo);
            device.setDeviceName(deviceName);
            device.setType(deviceTypes[i]);
            // The raw resource id is stored alongside the decoded pair-info bitmap.
            device.setPairInfoImageId(pairInfoBitmapArray[i]);
            mDevices.add(device);
        }
        // The Fitbit tracker is appended last and outside the loop. It gets no pair instructions,
        // no pair-info image and no image id.
        Device device = new Device();
        device.setDeviceImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_fitbit_wristband));
        device.setManufacturerImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo_fitbit));
        device.setDeviceName("Wireless Activity Tracker");
        device.setType(BleDeviceType.FIT_BIT_WRIST_BAND);
        mDevices.add(device);
    }

    /**
     * updateDevice works synchronously for the BLE entries, so one notify afterwards covers them.
     * The Fitbit result arrives later and posts its own notify.
     */
    private void updateData() {
        if(mDeviceListView != null && mAdapter != null) {
            for(Device device : mDevices) {
                updateDevice(device);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The BLE types read a serialized DeviceInfo stored under a key specific to each type. The
     * Fitbit case leaves value empty, so the parse block below is skipped and isUserSynced alone
     * decides that entry's state.
     */
    private void updateDevice(Device device) {
        BlePrefs blePrefs = BlePrefs.getBlePrefs(this);
        String value = "";
        switch(device.getType()) {
            case AND_BLOOD_PRESSURE_METER:
                value = blePrefs.getValue(BlePrefs.Key.KEY_AND_BLOOD_PRESSURE_METER.getKeyValue());
                break;
            case AND_WEIGHT_SCALE:
                value = blePrefs.getValue(BlePrefs.Key.KEY_AND_WEIGHT_SCALE.getKeyValue());
                break;
            case FIT_BIT_WRIST_BAND:
                // The boolean returned here is ignored, because the real answer is written onto
                // the device by a background thread once the request completes.
                isUserSynced(device);
                break;
        }

        // An empty stored value, or one that deSerialize turns into null, leaves the device's
        // fields and paired flag as they were.
        if(value.length() > 0) {
            DeviceInfo deviceInfo = DeviceInfo.deSerialize(value);
            if(deviceInfo != null) {
                device.setMacAddress(deviceInfo.getMacAddress());
                device.setModel(deviceInfo.getModel());
                device.setMake(deviceInfo.getManufacturer());
                device.setSerialNo(deviceInfo.getSerialNumber());
                device.setIsPaired(true);
            }
        }
    }

    /**
     * Because the dialog is not cancelable, back presses and outside touches do nothing and the
     * user must choose ENABLE or CLOSE.
     */
    private void showBluetoothEnableDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("BLUETOOTH");
        builder.setMessage("Please turn on bluetooth of your Android device to pair");
        builder.setCancelable(false);

        builder.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The work of turning Bluetooth on is left entirely to BleManager.
                BleManager.getBleManager(DeviceListActivity.this).enableBluetooth();
            }
        }).setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts a plain thread that POSTs to the "isUserPresent" action and returns false at once,
     * before any response. For a profile user id of "42" the body is
     * {"userId":42,"loggedInUserId":42}. A non-numeric id makes parseInt throw, the catch prints
     * it and the device keeps its previous state.
     */
    private boolean isUserSynced(final Device device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri FIT_BIT_URI = Uri.withAppendedPath(BaseService.BASE_URI, "fitbit");
                    HttpPost request = BaseService.createRequest(FIT_BIT_URI, "isUserPresent");
                    String userIdString = Profile.fromPreferences(DeviceListActivity.this).getUserId();
                    int userId = Integer.parseInt(userIdString);
                    JSONStringer dataJson = new JSONStringer();
                    dataJson.object();
                    dataJson.key("userId").value(userId);
                    dataJson.key("loggedInUserId").value(userId);
                    dataJson.endObject();

                    request.setEntity(new StringEntity(dataJson.toString()));
                    BaseHttpResponse response = BaseService.execute(request);
                    StatusLine status = response.response.getStatusLine();

                    if (status.getStatusCode() == 200) {
                        //Retrieve response content
                        HttpEntity entity = response.response.getEntity();
                        String respStr = EntityUtils.toString(entity);
                        JSONObject jsonObject = (JSONObject) new JSONTokener(respStr).nextValue();
                        // optBoolean yields false when "userStatus" is missing, so an answer
                        // without that key marks the tracker unpaired.
                        boolean result = jsonObject.optBoolean("userStatus");
                        device.setIsPaired(result);
                        // The adapter must be refreshed on the main thread, so the notify is
                        // posted to the main looper instead of being called from this worker.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                    } else if (response.response.getEntity().getContentLength() > 0) {
                        //Retrieve response content
                        HttpEntity entity = response.response.getEntity();
                        char[] buffer = BaseResponseHandler.readContent(entity);
                        String s = String.copyValueOf(buffer);
                        final JSONTokener jsonTokener = new JSONTokener(String.copyValueOf(buffer));
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
        return false;
    }

    public void syncFitBitData() {
        // A new task is created on every call because an AsyncTask instance can execute only once.
        FitBitSyncTask fitBitSyncTask = new FitBitSyncTask();
        fitBitSyncTask.execute();
    }

    public void unpairFitBitPairedDevice(final Device device, final View view) {
        // The row view is passed along so the task can animate that row back once the unpair
        // succeeds.
        FitBitUnpairDeviceTask fitBitUnpairDeviceTask = new FitBitUnpairDeviceTask(device, view);
        fitBitUnpairDeviceTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The home/up button just finishes this activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unpairs the Fitbit account on the server. setWaiting brackets the request on the UI thread,
     * and doInBackground sends {"userId":id} to the "unpairFitbitUser" action.
     */
    class FitBitUnpairDeviceTask extends AsyncTask<Void,  Void, Boolean> {
        private Device mDevice = null;
        private View mView = null;

        FitBitUnpairDeviceTask(final Device device, final View view) {

            mDevice = device;
            mView = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setWaiting(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The default of false covers both a thrown exception and any status other than 200,
            // so only a 200 response counts as success.
            Boolean ret = false;
            try {
                Uri FIT_BIT_URI = Uri.withAppendedPath(BaseService.BASE_URI, "fitbit");

                HttpPost request = BaseService.createRequest(FIT_BIT_URI, "unpairFitbitUser");
                String userIdString = Profile.fromPreferences(DeviceListActivity.this).getUserId();
                int userId = Integer.parseInt(userIdString);
                JSONStringer dataJson = new JSONStringer();
                dataJson.object();
                dataJson.key("userId").value(userId);
                dataJson.endObject();

                request.setEntity(new StringEntity(dataJson.toString()));
                BaseHttpResponse response = BaseService.execute(request);
                StatusLine status = response.response.getStatusLine();

                if (status.getStatusCode() == 200) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            setWaiting(false);

            // On success, the device is first marked unpaired and its stored entry is cleared by
            // MAC address. The row is then animated through the adapter's resetAnimation, and
            // finally the list is refreshed.
            if(success) {
                mDevice.setIsPaired(false);
                BlePrefs.getBlePrefs(DeviceListActivity.this).clearDevice(mDevice.getMacAddress(), true);
                mView.startAnimation(mAdapter.resetAnimation(mView));
                mAdapter.notifyDataSetChanged();
            } else {
                // Every failure shows the same fixed alert, whatever the cause.
                ApplicationData.showAlert(DeviceListActivity.this, "Unable to unpair you FitBit device now. Please try again later.", "Health Companion");
            }
        }
    }

    /**
     * Pulls the day's Fitbit activity and sleep data through the "pullActivitiesSleep" action.
     * Whatever string doInBackground returns is shown to the user as an alert.
     */
    class FitBitSyncTask extends AsyncTask<Void,  Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setWaiting(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            // This default is returned on any exception and on any non-200 response whose error
            // code is not recognised below.
            String ret = "Connection Error";
            try {
                Uri FIT_BIT_URI = Uri.withAppendedPath(BaseService.BASE_URI, "fitbit");
                HttpPost request = BaseService.createRequest(FIT_BIT_URI, "pullActivitiesSleep");
                String userIdString = Profile.fromPreferences(DeviceListActivity.this).getUserId();
                int userId = Integer.parseInt(userIdString);
                JSONStringer dataJson = new JSONStringer();
                dataJson.object();
                dataJson.key("userId").value(userId);
                dataJson.key("loggedInUserId").value(userId);
                // The date uses the device's current day in the default time zone, formatted with
                // Locale.US as a four-digit year, two-digit month and two-digit day separated by
                // hyphens.
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                dataJson.key("date").value(date);
                dataJson.endObject();

                request.setEntity(new StringEntity(dataJson.toString()));
                BaseHttpResponse response = BaseService.execute(request);
                StatusLine status = response.response.getStatusLine();

                if (status.getStatusCode() == 200) {
                    //Retrieve response content
                    HttpEntity entity = response.response.getEntity();
                    String respStr = EntityUtils.toString(entity);

                    JSONObject jsonObject = (JSONObject) new JSONTokener(respStr).nextValue();
                    // optString gives an empty string when "message" is absent, which produces an
                    // empty alert.
                    ret = jsonObject.optString("message");
                    // Journals are refreshed only after a 200 response has been parsed without
                    // error.
                    HomeActivity.updateJournals();

                } else if (response.response.getEntity().getContentLength() > 0) {
                    //Retrieve response content
                    HttpEntity entity = response.response.getEntity();
                    char[] buffer = BaseResponseHandler.readContent(entity);
                    String s = String.copyValueOf(buffer);
                    final JSONTokener jsonTokener = new JSONTokener(String.copyValueOf(buffer));
                    final JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    // optString returns an empty string rather than null for a missing key.
                    // Without "errCode", parseInt("") therefore throws, and the catch keeps
                    // "Connection Error".
                    if (jsonObject.optString("errCode") != null) {
                        int errorCode = Integer.parseInt(jsonObject.optString("errCode"));
                        // A response of {"errCode":"23"} gives the rate-limit message, while
                        // {"errCode":"5"} falls through with the default message.
                        if (errorCode == 23) {
                            ret = "Rate limit exceeded for this user. Please try again at the start of the hour.";
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            setWaiting(false);
            // The alert is shown with an empty title and the message returned by doInBackground.
            ApplicationData.showAlert(DeviceListActivity.this, message,"" );
        }
    }
}
