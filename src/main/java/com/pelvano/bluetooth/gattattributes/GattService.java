/*
 * Holds the one service UUID and a static table that maps it to a readable label. Unknown UUIDs
 * fall back to a caller-supplied name.
 */
package com.pelvano.bluetooth.gattattributes;

import java.util.HashMap;
import java.util.UUID;

public class GattService {
    public static final UUID NORDIC_RX_SERVICE = UUID.fromString("6e402001-b5a3-f393-e0a9-e50e24dcca9e");


    private static HashMap<UUID, String> attributes = new HashMap();

    static {
        attributes.put(NORDIC_RX_SERVICE, "Nordic Rx Service");

    }

    /**
     * 查找UUID对应的描述
     */
    public static String lookup(UUID uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
