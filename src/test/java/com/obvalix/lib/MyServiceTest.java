/*
 * Tests MyService on an instance from Robolectric.setupService. connect takes the adapter, a
 * BluetoothService and a context. With a device bonded as "RcCar" it reaches STATE_CONNECTED.
 * Otherwise it shows a toast, checked by the text of the latest toast: one for nothing bonded, one
 * for no RCCAR device among the bonded ones, and one for Bluetooth being off.
 */
package com.obvalix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.obvalix.BondedCar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	private final MyService service = Robolectric.setupService(MyService.class);
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Test
	public void everyBindReturnsTheSameBinderOfThatService() {
		IBinder binder = service.onBind(new Intent(service, MyService.class));
		assertSame(binder, service.onBind(new Intent(service, MyService.class)));
		assertSame(service, ((MyService.MyBinder) binder).getService());
	}

	@Test
	public void connectConnectsTheBondedRccarInAnyCase() throws Exception {
		BondedCar.bond("RcCar");
		// The handler posts to the main looper, which waitFor idles, so the state messages get
		// delivered.
		BluetoothService bluetoothService = new BluetoothService(service, new Handler(Looper.getMainLooper()));
		service.connect(adapter, bluetoothService, service);
		BondedCar.waitFor(() -> bluetoothService.getState() == BluetoothService.STATE_CONNECTED);
	}

	@Test
	public void connectToastsWhenNothingOrNoRccarIsBondedOrBluetoothIsOff() {
		// A null BluetoothService is enough here, since each case ends at a toast before any
		// connect.
		service.connect(adapter, null, service);
		assertEquals("没有配对的设备", ShadowToast.getTextOfLatestToast());
		BondedCar.bond("Bluetooth Car");
		service.connect(adapter, null, service);
		assertEquals("没有找到RCCAR设备", ShadowToast.getTextOfLatestToast());
		BondedCar.bond("RCCAR");
		// A matching device is bonded, so the only thing left to report is the disabled adapter.
		shadowOf(adapter).setEnabled(false);
		service.connect(adapter, null, service);
		assertEquals("本机蓝牙没有启动", ShadowToast.getTextOfLatestToast());
	}
}
