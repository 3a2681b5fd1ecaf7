/*
 * Runs a sample session and prints it instead of asserting. It bonds the car, launches the
 * activity, connects and waits for isConnect, then sends three commands 300 ms apart and stops.
 * Next it feeds a five-byte reply and waits until something reaches Unity. Only after close does
 * it drain the sink in 5-byte frames, printing every frame of the session in order, then each
 * Unity message.
 */
package com.obvalix;

import android.bluetooth.BluetoothDevice;

import java.io.InputStream;
import java.io.PipedOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Does Unity's part and no more: launches RCCar_libApi, calls its static methods on a car bonded in
 * Robolectric's Bluetooth shadows, and prints the frames that the car received and what reached
 * UnityPlayer.UnitySendMessage. Run it with: mvn -q test -Dtest=CarExample
 */
@RunWith(RobolectricTestRunner.class)
public class CarExample {

	@Test
	public void driveTheCar() throws Exception {
		BluetoothDevice device = BondedCar.bond("Bluetooth Car");
		Robolectric.buildActivity(RCCar_libApi.class).setup();
		System.out.println("isPairing: " + RCCar_libApi.isPairing());
		RCCar_libApi.startConnected();
		BondedCar.waitFor(RCCar_libApi::isConnect);
		System.out.println("isConnect: " + RCCar_libApi.isConnect());

		int[][] commands = { { 50, 1 }, { 50, 2 }, { -80, 3 } };
		for (int[] command : commands) {
			System.out.println("SendCarCommand(" + command[0] + ", " + command[1] + ")");
			RCCar_libApi.SendCarCommand(command[0], command[1]);
			Thread.sleep(300);
		}
		System.out.println("StopCar()");
		RCCar_libApi.StopCar();

		ShadowBluetoothSocket socket = BondedCar.socket(device);
		PipedOutputStream car = socket.getInputStreamFeeder();
		// Same shape as the reply in RCCar_libApiTest, where 'p' reaches Unity as 112 and (byte)
		// 0xC8 as -56.
		car.write(new byte[] { 'p', 0, 12, 34, (byte) 0xC8 });
		car.flush();
		BondedCar.waitFor(() -> !BondedCar.unityMessages().isEmpty());
		RCCar_libApi.close();
		// Closing the feeder ends the stream that the link's reader is blocked on.
		car.close();

		InputStream sink = socket.getOutputStreamSink();
		byte[] frame = new byte[5];
		while (sink.available() >= frame.length) {
			sink.read(frame);
			System.out.println("the car received: " + BondedCar.hex(frame));
		}
		for (String message : BondedCar.unityMessages()) {
			System.out.println("UnitySendMessage: " + message);
		}
	}
}
