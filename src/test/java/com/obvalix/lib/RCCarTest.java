/*
 * Records each message posted to a main-looper handler as "what:value" and compares the lists. One
 * test drives RCCar before any link exists. The other drives BluetoothService directly, first
 * through a failed attempt and then through a connect followed by a lost link. In the expected
 * strings, what 1 carries states such as 2 (connecting), 3 (connected) and 1 (ready), 4 carries
 * the device name and 5 a toast.
 */
package com.obvalix.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvalix.BondedCar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** What RCCar and its BluetoothService post to the handler. */
@RunWith(RobolectricTestRunner.class)
public class RCCarTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> posted = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The state for MESSAGE_STATE_CHANGE, else the text under TOAST or DEVICE_NAME
			Object posting = msg.what == RCCar.MESSAGE_STATE_CHANGE ? msg.arg1 : msg.getData()
					.getString(msg.what == RCCar.MESSAGE_TOAST ? RCCar.TOAST : RCCar.DEVICE_NAME);
			posted.add(msg.what + ":" + posting);
		}
	};

	@Test
	public void aCommandBeforeTheLinkIsUpPostsAToast() {
		BondedCar.bond("Bluetooth Car");
		// With no link up, the command is not sent; a toast is posted instead.
		new RCCar(context, handler, "Bluetooth Car").setStopCommand(RCCar.RCCAR_FRONT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("5:You are not connected to a device"), posted);
	}

	@Test
	public void aFailedAttemptAndALostLinkGoBackToReady() throws Exception {
		BluetoothDevice device = BondedCar.bond("Bluetooth Car");
		BluetoothService service = new BluetoothService(context, handler);
		// Closing the shadow socket ahead of time makes the link thread's connect fail.
		device.createRfcommSocketToServiceRecord(null).close();
		service.connect(device, true);
		BondedCar.waitFor(() -> posted.size() == 3);
		// CONNECTING is posted before the thread can report; READY and the toast then come from
		// failed.
		assertEquals(List.of("1:2", "1:1", "5:Unable to connect device"), posted);

		posted.clear();
		// Gives the next connect a fresh socket.
		ShadowBluetoothDevice.reset();
		service.connect(device, true);
		BondedCar.waitFor(() -> service.getState() == BluetoothService.STATE_CONNECTED);
		BondedCar.socket(device).getInputStreamFeeder().close();
		BondedCar.waitFor(() -> service.getState() == BluetoothService.STATE_READY);
		// The state can already read READY before the looper has delivered the last two messages,
		// so the count is awaited too.
		BondedCar.waitFor(() -> posted.size() == 5);
		assertEquals(List.of("1:2", "1:3", "4:Bluetooth Car", "1:1", "5:Device connection was lost"), posted);
	}
}
