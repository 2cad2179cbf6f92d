/*
 * Background service that asks BleManager to scan for devices every 10 seconds on a Timer.
 * onCreate starts scanning at once and gives BleManager a Communicator. Through it the manager can
 * stop the timer, restart it after one full interval, or restart it immediately. onDestroy cancels
 * the timer.
 */
package com.renmevex.renmevex.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Purpose - Device Discovery Service.
 * This Service starts discovering nearby devices every 10 secs.
 */
public class DeviceDiscoveryService extends Service {

    private Timer mTimer = null;
    /**
     * 10,000 ms, used both as the repeat period and as the delay when rescheduling.
     */
    private final long SCAN_INTERVAL = 10 * 1000;

    public DeviceDiscoveryService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startScanTimer(0);
        BleManager.getBleManager(getApplicationContext()).setCommunicator(new Communicator());
    }

    class Communicator implements BleManager.CommunicatorInterface {

        @Override
        public void stopTimer(boolean reschedule) {
            stopScanTimer();
            if (reschedule) {
                Log.d("DeviceDiscoveryService", "RESCHEDULING SCAN TIMER DELAY::" + SCAN_INTERVAL);
                // With this delay the next scan runs 10 s after the stop and then every 10 s.
                startScanTimer(SCAN_INTERVAL);
            }
        }

        @Override
        public void startTimer() {
            startScanTimer(0);
        }
    }

    public void stopScanTimer() {
        if (mTimer != null) {
            Log.d("DeviceDiscoveryService", "STOPPING SCAN TIMER");
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void startScanTimer(long delay) {
        Log.d("DeviceDiscoveryService", "STARTING SCAN TIMER");
        mTimer = new Timer();
        // Fixed-rate scheduling: with delay 0, scans run at 0, 10, 20 s and so on.
        mTimer.scheduleAtFixedRate(new ScanningTask(), delay, SCAN_INTERVAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScanTimer();
    }

    class ScanningTask extends TimerTask {
        //The task that will do the scanning
        @Override
        public void run() {
            try {
                BleManager manager = BleManager.getBleManager(getApplicationContext());

                manager.scan();

            } catch (Exception e) {
                // Any scan failure cancels the timer, so scanning stops until startTimer or a
                // reschedule creates a new one.
                mTimer.cancel();
            }
        }
    };
}
