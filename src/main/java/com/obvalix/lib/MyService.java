/*
 * Bound Android service that searches the bonded Bluetooth devices for one named "RCCAR" and hands
 * it to a BluetoothService to connect, reporting failures as toasts. Clients bind to get a
 * MyBinder, whose getService returns this instance so they can call connect and the setters
 * directly. Its timer is cancelled when the service is destroyed.
 */
package com.obvalix.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;
import java.util.Timer;

public class MyService extends Service {

	public Context mContext = null;
	public Handler mHandler = null;
	public Timer timer = new Timer();

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void onCreate() {

	}
	
	/**
	 * Starts discovery, then matches bonded names case-insensitively. Each match connects while
	 * the adapter is on, so two matching devices mean two connect calls. A null adapter does
	 * nothing and shows no toast.
	 */
	public void connect(BluetoothAdapter mBluetoothAdapter,BluetoothService mBluetoothService,Context context) {
		boolean isFound = false;	
		if (mBluetoothAdapter != null) {			
			mBluetoothAdapter.startDiscovery();
			Set<BluetoothDevice> bondedDevices = mBluetoothAdapter
					.getBondedDevices();
			if (bondedDevices.size() > 0) {
				for (BluetoothDevice temp : bondedDevices) {
					if (temp.getName() != null && temp.getName().toUpperCase().equals("RCCAR")) {
						isFound = true;
						if (mBluetoothAdapter.isEnabled()) {
							BluetoothDevice device = mBluetoothAdapter
									.getRemoteDevice(temp.getAddress());
							mBluetoothService.connect(device, true);
						} else {
							Toast.makeText(getApplicationContext(), "本机蓝牙没有启动",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				if (!isFound) {
					Toast.makeText(getApplicationContext(), "没有找到RCCAR设备",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "没有配对的设备",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// One binder is built lazily and returned for every bind.
		if (result==null) {
			result = new MyBinder();
		}		
		return result;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i("TAG", "onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("TAG", "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.i("TAG", "onDestroy");
		// Nulled after cancel because a cancelled Timer cannot schedule again.
		if (timer!=null) {
			timer.cancel();
			timer = null;
		}
		
	}

	public class MyBinder extends Binder {
		public MyService getService() {
			return MyService.this;
		}
	}
	
	public IBinder result = null;
}
