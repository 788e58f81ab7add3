/*
 * A plain holder whose fields start as empty strings, so a device read from an empty table still
 * gives non-null strings.
 */
package com.lanratra.ibraceletplus.rswaves.bean;

/**
 * A bracelet: its Bluetooth name and MAC address, and the nickname field that holds the
 * firmware version the bracelet reported (hard + soft version + "V" + firmware number).
 */
public class BleDeviceItem {
    private String bleDeviceName = "";
    /**
     * The MAC address; the database helper stores it as device_info's primary key, and screens use
     * it as macid.
     */
    private String bleDeviceAddress = "";
    /**
     * Saved in device_info's nickname column and read back, with NULL turned into "".
     */
    private String nickname = "";

    public String getBleDeviceName() {
        return bleDeviceName;
    }

    public void setBleDeviceName(String bleDeviceName) {
        this.bleDeviceName = bleDeviceName;
    }

    public String getBleDeviceAddress() {
        return bleDeviceAddress;
    }

    public void setBleDeviceAddress(String bleDeviceAddress) {
        this.bleDeviceAddress = bleDeviceAddress;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
