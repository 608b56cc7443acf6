/*
 * getInstance() gives the single instance, which needs a context from initializeBluetooth before
 * connect can work. A connection goes connect, onConnectionStateChange to Connected with
 * deviceConnected, discoverServices, then readyToUse. Characteristic lookups, and so writes and
 * notification setup, succeed only once services are known. A callback whose BluetoothGatt is not
 * the current gatt field is dropped, so events of a closed connection never reach listeners.
 * Listeners hear events through fire; the scan screen's list is refreshed through
 * freshListener.listviewnotify.
 */
package com.cn.belveto.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one class that talks to the Bluetooth LE API: scans, keeps the devices found, holds one GATT
 * connection, discovers its services, turns notifications on and writes. GATT callbacks arrive on
 * a binder thread; every listener call is posted to the main thread, and all list, state and write
 * bookkeeping is done there too. Writes go one at a time: the next starts when the stack reports
 * the previous one done.
 */
public class BluetoothCore {

    private static final String TAG = "BluetoothCore";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Initialized until the first connect, Connecting until the stack reports, Connected after a
     * successful report, and Disconnected after any drop or failed connect.
     */
    public enum BluetoothState {Initialized, Connecting, Connected, Disconnected}

    /** Which screen runs in front; recorded by the screens. */
    public enum BackgroundState {Back_None, Back_Discover}

    private static BluetoothCore instance;

    /**
     * Scan and GATT callbacks post their bookkeeping through this handler onto the main thread's
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can add or remove listeners during fire without breaking the
     * loop.
     */
    private final List<BluetoothEventListener> listeners = new CopyOnWriteArrayList<BluetoothEventListener>();
    private final List<BluetoothDeviceWrapper> devices = new ArrayList<BluetoothDeviceWrapper>();
    /**
     * Keeps insertion order and ignores an address added twice.
     */
    private final Set<String> savedDevices = new LinkedHashSet<String>();
    /**
     * Writes waiting, first in first out, for the one in flight to finish.
     */
    private final LinkedList<Write> writes = new LinkedList<Write>();
    private Context context;
    /**
     * Told after each change to the device list or the connection.
     */
    private DiscoverInterface freshListener;
    private BackgroundState background = BackgroundState.Back_None;
    private volatile BluetoothState state = BluetoothState.Initialized;
    /**
     * volatile: set on the main thread and read by GATT callbacks on a binder thread.
     */
    private volatile BluetoothGatt gatt;
    /**
     * True while one GATT write is in flight. The stack takes one operation at a time, so
     * nextWrite waits until a write callback clears this.
     */
    private volatile boolean writing;
    private BluetoothDeviceWrapper current;
    private boolean scanning;
    /**
     * Created on the first scan and reused, so stopScan passes the same object that started the
     * scan.
     */
    private ScanCallback scanCallback;

    private BluetoothCore() {
    }

    /**
     * synchronized so two threads calling it first cannot create two instances.
     */
    public static synchronized BluetoothCore getInstance() {
        if (instance == null) {
            instance = new BluetoothCore();
        }
        return instance;
    }

