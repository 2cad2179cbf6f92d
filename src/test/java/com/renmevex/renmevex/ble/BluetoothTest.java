/*
 * Shared base for the device screen tests: before each test it turns the shadow Bluetooth adapter
 * on. It gives subclasses static steps to open the device list from the home drawer and to read a
 * row or the latest dialog as visible text. Another step taps or swipes a row with real touch
 * events.
 */
package com.renmevex.renmevex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.ble.ui.DeviceListActivity;
import com.renmevex.renmevex.home.HomeActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** The device screens' tests: Bluetooth on, and the user's steps on the device list. */
public abstract class BluetoothTest extends AppTest {

    /** Bluetooth is on, as on most phones. */
    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    static DeviceListActivity openDevices(HomeActivity home) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Every drawer row whose text contains Devices is clicked, with no view passed;
            // Ui.next then opens the screen the home screen started last.
            if (String.valueOf(drawer.getAdapter().getItem(i)).contains("Devices")) {
                drawer.performItemClick(null, i, i);
            }
        }
        return Ui.next(home);
    }

    static String row(DeviceListActivity devices, int position) {
        ListView list = (ListView) devices.findViewById(R.id.device_list);
        // A ListView's children are only its shown rows, so the adapter position becomes a child
        // index by subtracting the first visible position; position 2 with the first visible at 0
        // is child 2.
        return Ui.visibleText(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /** A finger tap, or a quick swipe to the left, on the text of a row of the list. */
    static void touch(DeviceListActivity devices, int position, boolean swipeLeft) {
        ListView list = (ListView) devices.findViewById(R.id.device_list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch lands at the row's vertical middle, 60% across the list. A swipe ends at 5%,
        // so on a 1000-pixel-wide list it runs from x 600 through a move at 325 to 50.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.6f, endX = swipeLeft ? list.getWidth() * 0.05f : x;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (swipeLeft) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + endX) / 2, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, endX, y, 0));
        // Idling the main looper runs whatever the list's touch handling posted, such as the item
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog was shown or the latest one is dismissed, so
        // callers can call contains without a null check.
        return dialog != null && dialog.isShowing() ? Ui.visibleText(dialog.getWindow().getDecorView()) : "";
    }
}
