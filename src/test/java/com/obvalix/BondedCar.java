/*
 * Helpers that put Robolectric's Bluetooth shadows into a known state and read back what happened.
 * bond must come first: it turns the default adapter on and makes one named device the only bonded
 * device. The shadow socket's output sink then holds the frames that were written, and its input
 * feeder plays the car. waitFor drives the main looper so that posted Handler messages run, and
 * awaitFrame and unityMessages read the results.
 */
package com.obvalix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

/**
 * The car in Robolectric's Bluetooth shadows: one device, bonded with Bluetooth on, whose socket
 * carries the frames sent to it and the bytes it sends back.
 */
public class BondedCar {

	public static BluetoothDevice bond(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		// The bonded set is replaced, not added to, so only the latest name is bonded.
		shadowOf(adapter).setBondedDevices(Set.of(device));
		return device;
	}

	/** The one socket that the shadow device hands out. */
	public static ShadowBluetoothSocket socket(BluetoothDevice device) throws IOException {
		return shadowOf(device.createRfcommSocketToServiceRecord(null));
	}

	/** Idles the main looper until the condition holds, for at most five seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Idling runs the messages already posted to the main looper before the condition is
			// checked, and the 10 ms sleep gives the link thread time to run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Reads the frames that the car received until one reads as expected, such as "55 B2 00 00 00". */
	public static void awaitFrame(ShadowBluetoothSocket socket, String expected) throws Exception {
		InputStream sink = socket.getOutputStreamSink();
		byte[] frame = new byte[5];
		waitFor(() -> {
			try {
				// Reads only whole 5-byte frames, and frames before the match are consumed, so the
				// next call starts after the matched frame.
				while (sink.available() >= frame.length) {
					sink.read(frame);
					if (hex(frame).equals(expected)) {
						return true;
					}
				}
				return false;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	public static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// For a Byte argument, %02X gives two hex digits even when the byte is negative:
			// (byte) 0xC8 prints as C8. trim drops the last space.
			text.append(String.format("%02X ", b));
		}
		return text.toString().trim();
	}

	/** What reached UnityPlayer.UnitySendMessage. */
	public static List<String> unityMessages() {
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
				.collect(Collectors.toList());
	}
}