    /**
     * Keeps the application context of the first call; later calls change nothing, so listeners,
     * devices and the connection stay.
     */
    public BluetoothCore initializeBluetooth(Context context) {
        // Only the first non-null context is kept, and its application context is used so no
        // activity is held.
        if (this.context == null && context != null) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }
        return this;
    }

    public void addBluetoothEventListener(BluetoothEventListener listener) {
        // A listener added twice is ignored, so each listener gets each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeBluetoothEventListener(BluetoothEventListener listener) {
        listeners.remove(listener);
    }

    public void setOnFreshListener(DiscoverInterface listener) {
        freshListener = listener;
    }

    public void setBackground(BackgroundState background) {
        this.background = background;
    }

    public BluetoothState getBluetoothState() {
        return state;
    }

    public void setBluetoothState(BluetoothState state) {
        this.state = state;
    }

    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothOpen() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isScanning() {
        return scanning;
    }

    /** One wrapper per device found, in the order found. */
    public List<BluetoothDeviceWrapper> getDevices() {
        // A read-only view of the live list, not a copy; it changes as scans add devices.
        return Collections.unmodifiableList(devices);
    }

    public BluetoothDeviceWrapper getCurrentBluetoothDeviceWrapper() {
        return current;
    }

    /** Remembers a device (its address text) that accepted its code. */
    public void addDevice(String device) {
        savedDevices.add(device);
    }

    public Set<String> getSavedDevices() {
        return Collections.unmodifiableSet(savedDevices);
    }

    /**
     * Starts a fresh LE scan: the list is emptied (all but the device being connected) and filled
     * again as devices report. Does nothing while a scan runs or Bluetooth is off.
     */
    public void startScan() {
        BluetoothAdapter adapter = getAdapter();
        if (scanning || adapter == null || !adapter.isEnabled()) {
            return;
        }
        // The list is cleared before scanning so old entries go; the device being connected stays.
        clearDevices();
        scanning = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                // getBluetoothLeScanner can return null, for example while Bluetooth is turning
                // off.
                if (scanner == null) {
                    scanning = false;
                    return;
                }
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            found(result.getDevice(), result.getRssi(),
                                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            Log.e(TAG, "scan failed: " + errorCode);
                            // Cleared so the next startScan call can try again.
                            scanning = false;
                        }
                    };
                }
                scanner.startScan(scanCallback);
            } else {
                // startLeScan returns false when the scan could not start, leaving scanning false.
                scanning = adapter.startLeScan(leScanCallback);
            }
        } catch (SecurityException e) {
            // Without scan permission the call throws SecurityException; the flag is reset so a
            // later call can try again.
            Log.e(TAG, "scan not allowed", e);
            scanning = false;
        }
    }

    public void stopScan() {
        BluetoothAdapter adapter = getAdapter();
        if (!scanning) {
            return;
        }
        // Cleared before the adapter check, so with Bluetooth off the flag still goes false even
        // though nothing can be stopped.
        scanning = false;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null && scanCallback != null) {
                    scanner.stopScan(scanCallback);
                }
            } else {
                adapter.stopLeScan(leScanCallback);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "stopScan", e);
        }
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            found(device, rssi, scanRecord);
        }
    };

    private void found(final BluetoothDevice device, final int rssi, final byte[] record) {
        // Scan results arrive on a binder thread; posting keeps every change to devices on the
        // main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothDeviceWrapper wrapper : devices) {
                    // A device already listed only gets its new signal and record; deviceFound and
                    // listChanged fire only for new devices. Three reports from one device give
                    // one deviceFound.
                    if (wrapper.getBluetoothDevice().equals(device)) {
                        wrapper.setRssi(rssi);
                        wrapper.setScanRecordContent(record);
                        return;
                    }
                }
                devices.add(new BluetoothDeviceWrapper(device, rssi, record));
                fire(new Event() {
                    void to(BluetoothEventListener l) {
                        l.deviceFound(device, rssi, record);
                    }
                });
                listChanged();
            }
        });
    }

    private void clearDevices() {
        // The current device is kept only while a gatt exists, that is, while connected or
        // connecting.
        BluetoothDeviceWrapper keep = gatt != null ? current : null;
        // Nothing to clear, either empty or only the kept device; then no deviceCleared is sent.
        if (devices.isEmpty() || devices.size() == 1 && devices.get(0) == keep) {
            return;
        }
        devices.clear();
        if (keep != null) {
            devices.add(keep);
        }
        // post defers deviceCleared to a later main-thread turn, so listeners hear it after
        // startScan has returned.
        post(new Event() {
            void to(BluetoothEventListener l) {
                l.deviceCleared();
            }
        });
        listChanged();
    }

    /** Connects to the device at this position of getDevices(). */
    public boolean connect(int position) {
        if (position < 0 || position >= devices.size()) {
            return false;
        }
        return connect(devices.get(position).getBluetoothDevice());
    }

    /**
     * Connects to the device, dropping any other connection first. Nothing happens when this
     * device is connected already.
     */
    public boolean connect(final BluetoothDevice device) {
        if (device == null || context == null) {
            Log.e(TAG, "connect: no device or not initialized");
            return false;
        }
        if (gatt != null) {
            // The same device already connected returns true at once. The same device while still
            // connecting is dropped and connected again.
            if (state == BluetoothState.Connected && device.equals(gatt.getDevice())) {
                return true;
            }
            disConnect();
        }
        // Scanning stops before the connection attempt starts.
        stopScan();
        current = null;
        // Reuses the scan's wrapper so its signal and record stay with the current device.
        for (BluetoothDeviceWrapper wrapper : devices) {
            if (wrapper.getBluetoothDevice().equals(device)) {
                current = wrapper;
            }
        }
        if (current == null) {
            // A device the scan never reported, such as one from a stored address, gets a wrapper
            // with no signal or record.
            current = new BluetoothDeviceWrapper(device, null, null);
        }
        state = BluetoothState.Connecting;
        post(new Event() {
            void to(BluetoothEventListener l) {
                l.connectingToDevice(device);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6, TRANSPORT_LE forces an LE link on dual-mode devices; autoConnect
            // false makes a direct attempt.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        // connectGatt returns null when it cannot start. Listeners have already been posted
        // connectingToDevice, and get no event for the failure.
        if (gatt == null) {
            state = BluetoothState.Disconnected;
            return false;
        }
        return true;
    }

    /** Drops the connection; the device stays the current one. */
    public void disConnect() {
        final BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        // Cleared first, so later callbacks for g fail the g != gatt checks and are dropped.
        gatt = null;
        g.disconnect();
        // After close() the stack may send no further callbacks for g, so disconnected() is called
        // here instead of waiting for one.
        g.close();
        disconnected(g);
    }

    /** Drops the connection and forgets the current device (code refused or cancelled). */
    public void disConnectAndForget() {
        disConnect();
        // With current cleared, clearDevices and getConnectedAddress no longer see this device.
        current = null;
    }

    /**
     * Turns notifications of a characteristic on or off: registers locally and writes the 0x2902
     * descriptor. False when not connected or the characteristic is unknown.
     */
    public boolean setNotificationForCharacteristic(UUID service, UUID characteristic, boolean enable) {
        BluetoothGattCharacteristic ch = findCharacteristic(service, characteristic);
        // A non-null characteristic means findCharacteristic saw gatt set and Connected.
        if (ch == null || !gatt.setCharacteristicNotification(ch, enable)) {
            Log.e(TAG, "notification not set for " + characteristic);
            return false;
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(BleDefinedUUID.Descriptor.CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            // The descriptor write is queued like any other so it never overlaps a characteristic
            // write. Without the descriptor, only the local registration is done.
            queue(new Write(null, descriptor, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
        }
        return true;
    }

    /** Writes the text's bytes (UTF-8) to the characteristic. */
    public boolean sendData(UUID service, UUID characteristic, String text) {
        return text != null && write(service, characteristic, text.getBytes(UTF_8));
    }

    /** Writes the bytes to the characteristic; false when not connected or it is unknown. */
    public boolean write(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic ch = findCharacteristic(service, characteristic);
        if (ch == null || value == null) {
            Log.e(TAG, "not written to " + characteristic + ": " + HexUtility.printHEX(value));
            return false;
        }
        // Cloned so later changes to the caller's array do not change the queued value.
        queue(new Write(ch, null, value.clone()));
        return true;
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID service, UUID characteristic) {
        BluetoothGatt g = gatt;
        // Lookups fail until Connected, and getService finds nothing before discovery completes.
        if (g == null || state != BluetoothState.Connected) {
            return null;
        }
        BluetoothGattService s = g.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private void queue(Write write) {
        writes.add(write);
        nextWrite();
    }

    @SuppressWarnings("deprecation")
    private void nextWrite() {
        // Loops so a refused write does not stall the queue. With three queued and the first
        // refused, the second starts, and the loop stops because writing is true.
        while (!writing && gatt != null && !writes.isEmpty()) {
            Write w = writes.removeFirst();
            writing = true;
            boolean started;
            if (w.descriptor != null) {
                w.descriptor.setValue(w.value);
                started = gatt.writeDescriptor(w.descriptor);
            } else {
                w.characteristic.setValue(w.value);
                started = gatt.writeCharacteristic(w.characteristic);
            }
            // A refused write is dropped, not retried, and no completeToWrite is sent for it.
            if (!started) {
                writing = false;
                Log.e(TAG, "write refused: " + HexUtility.printHEX(w.value));
            }
        }
    }

    private void disconnected(final BluetoothGatt g) {
        state = BluetoothState.Disconnected;
        // Pending writes belong to the dropped link and are discarded. writing is reset so the
        // next connection starts with an empty, idle queue.
        writes.clear();
        writing = false;
        if (current != null) {
            current.setConnected(false);
        }
        post(new Event() {
            void to(BluetoothEventListener l) {
                l.deviceDisconnected(g, g.getDevice());
            }
        });
        listChanged();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            Log.d(TAG, "connection state " + newState + " status " + status);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return; // a connection already closed
                    }
                    // A failed connect attempt and a normal disconnect both take the else branch.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        state = BluetoothState.Connected;
                        if (current != null) {
                            current.setConnected(true);
                        }
                        fire(new Event() {
                            void to(BluetoothEventListener l) {
                                l.deviceConnected(g, g.getDevice());
                            }
                        });
                        listChanged();
                        // Services are discovered right after connecting; readyToUse follows in
                        // onServicesDiscovered.
                        g.discoverServices();
                    } else {
                        // Cleared before close, so the event from disconnected() is the last one
                        // for g.
                        gatt = null;
                        g.close();
                        disconnected(g);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed discovery leaves the link connected but without readyToUse, so no
                    // notifications are set up.
                    if (g != gatt || status != BluetoothGatt.GATT_SUCCESS) {
                        Log.e(TAG, "services not discovered: " + status);
                        return;
                    }
                    fire(new Event() {
                        void to(BluetoothEventListener l) {
                            l.readyToUse(g);
                        }
                    });
                }
            });
        }

        /** Called up to Android 12, and by the default of the three-argument form below. */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // The value is read here on the binder thread; changed() copies it before posting.
            changed(g, ch, ch.getValue());
        }

        /** Called from Android 13 on; does not hand on to the two-argument form. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            changed(g, ch, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
            // Cleared right away on the binder thread; the next write starts later, on the main
            // thread.
            if (g == gatt) {
                writing = false;
            }
            // The hex text is taken now, before a later write changes the characteristic's value.
            final String value = HexUtility.printHEX(ch.getValue());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    fire(new Event() {
                        void to(BluetoothEventListener l) {
                            l.completeToWrite(status == BluetoothGatt.GATT_SUCCESS, g, g.getDevice(), ch.getService(), ch, value);
                        }
                    });
                    // Starts the next queued write once the listeners have heard of this one.
                    nextWrite();
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt) {
                writing = false;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Descriptor writes send no listener event; they only release the queue.
                    if (g == gatt) {
                        nextWrite();
                    }
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt g, final int rssi, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                        fire(new Event() {
                            void to(BluetoothEventListener l) {
                                l.newRssiAvailable(g, g.getDevice(), rssi);
                            }
                        });
                    }
                }
            });
        }
    };

    private void changed(final BluetoothGatt g, final BluetoothGattCharacteristic ch, byte[] value) {
        // Copied so the posted task keeps these bytes even if the stack reuses the array; null
        // becomes an empty array.
        final byte[] bytes = value == null ? new byte[0] : value.clone();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (g != gatt) {
                    return;
                }
                final BluetoothGattService service = ch.getService();
                final String serviceUuid = service == null ? null : service.getUuid().toString();
                final String hex = HexUtility.printHEX(bytes);
                fire(new Event() {
                    void to(BluetoothEventListener l) {
                        // Here location is 0 and status is GATT_SUCCESS on every call; each
                        // listener gets the value first, then gotNotification.
                        l.receivedNewValueForCharacteristic(g, g.getDevice(), service, ch, hex, 0, bytes,
                                serviceUuid, BluetoothGatt.GATT_SUCCESS);
                        l.gotNotification(g, g.getDevice(), service, ch);
                    }
                });
            }
        });
    }

    private void listChanged() {
        if (freshListener != null) {
            freshListener.listviewnotify();
        }
    }

    /**
     * Runs on the caller's thread; each call in this class comes from a task already running on
     * the main thread.
     */
    private void fire(Event event) {
        for (BluetoothEventListener listener : listeners) {
            event.to(listener);
        }
    }

    /**
     * Defers the event to a later main-thread turn, after the current work finishes.
     */
    private void post(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fire(event);
            }
        });
    }

    private abstract static class Event {
        abstract void to(BluetoothEventListener l);
    }

    /** A pending write: to a characteristic or to a descriptor. */
    private static class Write {
        /**
         * Exactly one of characteristic and descriptor is set; nextWrite checks descriptor first.
         */
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        final byte[] value;

        Write(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, byte[] value) {
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }
    }
}
