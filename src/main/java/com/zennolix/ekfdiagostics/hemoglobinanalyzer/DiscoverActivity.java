/*
 * Lets the user choose an analyzer over Bluetooth LE. onCreate asks for Bluetooth to be enabled if
 * it is off and reads the saved device name and address. Each onResume rebuilds hbDevices, which
 * backs the list adapter, with the saved device first, then starts a scan that stops itself after
 * SCAN_PERIOD. The scan callback, run on the UI thread, either marks a known address as discovered
 * or appends a new discovered entry. A tap on a discovered entry saves it, stops any scan and
 * finishes; mScanning is shared state that decides which menu items show.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the configured device plus BLE devices whose names start with "ZennolixTM_", ignoring
 * case. Picking a discovered entry saves its name and address to preferences and closes the
 * screen.
 */
public class DiscoverActivity extends AppCompatActivity {
    private final String TAG = "DiscoverActivity";
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from a scan start until its stop; onCreateOptionsMenu and selectDevice both read it.
     */
    private boolean mScanning = false;
    /**
     * Bound to the main looper in onCreate, so the delayed stop runs on the UI thread, where it
     * can refresh the menu.
     */
    private Handler mHandler;
    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;

    private LeDeviceListAdapter mLeDeviceListAdapter;
    private  ListView mDiscoveredDevices;
    private final ArrayList<BluetoothDevice> bleDevices = new ArrayList<BluetoothDevice>();
    /**
     * The adapter's backing list, so a clicked list position indexes straight into it; the saved
     * device, when present, is always entry 0 after a rebuild.
     */
    private final ArrayList<HbDevices> hbDevices = new ArrayList<HbDevices>();
    /**
     * Read once in onCreate, with an empty string when nothing is saved; selectDevice writes
     * preferences but does not update these fields.
     */
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeScanner mBluetoothScanner;
    private ScanCallback mScanCallback;
    private TextView messageTV;
    /**
     * Matched against upper-cased device names, so zennolixtm_01 and ZENNOLIXTM_01 both pass.
     */
    private static final String ZENNOLIX_DEVICE = "ZennolixTM_";
    private final List<ScanFilter> scanFilterList = new ArrayList<ScanFilter>();
    /**
     * Registered during field initialisation, before the activity starts, as the result API
     * requires. Cancelling the enable prompt closes the screen; any other result leaves it open.
     */
    ActivityResultLauncher<Intent> btEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            finish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        mHandler = new Handler(Looper.getMainLooper());

        BluetoothManager bluetoothManager = (BluetoothManager)

        getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; in that case, as when Bluetooth
        // is off, the enable request is launched.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if ((mBluetoothAdapter == null) || (mBluetoothAdapter.isEnabled() == false)){
            if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                btEnableLauncher.launch(enableBtIntent);
            }
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // An empty default makes addConfiguredDevice treat a missing preference as no configured
        // device.
        mDeviceName = prefs.getString( getString(R.string.device_name),"");
        mDeviceAddress = prefs.getString(getString(R.string.device_addr),"");

        setupActionBar();
        // Results are moved onto the UI thread because handling them changes hbDevices, the
        // adapter and the message view.
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothDevice device = result.getDevice();
                        // From Android 12 on, reading the device name needs BLUETOOTH_CONNECT, so
                        // the result is dropped while that permission is missing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Devices without a name, or with a name lacking the prefix, are ignored.
                        if(device.getName()!= null && device.getName().toUpperCase().startsWith(ZENNOLIX_DEVICE.toUpperCase())) {
                            // Add the new device to the device array
                            if (isDeviceAvailable(device)) {
                                mLeDeviceListAdapter.notifyDataSetChanged();
                            } else {
                                bleDevices.add(device);
                                hbDevices.add(new HbDevices(Utility.renameDevice(device.getName()), device.getAddress(), true));
                                // Clears the "no device found" text set in onResume once at least
                                // one entry is listed.
                                messageTV.setText("");
                                mLeDeviceListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };
    }

    private void stopScanning(){

    }
    private void setupActionBar() {

        // Removes the bar's shadow, hides the up arrow and sets the title with a leading space.
        ActionBar actionBar = getSupportActionBar();
        try {
            actionBar.setElevation(0);
        }
        catch (NullPointerException e) {
        }
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(" " + getString(R.string.discover_activity));
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    @Override
    protected void onResume() {
        // Views are looked up and the list is rebuilt on every resume, so each return to the
        // screen starts from the saved device alone and a fresh scan.
        mDiscoveredDevices = (ListView) findViewById(R.id.blelist);
        messageTV = (TextView) findViewById(R.id.message);
        messageTV.setText(R.string.no_device_found);
        bleDevices.clear();
        hbDevices.clear();
        addConfiguredDevice();
        mLeDeviceListAdapter = new LeDeviceListAdapter(DiscoverActivity.this,hbDevices);
        mDiscoveredDevices.setAdapter(mLeDeviceListAdapter);
        // The click listener is set after the adapter, so positions always refer to the current
        // hbDevices.
        scanLeDevice(true);

        mDiscoveredDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDevice(position);
            }
        });

        super.onResume();
    }

    /**
     * Adds the saved device only when both name and address are non-empty. It counts as
     * discovered, and so can be picked, only when its address equals the connected device's;
     * otherwise it stays unselectable until a scan sees that address. The comparison is exact and
     * case-sensitive.
     */
    private void addConfiguredDevice(){
        bleDevices.clear();
        hbDevices.clear();
        if((mDeviceName.length() > 0) && (mDeviceAddress.length() > 0)){
            HbDevices device = new HbDevices(mDeviceName,mDeviceAddress,false);
            if((ConnectedDevice.getInstance().getConnectedDevice() != null ) && (ConnectedDevice.getInstance().getConnectedDevice().getDeviceAddress().contentEquals(device.getDeviceAddress()))){
                hbDevices.add(new HbDevices(mDeviceName,mDeviceAddress,true));
            } else {
                hbDevices.add(new HbDevices(mDeviceName,mDeviceAddress,false));
            }
            // With a saved device listed, the "no device found" text is cleared.
            messageTV.setText("");
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here also clears the pending delayed stop, so no scan runs and no callback
        // touches views while the screen is hidden.
        scanLeDevice(false);
    }

    private void selectDevice(int position){
        // User selected one of the devices in the list.
        HbDevices device = hbDevices.get(position);
        if(device == null){
            return;
        }
        // Tapping an entry not yet seen by a scan does nothing.
        if(!device.isDiscovered()){
            return;
        } // update the shared preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(this.getString(R.string.device_name),Utility.renameDevice(device.getDeviceName()));
        editor.putString(this.getString(R.string.device_addr), device.getDeviceAddress());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        if(this.mScanning){
            // On Android 12 and later, without BLUETOOTH_SCAN the method returns here, with the
            // selection already saved and the activity still open. Older versions have no such
            // runtime permission.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                return;
            }
            // Up to Android 11 no runtime scan permission exists; from Android 12 on, both scan
            // and connect permissions are needed to stop the scan.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R){
                mBluetoothScanner.stopScan(mScanCallback);
            } else {
                if ((checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)== PackageManager.PERMISSION_GRANTED) &&
                        (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                    mBluetoothScanner.stopScan(mScanCallback);
                }
            }

            // The delayed stop still queued on the handler is removed when finish leads to onPause
            // and scanLeDevice(false).
            mScanning = false;
        }

        // Picking the device that is already connected finishes without setting a result, so the
        // caller sees RESULT_CANCELED; any other pick returns RESULT_OK, and the caller reads the
        // new choice from preferences.
        if((ConnectedDevice.getInstance().getConnectedDevice() != null ) && (ConnectedDevice.getInstance().getConnectedDevice().getDeviceAddress().contentEquals(device.getDeviceAddress()))){
            //stay in the connected
            finish();
        } else {
            // change in selected device
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //  Setup menu items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.discover, menu);

        //  Get state and setup menu.
        if (!mScanning) {
            // While idle, Scan shows and Stop hides; while scanning, the reverse, and the refresh
            // item shows a progress view. invalidateOptionsMenu in scanLeDevice rebuilds this
            // after each change.
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Scan and Stop items act; every item is reported as handled.
        switch (item.getItemId()) {
            case R.id.menu_scan:
                scanLeDevice(true);
                break;
            case R.id.menu_stop:
                scanLeDevice(false);
                break;
        }
        return true;
    }

    /**
     * With enable true, it resets the list to the saved device, queues a stop after SCAN_PERIOD
     * and starts the scan. With false, it marks scanning off and stops the scan. Either way it
     * clears earlier delayed stops and refreshes the menu.
     */
    private void scanLeDevice(final boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off: then no scan starts (the
        // next resume, once Bluetooth is on, starts it), and the stop branch checks for null.
        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (enable && mBluetoothScanner == null) {
            return;
        }
        // A stop still pending from an earlier start would end the next scan early.
        mHandler.removeCallbacksAndMessages(null);
        // No filter
        ScanFilter filter = new ScanFilter.Builder().build();
        scanFilterList.add(filter);

        ScanSettings  scanSettings = new ScanSettings.Builder().build();
        if (enable) { // Stops scanning after a pre-defined scan period.
            // Each new scan, including one from the Scan menu item, drops devices found earlier
            // and keeps only the saved entry.
            addConfiguredDevice();
            // After 10000 ms the scan is stopped with the same permission rules as a manual stop,
            // and the menu switches back to Scan.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R){
                        mBluetoothScanner.stopScan(mScanCallback);
                    } else {
                        if ((checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)== PackageManager.PERMISSION_GRANTED) &&
                                (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                            mBluetoothScanner.stopScan(mScanCallback);
                        }
                    }
                    invalidateOptionsMenu();
                }
            }, SCAN_PERIOD);
            // Set before the start call, so the menu rebuilt at the end shows Stop and the
            // progress view.
            mScanning = true;
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R){
                mBluetoothScanner.startScan(scanFilterList,scanSettings,mScanCallback);
            } else {
                if ((checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)== PackageManager.PERMISSION_GRANTED) &&
                        (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                    mBluetoothScanner.startScan(scanFilterList, scanSettings, mScanCallback);
                }
            }
        } else {
            mScanning = false;
            // The scan was started on the LE scanner, so it is stopped there as well.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R){
                if (mBluetoothScanner != null) {
                    mBluetoothScanner.stopScan(mScanCallback);
                }
            } else {
                if ((checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)== PackageManager.PERMISSION_GRANTED) &&
                        (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                    if (mBluetoothScanner != null) {
                        mBluetoothScanner.stopScan(mScanCallback);
                    }
                }
            }

        }
        // Runs on both paths so the menu always matches mScanning.
        invalidateOptionsMenu();
    }

    /**
     * Matches by address and marks the first match as discovered, a side effect that makes a saved
     * device selectable once a scan sees it; returns false when no listed entry has that address.
     */
    private boolean isDeviceAvailable(BluetoothDevice device) {
        for (HbDevices hbDevice : hbDevices) {
            if (  hbDevice.getDeviceAddress().contentEquals(device.getAddress()) ) {
                hbDevice.setDiscovered(true);  // Mark the known device as discovered.
                return true;
            }
        }
        return false;
    }
    // Device scan callback.
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(device.getName()!= null && device.getName().toUpperCase().startsWith(ZENNOLIX_DEVICE.toUpperCase())) {
                                // Add the new device to the device array
                                if (isDeviceAvailable(device)) {
                                    mLeDeviceListAdapter.notifyDataSetChanged();
                                } else {
                                    bleDevices.add(device);
                                    hbDevices.add(new HbDevices(Utility.renameDevice(device.getName()), device.getAddress(), true));
                                    messageTV.setText("");
                                    mLeDeviceListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User choose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
