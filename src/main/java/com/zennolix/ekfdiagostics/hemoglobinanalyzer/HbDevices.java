/*
 * Holds one Hb device entry: its name, its address and whether it was discovered. The constructor
 * sets all three together, and each can then be read or replaced on its own.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

public class HbDevices {

    private String deviceName;
    private String deviceAddress;
    private boolean isDiscovered;

    /**
     * The discovered flag arrives boxed and is unboxed into a primitive, so passing null throws
     * NullPointerException.
     */
    public HbDevices(String deviceName, String deviceAddress, Boolean isDiscovered){

        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.isDiscovered = isDiscovered;

    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isDiscovered() {
        return isDiscovered;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDiscovered(boolean discovered) {
        isDiscovered = discovered;
    }
}
