/*
 * Connects the app's BLE core library to its health log. pair() enters pairing mode, installs a
 * DeviceCallbackHandler on BleCore and shows a progress dialog. The handler's callbacks then
 * update that dialog, save the serialized DeviceInfo in BlePrefs under the device type's key and
 * register the device with the server. startDiscoveryService() auto-connects bonded devices whose
 * MAC matches stored pairing info. Readings arriving on a connection are buffered in mReadings,
 * and on disconnect the newest one becomes a BP or weight log Form, which is saved, broadcast and
 * uploaded. init() or getBleManager() must run first, because every other path reads the static
 * mContext.
 */
package com.renmevex.renmevex.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.DeviceInfo;
import com.renmevex.renmevex.ble.lib.core.BleCore;
import com.renmevex.renmevex.ble.lib.core.BleDevice;
import com.renmevex.renmevex.ble.lib.core.BleUuids;
import com.renmevex.renmevex.ble.lib.core.DeviceListener;
import com.renmevex.renmevex.ble.lib.measurement.BLEMeasurement;
import com.renmevex.renmevex.ble.lib.measurement.BloodPressureMeasurement;
import com.renmevex.renmevex.ble.lib.measurement.EUnit;
import com.renmevex.renmevex.ble.lib.measurement.WeightMeasurement;
import com.renmevex.renmevex.ble.ui.PairStatusActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.server.upload.UploadFormTask;
import com.renmevex.renmevex.vibrentservice.DeviceService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.LogModes;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide singleton, created lazily by init or getBleManager; dialog and reading state live
 * on that one instance, while the context and discovery and Bluetooth flags are static.
 */
public class BleManager {
    //Singleton object
    private static BleManager mBleManager = null;

    /**
     * Set only when the instance is created; later calls with another context leave it unchanged,
     * so the creating caller's context is used for prefs, BleCore, broadcasts and notifications.
     */
    private static Context mContext = null;
    /**
     * Static guard so startDiscoveryService installs a listener and auto-connects only once until
     * stopDiscoveryService resets it.
     */
    private static boolean isDiscoveryStarted = false;
    private final String TAG = "BleManager";
    /**
     * Tag that showDialog passes to queueNotification with the error text.
     */
    public static final String TAG_BLE_ERROR_DIALOG = "ble_error_dialog";

    //Process dialog for scanning, connecting BLE devices
    private ProgressDialog mProgressDialog = null;
    /**
     * Device type of the pairing request in progress; it words the "Found ..." message and is set
     * back to null when pairing succeeds or fails.
     */
    private BleDeviceType mScanningDeviceType;
    /**
     * Last info reported by onDeviceInfoGot; onDevicePaired serializes it and sends it to the
     * server, so it relies on onDeviceInfoGot having run before it.
     */
    private DeviceInfo mDeviceInfo = null;
    private DeviceDiscoveryService.Communicator mCommunicator = null;
    /**
     * Switches the callbacks between the pairing flow (dialog text only) and the measurement flow
     * (connection messages and buffered readings); pair sets it, and a paired or failed callback
     * clears it.
     */
    private boolean isPairingMode = false;
    /**
     * Bound to the main looper, so dialog work posted from callbacks runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mDialogContext = null;
    /**
     * Readings received during one connection; at disconnect only the last is saved. Example: a
     * scale sends 70.1, 70.2, 70.2, and only the final 70.2 becomes a log entry.
     */
    private ArrayList<BLEMeasurement> mReadings = new ArrayList<>();

    /**
     * Cached adapter state, set by coreInit and setIsBluetoothEnable and read by
     * getIsBluetoothEnable without querying the adapter.
     */
    private static boolean isBluetoothEnable = false;

    private BleManager() {
    }

    public interface CommunicatorInterface {
        public void startTimer();
        public void stopTimer(boolean isFromStop);
    }

    /**
     * Runs library setup first, then caches whether the adapter is on.
     */
    private void coreInit() {
        initLib();
        isBluetoothEnable = isBluetoothEnabled();
    }

