package com.cn.belveto;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.cn.belveto.core.BleDefinedUUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

/**
 * Plays the vehicle over Robolectric's Bluetooth shadows: it advertises, offers the device service
 * when the app connects, and answers through the app's own BluetoothGattCallback.
 */
public final class Vehicle {

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCharacteristic config;

    /** A vehicle in range: the next LE scan finds it. */
    public Vehicle(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
    }

    /** Accepts the connection the app asked for with connectGatt. */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BleDefinedUUID.Service.DeviceService,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleDefinedUUID.Characteristic.UUID_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        config = new BluetoothGattCharacteristic(BleDefinedUUID.Characteristic.UUID_CONFIG,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        config.addDescriptor(new BluetoothGattDescriptor(BleDefinedUUID.Descriptor.CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(config);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(config);
        shadowGatt.notifyConnection(device.getAddress());
        Host.idle();
    }

    /** A text reply such as CODE_OK. */
    public void reply(String text) {
        notify(text.getBytes());
    }

    /** A 6-byte frame AA cmd H L chk BB. */
    public void frame(int command, int high, int low) {
        notify(new byte[]{(byte) 0xAA, (byte) command, (byte) high, (byte) low,
                (byte) (command + high + low), (byte) 0xBB});
    }

    public void notify(byte[] value) {
        config.setValue(value);
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, config, value);
        Host.idle();
    }

    /** What the app wrote last, as upper-case hex. */
    public String lastHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : shadowGatt.getLatestWrittenBytes()) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** What the app wrote last, as text. */
    public String lastText() {
        return new String(shadowGatt.getLatestWrittenBytes());
    }

    public void goAway() {
        shadowGatt.notifyDisconnection(device.getAddress());
        Host.idle();
    }
}
