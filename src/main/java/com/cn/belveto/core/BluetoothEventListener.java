/*
 * Callback contract for a Bluetooth Low Energy client: scan results, connection changes,
 * readiness, write completions, RSSI readings, notifications and characteristic values are each
 * reported through their own method.
 */
package com.cn.belveto.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public interface BluetoothEventListener {

    void deviceFound(BluetoothDevice bluetoothDevice, int rssi,byte[] scanRecordContent);

    void connectingToDevice(BluetoothDevice bluetoothDevice);

    void deviceConnected(BluetoothGatt gatt, BluetoothDevice bluetoothDevice);

    void deviceDisconnected(BluetoothGatt gatt, BluetoothDevice bluetoothDevice);

    void deviceCleared();

    void readyToUse(BluetoothGatt gatt);

    void completeToWrite(boolean success, BluetoothGatt gatt,BluetoothDevice device ,BluetoothGattService service, BluetoothGattCharacteristic characteristic,String value);

    void newRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi);

    void gotNotification(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, BluetoothGattService service, BluetoothGattCharacteristic characteristic);

    /**
     * Passes the characteristic both as the platform object and as separate hex text, raw bytes
     * and a service UUID string, together with an int location and the GATT status.
     */
    void receivedNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice bluetoothDevice, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String hexValue, int location, byte[] allValue, String serviceUUID, int status);


}