    private void initLib() {
    }

    /**
     * Creates the singleton at most once; a second call, even with a different context, changes
     * nothing.
     */
    public static void init(Context context){
        if(mBleManager == null){
            mContext = context;
            mBleManager = new BleManager();
        }
    }

    /**
     * Same lazy creation as init, but it also returns the instance, so callers that never called
     * init still get a manager with a context.
     */
    public static BleManager getBleManager(Context context){
        if(mBleManager == null){
            mBleManager = new BleManager();
            mContext = context;
        }

        return mBleManager;
    }

    /**
     * Outside pairing mode only, it collects into a local list the service UUIDs of every device
     * type that has stored pairing info.
     */
    public void scan(){

        if(!isPairingMode) {
            ArrayList<UUID> ids = new ArrayList<>();
            addPairedIds(ids);
            if (ids.size() > 0) {
            }
        }
    }

    /**
     * A type counts as paired when its BlePrefs value is non-empty; BP is checked first, so with
     * both paired the list is [BP.SERVICE_UUID, Weight.AND_SERVICE_UUID].
     */
    private void addPairedIds(ArrayList<UUID> ids) {
        BlePrefs blePrefs = BlePrefs.getBlePrefs(mContext);

        if(blePrefs.getValue(BlePrefs.Key.KEY_AND_BLOOD_PRESSURE_METER.getKeyValue()).length() > 0){
            ids.add(BleUuids.BP.SERVICE_UUID);
        }

        if(blePrefs.getValue(BlePrefs.Key.KEY_AND_WEIGHT_SCALE.getKeyValue()).length() > 0){
            ids.add(BleUuids.Weight.AND_SERVICE_UUID);
        }
    }

    /**
     * Starts pairing for one device type: it picks that type's service UUID, enters pairing mode,
     * points BleCore at a new handler, asks the core to pair and shows a centred "Scanning for
     * ..." dialog; exceptions are logged.
     */
    public void pair(BleDeviceType deviceType,Context context){

        Log.d(TAG,"PAIR REQUEST");

        mScanningDeviceType = deviceType;
        ArrayList<UUID> ids = new ArrayList<>();
        // Types other than these two leave the UUID list empty.
        switch(deviceType){
            case AND_WEIGHT_SCALE: ids.add(BleUuids.Weight.AND_SERVICE_UUID);break;
            case AND_BLOOD_PRESSURE_METER: ids.add(BleUuids.BP.SERVICE_UUID);break;
        }
        try{
            // Set before the core call, so any callback arriving during pair already sees pairing
            // mode.
            isPairingMode = true;

            UUID[] idsArray = new UUID[ids.size()];
            ids.toArray(idsArray);
            // Replacing the listener routes every later core callback to the new handler, which
            // keeps no state of its own and works through this manager's fields.
            BleCore.getBleCore(mContext).setDeviceListener(new DeviceCallbackHandler());
            BleCore.getBleCore(mContext).pair(ids);
            createProgressDialog(getStatusMessage(true,deviceType),true);
        }catch(Exception e){
            LogManager.getLogManager(mContext).log(LogType.ERROR,e);
        }
    }

    /**
     * Builds the dialog text from the device type. Example: (true, AND_WEIGHT_SCALE) gives
     * "Scanning for weight scale", and (false, AND_BLOOD_PRESSURE_METER) gives "Found BP device";
     * any other type leaves the device part empty.
     */
    private String getStatusMessage(boolean scanning,BleDeviceType deviceType){

        String deviceTypeString = "";

        switch(deviceType){
            case AND_BLOOD_PRESSURE_METER:deviceTypeString = "BP device";break;
            case AND_WEIGHT_SCALE:deviceTypeString = "weight scale";break;
        }

        String message;

        if(scanning){
            message = "Scanning for " + deviceTypeString;
        }else{
            message = "Found " + deviceTypeString;
        }

        return message;
    }


