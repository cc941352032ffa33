/*
 * Maps a service UUID and a characteristic UUID to the Handler registered for them, through a
 * two-level map whose per-service level is created on first add.
 */
package com.pelvano.bluetooth.connection;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class CharacteristicHandlersContainer {

	private HashMap<UUID, HashMap<UUID, Handler>> mHandler = new HashMap<UUID, HashMap<UUID, Handler>>();

	public void addHandler(UUID service, UUID charac, Handler handler) {
		HashMap<UUID, Handler> handlerMaps = mHandler.get(service);

		if (handlerMaps == null) {
			handlerMaps = new HashMap<UUID, Handler>();
			mHandler.put(service, handlerMaps);
		}
		// A second add for the same pair replaces the earlier handler.
		handlerMaps.put(charac, handler);
	}
	
	public void removeHandler(UUID service, UUID charac) {
		HashMap<UUID, Handler> handlerMaps = mHandler.get(service);
		if(handlerMaps != null) {
			// The per-service map stays in place even when it becomes empty.
			handlerMaps.remove(charac);
		}	
	}

	public Handler getHandler(UUID service, UUID charac) {
		HashMap<UUID, Handler> handlerMaps = mHandler.get(service);
		if(handlerMaps != null) {
			return handlerMaps.get(charac);
		}
		return null;
	}
}
