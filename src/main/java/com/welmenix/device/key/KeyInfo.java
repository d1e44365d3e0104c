/*
 * Key state returned by keyInfo: serial, PIN retries left, whether the initial PIN still needs
 * changing, and battery. ConnectionTest expects batteryStatus 1 for a reading of 1814 and 0 for
 * 1813.
 */
package com.welmenix.device.key;

public class KeyInfo {

    private int batteryStatus;
    private boolean pinNeedModify;
    private int pinStatus;
    private String keySN;

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public boolean isPinNeedModify() {
        return pinNeedModify;
    }

    public void setPinNeedModify(boolean pinNeedModify) {
        this.pinNeedModify = pinNeedModify;
    }

    public int getPinStatus() {
        return pinStatus;
    }

    public void setPinStatus(int pinStatus) {
        this.pinStatus = pinStatus;
    }

    public String getKeySN() {
        return keySN;
    }

    public void setKeySN(String keySN) {
        this.keySN = keySN;
    }
}
