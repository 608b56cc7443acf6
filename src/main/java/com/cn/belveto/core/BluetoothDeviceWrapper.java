/*
 * Wraps a scanned Bluetooth device with its signal strength, raw advertisement bytes, an alias and
 * a connected flag. Identity comes from the wrapped device alone, so each device appears once in
 * hash sets and equality lookups.
 */
package com.cn.belveto.core;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceWrapper {

    private BluetoothDevice bluetoothDevice;
    private boolean connected;
    private String alias;
    private Integer rssi;
    private byte[] scanRecordContent;

    public BluetoothDeviceWrapper()
    {

    }

    public BluetoothDeviceWrapper(BluetoothDevice bluetoothDevice,Integer rssi,byte[] scanRecordContent) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi=rssi;
        this.scanRecordContent=scanRecordContent;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public byte[] getScanRecordContent() {
        return scanRecordContent;
    }

    public void setScanRecordContent(byte[] scanRecordContent) {
        this.scanRecordContent = scanRecordContent;
    }

    @Override
    public boolean equals(Object obj) {
        // Wrappers are equal whenever their devices are equal, even if rssi, alias or connection
        // state differ; a wrapper from the no-arg constructor has no device and throws
        // NullPointerException here unless compared with itself.
        return this == obj || obj instanceof BluetoothDeviceWrapper && this.bluetoothDevice.equals(((BluetoothDeviceWrapper) obj).bluetoothDevice);
    }

    @Override
    public int hashCode() {
        // Hashes the device only, to agree with equals; it also needs a non-null device.
        return this.bluetoothDevice.hashCode();
    }
}