    /**
     * Does nothing before a context is set or while discovery is already running; otherwise it
     * installs the callback handler before reconnecting, so connection events reach it.
     */
    public void startDiscoveryService(){
        if(! isDiscoveryStarted && mContext != null){
            Log.e(TAG,"STARTING DISCOVERY SERVICE");
            BleCore.getBleCore(mContext).setDeviceListener(new DeviceCallbackHandler());
            autoConnectDevices();
            isDiscoveryStarted = true;
        }
    }

    /**
     * Intersects the adapter's bonded devices with the stored paired DeviceInfo list by MAC
     * address. Example: bonded A and B with stored B and C gives [B]. A MAC listed in two stored
     * entries is added once per entry, and with nothing stored an empty list is still passed to
     * autoConnect.
     */
    @TargetApi(18)
    private void autoConnectDevices(){
        BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        ArrayList<BluetoothDevice> devices = new ArrayList<>();

        final ArrayList<DeviceInfo> deviceInfoArray = BlePrefs.getBlePrefs(mContext).getPairedDeviceInfo();
        if(deviceInfoArray.size() > 0){
            for(BluetoothDevice device : pairedDevices){
                for(DeviceInfo deviceInfo : deviceInfoArray){
                    if(deviceInfo.getMacAddress().equals(device.getAddress())){
                        devices.add(device);
                    }
                }
            }
        }

        BleCore.getBleCore(mContext).autoConnect(devices);
    }

    /**
     * Tears down the core and clears the flag, so a later startDiscoveryService installs the
     * listener and reconnects again.
     */
    public void stopDiscoveryService(){
        if(mContext != null && isDiscoveryStarted){
            BleCore.getBleCore(mContext).deInitialize();
            isDiscoveryStarted = false;
        }
    }


    /**
     * Fills the automatic-mode BLOOD_PRESSURE log form, with systolic, diastolic and MAP in mmHg,
     * pulse in BPM, the current time and the device's maker and model. It then saves locally,
     * broadcasts a journal refresh and uploads. Any exception, such as a field key missing from
     * getReadings, is caught and logged, and steps after it are skipped.
     */
    private void addBPReading(final int systolic, final int diastolic, final int pulse, final int map, DeviceInfo deviceInfo) {

        try {
            FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
            Form form = Form.findFormByName(mContext, "BLOOD_PRESSURE", category, true);
            if (form != null) {
                form.setMode(LogModes.AUTOMATIC);
                GoalUnit pulseUnit = GoalUnit.getUnitByServerString(mContext, "BPM");
                GoalUnit mmHg = GoalUnit.getUnitByServerString(mContext, "mmHg");

                LinkedHashMap<String, Field> readings = form.getReadings();
                Field dateTimeField = readings.get("dateTime");
                Field systolicField = readings.get("SYSTOLIC");
                Field diastolicField = readings.get("DIASTOLIC");
                Field pulseField = readings.get("PULSE");
                Field mapField = readings.get("MAP");

                systolicField.setUnit(mmHg);
                diastolicField.setUnit(mmHg);
                pulseField.setUnit(pulseUnit);
                mapField.setUnit(mmHg);
                systolicField.setValue(systolic);

                diastolicField.setValue(diastolic);
                pulseField.setValue(pulse);
                mapField.setValue(map);

                // A timestamp failure is only logged; the entry is still saved and uploaded.
                try {
                    dateTimeField.setValue(System.currentTimeMillis());
                } catch (Exception e) {
                    LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                }

                form.setManufacturer(deviceInfo.getManufacturer());
                form.setModel(deviceInfo.getModel());
                form.saveEntry(mContext);
                // Sent after saveEntry, so a receiver reloading the journal finds the new entry.
                Intent intent = new Intent("com.renmevex.renmevex.REFRESH_SINGLE_JOURNAL_ROW");
                intent.putExtra("EMPTY_LIST", true);
                mContext.sendBroadcast(intent);
                // The hidden serial number field is added after saveEntry has run and before the
                // upload task is built from the same form.
                Field serialNumberField = new Field(false, "serialNumber", FieldType.HIDDEN);
                serialNumberField.setValue(deviceInfo.getSerialNumber());
                form.addField("serialNumber", serialNumberField, false);
                new UploadFormTask(form, mContext).execute();
            } else {
                LogManager.getLogManager(mContext).log(LogType.ERROR, "BP FORM IS NOT AVAILABLE");
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR,e);
        }
    }

