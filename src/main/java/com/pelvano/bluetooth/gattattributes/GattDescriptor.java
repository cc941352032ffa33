package com.pelvano.bluetooth.gattattributes;

import java.util.UUID;

public class GattDescriptor {
    /**
     * Client Characteristic Configuration Descriptor: writing it turns a characteristic's
     * notifications on or off.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
