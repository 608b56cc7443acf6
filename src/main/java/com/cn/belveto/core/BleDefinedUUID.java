/*
 * Groups fixed GATT UUIDs: one device service, its data and config characteristics, and the
 * standard Client Characteristic Configuration descriptor (0x2902) that is written to switch
 * notifications on.
 */
package com.cn.belveto.core;

import java.util.UUID;

public class BleDefinedUUID {

    public static class Service{
        public final static UUID DeviceService=UUID.fromString("533361a0-d917-11e4-b086-0002a5d5c51b");
    }
    public static class Characteristic{
        public final static UUID UUID_DATA=UUID.fromString("533361a1-d917-11e4-b086-0002a5d5c51b");
        public final static UUID UUID_CONFIG=UUID.fromString("533361a4-d917-11e4-b086-0002a5d5c51b");
    }
    public static class Descriptor{
        public final static UUID CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
