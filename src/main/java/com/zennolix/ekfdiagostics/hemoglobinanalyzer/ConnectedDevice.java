/*
 * Holds one shared, mutable record of the currently connected device and its firmware version,
 * created lazily on the first getInstance call. DiscoverActivity reads the device to compare
 * addresses.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

public class ConnectedDevice {
    /**
     * Null until a device is set, so readers check for null before using it.
     */
    private HbDevices connectedDevice = null;
    private int firmwareVersion = 48;

    private static ConnectedDevice instance;
    public  static ConnectedDevice getInstance(){
        if(instance == null){
            instance = new ConnectedDevice();
        }
        return instance;
    }
    public HbDevices getConnectedDevice() {
        return connectedDevice;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setConnectedDevice(HbDevices connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