    /**
     * Same save, broadcast and upload sequence as addBPReading, but for the WEIGHT form and with
     * no outer catch, so exceptions from lookups or saving propagate to handleMeasurement.
     */
    private void addWeightReading(final float weight, EUnit weightUnit, DeviceInfo deviceInfo){

        FormCategory category;
        category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
        Form form = Form.findFormByName(mContext, "WEIGHT", category, true);
        if(form != null) {
            form.setMode(LogModes.AUTOMATIC);
            LinkedHashMap<String, Field> readings = form.getReadings();
            Field dateTimeField = readings.get("dateTime");
            Field weightField = readings.get("WEIGHT");

            weightField.setValue(weight);
            GoalUnit goalUnit = null;
            // KG maps to "kg" and LBS to "lbs"; any other unit leaves goalUnit null, and the field
            // gets a null unit.
            switch (weightUnit){
                case KG:goalUnit = GoalUnit.getUnitByServerString(mContext,"kg");break;
                case LBS:goalUnit = GoalUnit.getUnitByServerString(mContext,"lbs");break;
            }
            weightField.setUnit(goalUnit);

            try{
                dateTimeField.setValue(System.currentTimeMillis());
            }catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }

            form.setManufacturer(deviceInfo.getManufacturer());
            form.setModel(deviceInfo.getModel());
            form.saveEntry(mContext);
            Intent intent = new Intent("com.renmevex.renmevex.REFRESH_SINGLE_JOURNAL_ROW");
            intent.putExtra("EMPTY_LIST", true);
            mContext.sendBroadcast(intent);
            Field serialNumberField = new Field(false,"serialNumber",FieldType.HIDDEN);
            serialNumberField.setValue(deviceInfo.getSerialNumber());
            form.addField("serialNumber",serialNumberField,false);
            new UploadFormTask(form, mContext).execute();
        }
    }

    /**
     * Prefers the pairing status screen as the dialog's owner and falls back to the foreground
     * activity when that screen is gone. With neither available, no dialog is shown and
     * mProgressDialog keeps its previous value. isDestroyed is an API 17 call, which the TargetApi
     * annotation covers.
     */
    @TargetApi(18)
    private void createProgressDialog(String message,boolean center){

        Activity activity = PairStatusActivity.getPairStatusActivity();

        if(activity == null || activity.isDestroyed()){
            activity = SuperActionBarActivity.getForegroundActivity();
        }

        if(activity != null) {
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage(message);
            // Not cancelable, so only the callbacks' dismiss calls close it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });

            mProgressDialog.show();
            // With center true the default centred position stays; otherwise the shown window is
            // pinned to the top.
            if(!center) {
                mProgressDialog.getWindow().setGravity(Gravity.TOP);
            }
        }
    }

    /**
     * Applies the text four seconds later through the main-thread handler, so successive status
     * messages each stay readable. Example: "Found weight scale" queued at t appears at t+4 s. The
     * null check repeats inside run because the reference may be cleared meanwhile, and if no
     * dialog exists at call time the message is dropped.
     */
    private void changeDialogContent(final String message){
        if(mProgressDialog != null) {
            Runnable changeMessage = new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.setMessage(message);
                    }
                }
            };
            mHandler.postDelayed(changeMessage, 4000);
        }
    }

    /**
     * Moves the dialog window right away on the foreground activity's UI thread; without a
     * foreground activity the move is skipped.
     */
    private void changeDialogPosition(final int position){
        if(mProgressDialog != null) {
            Runnable changeMessage = new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.getWindow().setGravity(position);
                    }
                }
            };

            Activity activity = SuperActionBarActivity.getForegroundActivity();
            if(activity != null){
                activity.runOnUiThread(changeMessage);
            }
        }
    }

    /**
     * Queues the message on the foreground activity, or on the background one if none is in front;
     * with neither, the message is dropped.
     */
    private void showDialog(String message){

        SuperActionBarActivity superActionBarActivity = SuperActionBarActivity.getForegroundActivity();
        if(superActionBarActivity == null){
            superActionBarActivity = SuperActionBarActivity.getBackgroundActivity();
        }

        if(superActionBarActivity != null){
            superActionBarActivity.queueNotification(TAG_BLE_ERROR_DIALOG,message);
        }
    }

    private void showNotification(String message){
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchIntent = new Intent(mContext, HomeActivity.class);
        launchIntent
                .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent with request code 0
        // before this one is created.
        PendingIntent onClickIntent = PendingIntent
                .getActivity(
                        mContext,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_notif_logo)
                    .setTicker(message)
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(onClickIntent)
                    .setLights(0xff0d7aff, 1000, 2000);


        // Notifications posted at least 100 ms apart get different ids and so do not replace one
        // another; the quotient is narrowed to its low 32 bits. Example: 12,345,678 ms gives id
        // 123,456.
        int notificationId = (int) (System.currentTimeMillis() / 100);
        notificationManager.notify(notificationId,
                builder.build());

        Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates after 0 ms delay for 1000 ms, pauses 1000 ms, vibrates 1000 ms more; repeat
        // index -1 plays the pattern once.
        long[] vibratePattern = { 0, 1000, 1000, 1000 };
        vibrator.vibrate(vibratePattern, -1);
    }

    /**
     * Receives BleCore events and reads and writes the enclosing manager's fields, so the fresh
     * instances made by pair and startDiscoveryService behave alike.
     */
    public class DeviceCallbackHandler implements DeviceListener {

        @Override
        public void onDeviceFound(BleDevice device) {

            Log.d(TAG,"DEVICE FOUND :: " + device.getBluetoothDevice().getName());

            if(isPairingMode){ changeDialogContent(getStatusMessage(false,mScanningDeviceType));}
            else{

                BlePrefs blePrefs = BlePrefs.getBlePrefs(mContext);
                String value = "";
                if(device.getDeviceType() == null){
                    BleDeviceType deviceType = blePrefs.getDeviceTypeFromMac(device.getBluetoothDevice().getAddress());
                    device.setDeviceType(deviceType);
                }
                switch (device.getDeviceType()){
                    case AND_BLOOD_PRESSURE_METER:value = blePrefs.getValue(BlePrefs.Key.KEY_AND_BLOOD_PRESSURE_METER.getKeyValue());break;
                    case AND_WEIGHT_SCALE:value = blePrefs.getValue(BlePrefs.Key.KEY_AND_WEIGHT_SCALE.getKeyValue());break;
                }

                DeviceInfo deviceInfo = DeviceInfo.deSerialize(value);

                final String message = "Connected to " + deviceInfo.getManufacturer() + "\n" + deviceInfo.getModel() + " device" +
                        "\nSerial No. " + deviceInfo.getSerialNumber();

                // Posted to the main looper so the dialog is built on the UI thread, whichever
                // thread the core calls back on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        createProgressDialog(message,true);
                    }
                });
            }
        }

        @Override
        public void onBunchDevicesFound(ArrayList<BleDevice> devices) {

        }

        @Override
        public void onDeviceConnected(BleDevice bleDevice) {
            Log.d(TAG,"DEVICE CONNECTED :: " + bleDevice.getBluetoothDevice().getName());

            if(!isPairingMode) {
                String message = "Receiving ";
                String measurement = "\nmeasurements ..";

                switch (bleDevice.getDeviceType()) {
                    case AND_BLOOD_PRESSURE_METER:
                        message += "BP";
                        break;
                    case AND_WEIGHT_SCALE:
                        message += "weight";
                        break;
                }

                changeDialogContent(message + measurement);
            }
        }

        @Override
        public void onDeviceDisconnected(BleDevice bleDevice) {
            if(!isPairingMode) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                if(mReadings.size() > 0){
                    BLEMeasurement measurement = mReadings.get(mReadings.size() - 1);
                    handleMeasurement(measurement);
                }
            }
        }

        @Override
        public void onScanFailed(String errorCode) {
            Log.d(TAG,"DEVICE SCAN FAILED ERROR :" + errorCode);
        }

        @Override
        public void onServicesDiscovered(BleDevice bleDevice) {
            Log.d(TAG,"ON SERVICES DISCOVERED");

            if(isPairingMode){changeDialogContent("Setting up device...");}
        }

        @Override
        public void onDeviceInfoGot(DeviceInfo deviceInfo) {

            PairStatusActivity pairStatusActivity = PairStatusActivity.getPairStatusActivity();
            if(pairStatusActivity != null) {
                pairStatusActivity.onNotifyChange("device_info",deviceInfo);
            }
            changeDialogPosition(Gravity.TOP);
            mDeviceInfo = deviceInfo;
            Log.d(TAG,"ON DEVICE INFO GOT");
            Log.d(TAG,"MANUFACTURER :: " + deviceInfo.getManufacturer());
            Log.d(TAG,"MODEL :: " + deviceInfo.getModel());
            Log.d(TAG,"SERIAL NUMBER :: " + deviceInfo.getSerialNumber());
        }

        @Override
        public void onDevicePaired(BleDevice bleDevice) {
            Log.d(TAG,"DEVICE PAIRED :: " + bleDevice.getBluetoothDevice().getName());
            isPairingMode = false;

            BlePrefs blePrefs = BlePrefs.getBlePrefs(mContext);

            // The new value overwrites the key, so only one paired device per type is kept.
            switch (bleDevice.getDeviceType()){
                case AND_WEIGHT_SCALE:
                    blePrefs.setValue(mDeviceInfo.serialize(), BlePrefs.Key.KEY_AND_WEIGHT_SCALE.getKeyValue());
                    break;
                case AND_BLOOD_PRESSURE_METER:
                    blePrefs.setValue(mDeviceInfo.serialize(), BlePrefs.Key.KEY_AND_BLOOD_PRESSURE_METER.getKeyValue());
                    break;
            }

            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            mScanningDeviceType = null;
            PairStatusActivity pairStatusActivity = PairStatusActivity.getPairStatusActivity();
            if(pairStatusActivity != null) {
                pairStatusActivity.onNotifyChange("pairing_done");
            }

            try {
                // A false result or an exception is only logged; the local pairing stays saved and
                // registration is not retried.
                boolean successful = FitNinjaResponseHandler.getInstance(mContext).handleAddDevice(
                        DeviceService.getDeviceService(mContext).addDevice(Profile.fromPreferences(mContext).getUserId(), mDeviceInfo.getManufacturer(), mDeviceInfo.getModel(), mDeviceInfo.getMacAddress(), mDeviceInfo.getSerialNumber()));
                if(!successful){
                    LogManager.getLogManager(mContext).log(LogType.ERROR, "BLE DEVICE REGISTRATION FAILED");
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
        }

        @Override
        public void onPairingFailed(boolean noDeviceFound) {
            Log.d(TAG,"PAIRING FAILED");

            if(mProgressDialog  != null){
                mProgressDialog.dismiss();
            }

            isPairingMode = false;
            mScanningDeviceType = null;
            PairStatusActivity pairStatusActivity = PairStatusActivity.getPairStatusActivity();
            if(pairStatusActivity != null) {
                pairStatusActivity.onNotifyChange("pairing_failed",noDeviceFound);
            }

        }

        @Override
        public void onMeasurementGot(BLEMeasurement measurement) {
            BlePrefs blePrefs = BlePrefs.getBlePrefs(mContext);
            BloodPressureMeasurement bloodPressureMeasurement;
            WeightMeasurement weightMeasurement;
            String message = "";
            String receivedMessage = "Measurement received";

            switch (measurement.getBleDeviceType()){

                case AND_BLOOD_PRESSURE_METER:
                    DeviceInfo.deSerialize(blePrefs.getValue(BlePrefs.Key.KEY_AND_BLOOD_PRESSURE_METER.getKeyValue()));
                    // The cast relies on the reported device type matching the measurement's
                    // class.
                    bloodPressureMeasurement = (BloodPressureMeasurement)measurement;
                    message = receivedMessage + "\nBP " + bloodPressureMeasurement.getSystolic() + "/" + bloodPressureMeasurement.getDiastolic() + ", Pulse "+ bloodPressureMeasurement.getPulse();
                    break;
                case AND_WEIGHT_SCALE:
                    DeviceInfo.deSerialize(blePrefs.getValue(BlePrefs.Key.KEY_AND_WEIGHT_SCALE.getKeyValue()));
                    weightMeasurement = (WeightMeasurement)measurement;
                    message = receivedMessage + "\nWeight " + weightMeasurement.getWeight() + " " + weightMeasurement.getUnit().getUnitName();
                    break;
            }

            if(SuperActionBarActivity.getForegroundActivity() != null) {
                changeDialogContent(message);
            }else{
                showNotification(message);
            }
            mReadings.add(measurement);

        }

        @Override
        public void onMeasurementFailed() {
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
            showDialog("Measurement not received, Please take the measurement again. ");
        }
    }

    /**
     * Chooses addBPReading or addWeightReading by the measurement's device type and passes the
     * DeviceInfo stored for that type; any other type saves nothing.
     */
    private void handleMeasurement(BLEMeasurement measurement){

        BlePrefs blePrefs = BlePrefs.getBlePrefs(mContext);
        DeviceInfo deviceInfo;
        switch (measurement.getBleDeviceType()){

            case AND_BLOOD_PRESSURE_METER:
                deviceInfo = DeviceInfo.deSerialize(blePrefs.getValue(BlePrefs.Key.KEY_AND_BLOOD_PRESSURE_METER.getKeyValue()));
                BloodPressureMeasurement bloodPressureMeasurement = (BloodPressureMeasurement)measurement;
                addBPReading(bloodPressureMeasurement.getSystolic(),bloodPressureMeasurement.getDiastolic(),bloodPressureMeasurement.getPulse(),bloodPressureMeasurement.getMAP(),deviceInfo);
                break;
            case AND_WEIGHT_SCALE:
                deviceInfo = DeviceInfo.deSerialize(blePrefs.getValue(BlePrefs.Key.KEY_AND_WEIGHT_SCALE.getKeyValue()));
                WeightMeasurement weightMeasurement = (WeightMeasurement)measurement;
                addWeightReading(weightMeasurement.getWeight(), weightMeasurement.getUnit(), deviceInfo);
                break;
        }

        // Cleared so the next connection starts with an empty buffer; if addWeightReading throws,
        // this line is not reached and the readings stay buffered.
        mReadings.clear();
    }

    /**
     * Queries the default adapter on every call, unlike getIsBluetoothEnable, which returns the
     * cached flag.
     */
    public boolean isBluetoothEnabled()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * BluetoothAdapter.enable returns before the adapter is actually on; the on state arrives
     * later.
     */
    public void enableBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.enable();
    }

    public void setCommunicator(DeviceDiscoveryService.Communicator communicator){
        mCommunicator = communicator;
    }
    public boolean getIsBluetoothEnable(){
        return isBluetoothEnable;
    }

    /**
     * Updates the static cached flag and, when Bluetooth turns on, reconnects stored devices
     * immediately; turning it off only updates the flag.
     */
    public void setIsBluetoothEnable(boolean isBluetoothEnable) {
        this.isBluetoothEnable = isBluetoothEnable;

        if(isBluetoothEnable){
            autoConnectDevices();
        }
    }

    /**
     * Stops discovery and then drops the singleton, so the next init or getBleManager creates a
     * new instance and stores the context passed at that point.
     */
    public void destroy(){
        stopDiscoveryService();

        if(mBleManager != null){
            mBleManager = null;
        }
    }
}
