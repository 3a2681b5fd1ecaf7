/*
 * Tests RCCar_libApi's static entry points on an activity launched fresh for each test, with the
 * car bonded under a fixed name. The API keeps its state in static fields, so launch clears car
 * and restores cspeed and cdir, and dropTheLink closes the API and the feeder so that no link
 * thread outlives the test. Connection tests wait on isConnect while the main looper runs; command
 * tests check the frames the car received or the RCCar_API log lines.
 */
package com.obvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Unity's calls, made on the activity that Robolectric launches. */
@RunWith(RobolectricTestRunner.class)
public class RCCar_libApiTest {
	private BluetoothDevice device;

	@Before
	public void launch() throws Exception {
		RCCar_libApi.car = null;
		// The tracker as a fresh launch holds it, read from the class as declared
		Class<?> declared = Class.forName(RCCar_libApi.class.getName(), true, ClassLoader.getSystemClassLoader());
		for (String name : new String[] { "cspeed", "cdir" }) {
			ReflectionHelpers.setStaticField(RCCar_libApi.class, name, ReflectionHelpers.getStaticField(declared, name));
		}
		device = BondedCar.bond("Bluetooth Car");
		Robolectric.buildActivity(RCCar_libApi.class).setup();
	}

	@After
	public void dropTheLink() throws Exception {
		RCCar_libApi.close();
		// Ending the car's stream lets the link thread's read return and the thread exit.
		BondedCar.socket(device).getInputStreamFeeder().close();
	}

	private void connect() throws Exception {
		RCCar_libApi.startConnected();
		BondedCar.waitFor(RCCar_libApi::isConnect);
	}

	@Test
	public void isPairingIgnoresCaseAndIsFalseWithoutTheCar() {
		shadowOf(device).setName("BLUETOOTH car");
		assertTrue(RCCar_libApi.isPairing());
		shadowOf(device).setName("Other Car");
		assertFalse(RCCar_libApi.isPairing());
		// With nothing bonded, the result is false rather than an exception.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		assertFalse(RCCar_libApi.isPairing());
	}

	@Test
	public void startConnectedConnectsAndReconnectsAfterALostLink() throws Exception {
		connect();
		// Ending the stream makes the read return -1, so the link is reported lost and isConnect
		// turns false.
		BondedCar.socket(device).getInputStreamFeeder().close();
		BondedCar.waitFor(() -> !RCCar_libApi.isConnect());
		// The car comes back on a new socket
		ShadowBluetoothDevice.reset();
		// The test makes no further call, so isConnect turning true again shows that the API
		// retried on its own.
		BondedCar.waitFor(RCCar_libApi::isConnect);
	}

	@Test
	public void closeStopsReconnectingUntilStartConnected() throws Exception {
		connect();
		RCCar_libApi.close();
		BondedCar.socket(device).getInputStreamFeeder().close();
		ShadowBluetoothDevice.reset();
		// Leaves time for any retry to happen; isConnect must still be false, and only
		// startConnected brings the link back.
		Thread.sleep(1500);
		assertFalse(RCCar_libApi.isConnect());
		connect();
	}

	@Test
	public void sendCarCommandDrivesBacksAndSteersAndStopCarStops() throws Exception {
		connect();
		ShadowBluetoothSocket car = BondedCar.socket(device);
		RCCar_libApi.SendCarCommand(50, 1);
		// Each awaitFrame waits for its own frame, so the order in which the frames arrive is
		// checked as well.
		BondedCar.awaitFrame(car, "55 B2 00 00 00");
		RCCar_libApi.SendCarCommand(-50, 2);
		BondedCar.awaitFrame(car, "55 00 B2 DC 00");
		RCCar_libApi.SendCarCommand(-50, 3);
		BondedCar.awaitFrame(car, "55 00 B2 00 DC");
		RCCar_libApi.StopCar();
		BondedCar.awaitFrame(car, "55 00 00 00 00");
	}

	@Test
	public void sendCarCommandSendsOnlyWhatChangedSinceLaunchOrStopCar() {
		// No connect is made: the log lines are written even without a link.
		RCCar_libApi.SendCarCommand(50, 2);
		RCCar_libApi.SendCarCommand(50, 1);
		// Stopped and centred as at launch, so speed 1 and left are both new
		RCCar_libApi.StopCar();
		RCCar_libApi.SendCarCommand(1, 2);
		List<String> logs = ShadowLog.getLogsForTag("RCCar_API").stream()
				.map(item -> item.msg).collect(Collectors.toList());
		// (50,2) logs speed and dir, since both differ from launch; (50,1) logs only dir:1. After
		// StopCar, (1,2) logs both again, and every call ends with Trigger.
		assertEquals(List.of("Speed:50", "dir:2", "Trigger", "dir:1", "Trigger", "Speed:1", "dir:2", "Trigger"), logs);
	}

	@Test
	public void theCarsBytesReachUnityAsOnBettery() throws Exception {
		connect();
		PipedOutputStream car = BondedCar.socket(device).getInputStreamFeeder();
		car.write(new byte[] { 'p', 1, 2, 3, (byte) 0xC8 });
		car.flush();
		BondedCar.waitFor(() -> BondedCar.unityMessages()
				.contains("core.OnBettery(112 # 1 # 2 # 3 # -56)"));
	}
}
