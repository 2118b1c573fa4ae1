/*
 * Exercises DiscoverActivity under Robolectric through the shadow Bluetooth adapter and LE
 * scanner. meterInRange queues a scan result that a later scan picks up. visible rebuilds the
 * options menu to read which scan action is shown. Tests idle the main looper before reading the
 * list's count after a scan. The tests cover listing a saved meter beside found ones, filtering by
 * name, waiting for Bluetooth to be on, and saving the tapped meter into default SharedPreferences
 * before the activity finishes with RESULT_OK.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before every test, so the activity may scan and connect;
        // the Android 11 test withdraws the scan permission again.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Clears the device held by ConnectedDevice's instance so each test starts with none
        // recorded.
        ConnectedDevice.getInstance().setConnectedDevice(null);
    }

    /**
     * Looks up the default adapter through the BluetoothManager system service, whose shadow the
     * tests configure.
     */
    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The shadow scanner hands its results to each scan that starts after them. */
    private void meterInRange(String name, String address) {
        BluetoothAdapter adapter = adapter();
        // The shadow device is built for the given address, and its shadow carries the advertised
        // name that the activity filters on.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // In ScanResult's constructor -50 is the signal strength and 0 the timestamp; no scan
        // record is attached, so only the device's name and address identify it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
    }

    /**
     * Runs the activity's own onCreateOptionsMenu on a fresh MenuBuilder at each call, so the
     * visibility read reflects the scan state at that moment; an unknown item id makes findItem
     * return null and fails here.
     */
    private boolean visible(DiscoverActivity activity, int item) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    @Test
    public void listsSavedAndFoundMetersAndSavesTheTappedOne() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the saved meter is already in preferences when the
        // activity is created and gives the single row before any scan result.
        prefs.edit().putString("device_name", "DiaspectTM_OLD").putString("device_addr", "00:11:22:33:44:00").commit();
        ActivityController<DiscoverActivity> controller = Robolectric.buildActivity(DiscoverActivity.class).setup();
        DiscoverActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.blelist);
        assertEquals(1, list.getAdapter().getCount());
        // Setup starts a scan by itself, which is why the stop action shows.
        assertTrue(visible(activity, R.id.menu_stop));

        // Stopping first lets the following menu_scan start a new scan, which picks up the result
        // queued below.
        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        assertTrue(visible(activity, R.id.menu_scan));
        assertFalse(visible(activity, R.id.menu_stop));
        meterInRange("zennolixtm_07", "00:11:22:33:44:55");
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        // Drains posted main-looper work so the scan result reaches the list before counting; the
        // saved meter stays at position 0 and the found one follows at 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The found meter is listed under the name asserted here, not the exact name it
        // advertised.
        assertEquals("DiaspectTM_07", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        // The found meter's row, recycled for the saved one that this scan did not see.
        TextView saved = (TextView) list.getAdapter().getView(0, row, list).findViewById(R.id.textView1);
        assertNotEquals(app.getColor(R.color.colorPrimary), saved.getCurrentTextColor());

        // Tapping the found row stores its name and address under device_name and device_addr,
        // replacing the saved meter, and finishes with RESULT_OK.
        shadowOf(list).performItemClick(1);
        assertEquals("DiaspectTM_07", prefs.getString("device_name", ""));
        assertEquals("00:11:22:33:44:55", prefs.getString("device_addr", ""));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void ignoresDevicesWithOtherNames() {
        // The result is queued before the activity exists, so the scan started during setup sees
        // it.
        meterInRange("Headset", "00:11:22:33:44:66");
        DiscoverActivity activity = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.blelist);
        // A device whose name does not match is left out, and the message view shows
        // no_device_found instead.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.no_device_found), ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scansOnlyOnceBluetoothIsOn() {
        meterInRange("ZennolixTM_07", "00:11:22:33:44:55");
        // With Bluetooth off and BLE scanning not always available, setup must not find the meter
        // already queued.
        shadowOf(adapter()).setEnabled(false);
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        ActivityController<DiscoverActivity> controller = Robolectric.buildActivity(DiscoverActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.blelist);
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(adapter()).setEnabled(true);
        // Pausing and resuming after enabling the adapter is what starts the scan here; one row
        // follows once the looper idles.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // With Bluetooth reported unsupported, a newly built activity lists nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        list = Robolectric.buildActivity(DiscoverActivity.class).setup().get().findViewById(R.id.blelist);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aTapWhileScanningOnAndroid11ClosesTheScreen() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 11 through reflection; the finally block restores the real
        // value so later tests see it even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            // Only the scan permission is withdrawn; the meter is still listed at position 0, and
            // tapping it closes the activity.
            shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
            meterInRange("ZennolixTM_07", "00:11:22:33:44:55");
            DiscoverActivity activity = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf((ListView) activity.findViewById(R.id.blelist)).performItemClick(0);
            assertTrue(activity.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
