/*
 * Stand-in for the DfuService of Nordic's DFU library, which uploads firmware to a device over the
 * air. Neither the device nor that class is here: this service reads the firmware file in BLE-sized
 * packets, sends nothing, and reports its progress through the global broadcasts that
 * YimiDFUManager listens for.
 */
package no.nordicsemi.android.dfu;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DfuService extends IntentService {

	private static final String TAG = "DfuService";

	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
	public static final String EXTRA_FILE_URI = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI";
	public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
	public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";

	/** Bytes of one packet, as a BLE write carries them. */
	private static final int PACKET_SIZE = 20;

	public DfuService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		String path = intent.getStringExtra(EXTRA_FILE_PATH);
		Uri uri = intent.getParcelableExtra(EXTRA_FILE_URI);
		byte[] firmware;
		try {
			firmware = read(path != null ? new FileInputStream(path) : getContentResolver().openInputStream(uri));
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot read the firmware for " + address, e);
			sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_DATA, 0));
			return;
		}
		int percent = 0;
		for (int sent = 0; sent < firmware.length; sent += PACKET_SIZE) {
			int now = (int) (Math.min(sent + PACKET_SIZE, firmware.length) * 100L / firmware.length);
			// A packet may pass several whole percents of a small file: each is reported.
			while (percent < now) {
				percent++;
				sendBroadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_DATA, percent));
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			if (out.size() == 0) {
				throw new IOException("empty firmware file");
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
