/*
 * Holds the two characteristic UUIDs used for data exchange and a static table that maps each one
 * to a readable label for display.
 */
package com.pelvano.bluetooth.gattattributes;

import java.util.HashMap;
import java.util.UUID;

public class GattCharacteristic {
    public static final UUID NORDIC_TX_DATA = UUID.fromString("6e402002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NORDIC_RX_DATA = UUID.fromString("6e402003-b5a3-f393-e0a9-e50e24dcca9e");

    private static HashMap<UUID, String> attributes = new HashMap();

    static {
        attributes.put(NORDIC_TX_DATA, "Nordic Tx Data");
        attributes.put(NORDIC_RX_DATA, "Nordic Rx Data");
    }

    /**
     * 查找UUID对应的描述
     */
    public static String lookup(UUID uuid, String defaultName) {
        // Any UUID not registered in the static block, null included, gets the caller's
        // defaultName back.
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
