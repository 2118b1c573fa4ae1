/*
 * Runs MainActivity against a ShadowBluetoothGatt for a meter saved in preferences, covering the
 * permission request, connection, incoming readings, saving, disconnection and unit writes.
 * connect grants both permissions and starts the activity. It then gives the shadow a primary
 * service with a notifying reading characteristic and a writable unit characteristic, and reports
 * the connection. send pushes ASCII text through the activity's GATT callback as a changed
 * reading, and written decodes the last bytes the activity wrote. meter, send and written all go
 * through activity.gatt, so they work only once a connection has been opened.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.zennolix.ekfdiagostics.hemoglobinanalyzer.database.DatabaseConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Robolectric's ShadowBluetoothGatt stands in for the meter. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private Application app;
    private MainActivity activity;
    /**
     * The notifying characteristic built in connect; send reports its changes.
     */
    private BluetoothGattCharacteristic reading;

    /**
     * The saved name and address are the meter the activity connects to on start.
     */
    @Before
    public void saveDevice() {
        app = RuntimeEnvironment.getApplication();
        ConnectedDevice.getInstance().setConnectedDevice(null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("device_name", "DiaspectTM_07").putString("device_addr", ADDRESS).commit();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void connect() {
        // Permissions go in before start, since without them the activity opens no GATT connection
        // and requests them instead.
        shadowOf(app).grantPermissions(PERMISSIONS);
        start();
        assertEquals(app.getString(R.string.connecting), text(R.id.connection_status));

        // The service and characteristics use the UUIDs MainActivity declares, and the reading
        // characteristic carries the client configuration descriptor.
        BluetoothGattService service = new BluetoothGattService(MainActivity.HB_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        reading = new BluetoothGattCharacteristic(MainActivity.HB_READING_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        reading.addDescriptor(new BluetoothGattDescriptor(MainActivity.CLIENT_CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(reading);
        service.addCharacteristic(new BluetoothGattCharacteristic(MainActivity.HB_UNIT_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        meter().addDiscoverableService(service);
        // Services are registered before the connection is reported, and idling lets the
        // activity's response run on the main looper.
        meter().notifyConnection(ADDRESS);
        idle();
    }

    /**
     * Only usable once activity.gatt is set, which needs the permissions granted.
     */
    private ShadowBluetoothGatt meter() {
        return shadowOf(activity.gatt);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    private void send(String message) {
        BluetoothGatt gatt = activity.gatt;
        // Uses the callback overload that takes the value bytes, so the characteristic's own value
        // is never set; idling applies the display update.
        meter().getGattCallback().onCharacteristicChanged(gatt, reading, message.getBytes(StandardCharsets.US_ASCII));
        idle();
    }

    /**
     * Decodes the last bytes written to the shadow GATT as ASCII.
     */
    private String written() {
        return new String(meter().getLatestWrittenBytes(), StandardCharsets.US_ASCII);
    }

    @Test
    public void asksForTheBluetoothPermissionsAndConnectsOnceGranted() {
        start();
        // Without permissions, start opens no connection and requests both permissions in one
        // request.
        assertNull(activity.gatt);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The grant result is delivered by hand, which opens a connection to the saved address.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(ADDRESS, activity.gatt.getDevice().getAddress());
    }

    @Test
    public void aReadingArrivesAndIsSaved() {
        connect();
        assertEquals("DiaspectTM_07", text(R.id.connection_status));
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.connection_indication).getVisibility());
        assertEquals(ADDRESS, ConnectedDevice.getInstance().getConnectedDevice().getDeviceAddress());
        // The latest write after connecting is 1.
        assertEquals("1", written());

        // This message is displayed as 14.5 and, saved under key K9, stored as 145.
        send("Hb0091");
        assertEquals("14.5", text(R.id.hb_reading));
        ((EditText) shown().getView().findViewById(R.id.editText1)).setText("K9");
        shown().getView().findViewById(R.id.imgbtn_save).performClick();
        idle();
        DatabaseConnector db = new DatabaseConnector(app);
        db.open();
        Cursor cursor = db.isRecordAvailable("K9");
        assertTrue(cursor.moveToFirst());
        assertEquals("145", cursor.getString(cursor.getColumnIndex("hbReading")));
        cursor.close();
        db.close();

        // Disconnection clears ConnectedDevice and shows the disconnected status.
        meter().notifyDisconnection(ADDRESS);
        idle();
        assertNull(ConnectedDevice.getInstance().getConnectedDevice());
        assertEquals(app.getString(R.string.disconnected), text(R.id.connection_status));
    }

    @Test
    public void aZeroReadingLeavesThePlaceholder() {
        connect();
        // An all-zero reading keeps the placeholder, and saving then shows the no_new_reading
        // toast.
        send("Hb0000");
        assertEquals("--.-", text(R.id.hb_reading));
        ((EditText) shown().getView().findViewById(R.id.editText1)).setText("K9");
        shown().getView().findViewById(R.id.imgbtn_save).performClick();
        assertEquals(app.getString(R.string.no_new_reading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUnitChangeInSettingsIsWrittenToTheMeter() {
        connect();
        // Choosing unit 2 in settings sends 2 to the connected meter; no password is stored, so
        // the menu opens settings directly.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
        ((PreferenceFragmentCompat) shown()).findPreference("KEY_HB_UNIT").callChangeListener("2");
        assertEquals("2", written());
    }
}
