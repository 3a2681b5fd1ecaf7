/*
 * Controls a Bluetooth RC car through a BluetoothService. It finds the bonded device whose
 * upper-cased name equals the name given at construction, connects to it, and keeps retrying on a
 * one-second timer. Drive and steering commands edit one shared five-byte frame. A background
 * thread, started by the first setFrontCommand, resends that frame about every 200 ms while
 * connected. Status text goes back to the caller's Handler as MESSAGE_TOAST, and BluetoothService
 * is given the same Handler.
 */
package com.obvalix.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class RCCar {
	// Debugging
	private static final String TAG = "RCCar";
	private Thread mThread;
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	/**
	 * SPEED_LOW is the steering strength written by setFrontCommand; 220 cast to a byte is -36.
	 */
	public static final int SPEED_HEIH = 255;
	public static final int SPEED_LOW = 220;
	// 小车动作编码
	public static final int RCCAR_BG = 0;
	public static final int RCCAR_FRONT = 1;
	public static final int RCCAR_DIRECTION = 2;
	public static final int RCCAR_FRONT_SLOW = 3;
	public static final int RCCAR_FRONT_FAST = 4;
	public static final int RCCAR_BACK_SLOW = 5;
	public static final int RCCAR_BACK_FAST = 6;

	private static final int REQUEST_TYPE_GHCar = 0;// 连接的设备类型
	public static final int RCCAR_DIRECTION_LEFT = 7;// 转方向，往左边打死
	public static final int RCCAR_DIRECTION_RIGHT = 8;// 转方向，往右边打死
	public static final int RCCAR_FRONT_SPEED = 9;// 指定速度行走
	public static final int RCCAR_BACK_SPEED = 10;// 指定速度后退
	
	private String devName;
	private BluetoothAdapter mBluetoothAdapter =  null;

	// Name of the connected device
	private String mConnectedDeviceName = "itemTitle1";
	// Member object for the chat services
	private BluetoothService mBluetoothService = null;

	public Timer timer = new Timer();
	private boolean timerflag = false;

	private Context mContext;
	private Handler mHandler;
	
	private String wVBAT = "p";// 查电压

	public RCCar(Context cnt, Handler handler, String name) {
		this.mContext = cnt;
		this.mHandler = handler;
		// Stored upper-cased to match the upper-cased device names, e.g. "Bluetooth Car" becomes
		// "BLUETOOTH CAR".
		devName = name.toUpperCase();
		create();
	}

	private void create() {

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Returns before creating mBluetoothService, which stays null on devices without
			// Bluetooth.
			toastMessage("Bluetooth is not available");
			return;
		}

		// Initialize the BluetoothService to perform bluetooth connections
		if (mBluetoothService == null) {
			mBluetoothService = new BluetoothService(mContext, mHandler);
		}
	}

	/**
	 * Starts discovery, then asks mBluetoothService to connect to each bonded device with a
	 * matching name while the adapter is enabled. Otherwise it posts a toast for a disabled
	 * adapter, for no match, or for no bonded devices.
	 */
	private void connect() {
		boolean isFound = false;

		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.startDiscovery();
			Set<BluetoothDevice> bondedDevices = mBluetoothAdapter
					.getBondedDevices();
			if (bondedDevices.size() > 0) {
				for (BluetoothDevice temp : bondedDevices) {
					if (temp.getName() != null && temp.getName().toUpperCase().equals(devName)) {
						isFound = true;
						if (mBluetoothAdapter.isEnabled()) {
							BluetoothDevice device = mBluetoothAdapter
									.getRemoteDevice(temp.getAddress());
							mBluetoothService.connect(device, true);
						} else {
							toastMessage("本机蓝牙没有启动");
						}
					}
				}
				if (!isFound) {
					toastMessage("没有找到"+devName+"设备");
				}
			} else {
				toastMessage("没有配对的设备");
			}
		}
	}
	
	/**
	 * True when any bonded device's upper-cased name equals devName; nothing is connected here.
	 */
	public boolean isPairing() {
		boolean isFound = false;
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter
				.getBondedDevices();
		if (bondedDevices.size() > 0) {
			for (BluetoothDevice temp : bondedDevices) {
				if (temp.getName() != null && temp.getName().toUpperCase().equals(devName)) {
					isFound = true;
				}
			}
			if (isFound)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Only STATE_CONNECTED counts; any other state returns false.
	 */
	public boolean isConnect() {
		if (mBluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Connects once now, then checks every second starting after 500 ms. A service in STATE_NONE
	 * is restarted, STATE_READY triggers connect again, and STATE_CONNECTED sets timerflag. A tick
	 * does nothing while the adapter is off.
	 */
	public void startConnected(){
		connect();
		// close nulls the timer, so a restart needs a fresh Timer; a cancelled one would throw on
		// schedule.
		if (timer == null) {
			timer = new Timer();
		}
		
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				if (mBluetoothAdapter.isEnabled()) {
					if (mBluetoothService.getState() == BluetoothService.STATE_NONE) {
						if (mBluetoothService != null) {
							
							mBluetoothService.start();
						}
					}
					if (mBluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
						timerflag = true;
					}
					if (mBluetoothService.getState() == BluetoothService.STATE_READY) {				
						connect();
					}
				}

			}

		}, 500, 1000);
	}
	
	public void close(){
		Log.i("TAG", "close");
		if (timer!=null) {
			timer.cancel();
			timer = null;
		}
	}

	// -------------------------------------------------------------------------------------------------

	public void setStopCommand(int carflag) {
		// Clearing bytes 1 and 2 stops driving, and clearing 3 and 4 centres the steering. The
		// frame goes out once now, and the send thread keeps repeating it. Any other flag changes
		// nothing and only logs.
		switch (carflag) {
		case RCCAR_FRONT:
			messageByte[1] = 0x00;
			messageByte[2] = 0x00;
			sendMessageByte(messageByte);
			break;
		case RCCAR_DIRECTION:
			messageByte[3] = 0x00;
			messageByte[4] = 0x00;
			sendMessageByte(messageByte);
			break;

		default:
			break;
		}

		Log.d("tag", "messageByte[1]=" + messageByte[1] + " messageByte[2] = "
				+ messageByte[2] + " messageByte[3] = " + messageByte[3]
				+ " messageByte[4] = " + messageByte[4]);

	}

	/**
	 * Shared frame: byte 1 is forward speed, 2 reverse speed, 3 left and 4 right. Each command
	 * edits only its own pair, so drive and steering values hold together.
	 */
	private byte[] messageByte = new byte[5];

	/**
	 * The 50 matters only for the two speed flags; steering always uses SPEED_LOW.
	 */
	public void setFrontCommand(int carflag) {

		setFrontCommand(carflag, 50);

	}

	public void setFrontCommand(int carflag, int speed) {

		// Offsets speed by 128 before the byte cast: 50 becomes 178, sent as 0xB2, and 0 becomes
		// 128. Values above 127 wrap, e.g. 200 gives 328, whose low byte is 72.
		speed = speed + 128;
		int dirspeed = SPEED_LOW;

		messageByte[0] = 0x55;

		// Flags other than these four leave bytes 1 to 4 unchanged but still set byte 0 and enable
		// sending.
		switch (carflag) {
		case RCCAR_DIRECTION_LEFT:
			messageByte[3] = (byte) dirspeed;
			messageByte[4] = 0x00;
			break;
		case RCCAR_DIRECTION_RIGHT:
			messageByte[3] = 0x00;
			messageByte[4] = (byte) dirspeed;
			break;
		case RCCAR_FRONT_SPEED:
			messageByte[1] = (byte) speed;
			messageByte[2] = 0x00;
			break;
		case RCCAR_BACK_SPEED:
			messageByte[1] = 0x00;
			messageByte[2] = (byte) speed;
			break;
		}
		Log.d("tag", "messageByte[1]=" + messageByte[1] + " messageByte[2] = "
				+ messageByte[2] + " messageByte[3] = " + messageByte[3]
				+ " messageByte[4] = " + messageByte[4]);
		// Writes nothing itself; the send thread sends the new frame within about 200 ms.
		sendMessageByteEnable(true);
	}

	// -------------------------------------------------------------------------------------------------

	private void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			toastMessage("You are not connected to a device");
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothService to write
			byte[] send = message.getBytes();
			mBluetoothService.write(send);

		}
	}
	
	private void sendMessageByte(byte[] message) {
		// Check that we're actually connected before trying anything
		if (mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			toastMessage("You are not connected to a device");
			return;
		}

		// Tell the BluetoothService to write the bytes
		mBluetoothService.write(message);
	}

	/**
	 * Used by the repeat loop, so a dropped link is logged instead of posting a toast every 200
	 * ms.
	 */
	private void sendMessageByteQuietly(byte[] message) {
		// Check that we're actually connected before trying anything
		if (mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			Log.d(TAG, "连接已断开！");
			return;
		}

		// Tell the BluetoothService to write the bytes
		mBluetoothService.write(message);
	}

	/**
	 * volatile so the send thread sees changes made on the caller's thread.
	 */
	private volatile boolean isFinish = false;
	private volatile boolean flagSend = false;

	/**
	 * @param enable
	 *            false:disable,true:enable
	 */
	private void sendMessageByteEnable(boolean enable) {

		// Only the first call creates the loop thread; later calls just switch flagSend, so false
		// pauses resending without ending the thread.
		if (null == mThread) {
			mThread = new Thread(new Runnable() {

				public void run() {

					while (!isFinish) {

						if (flagSend) {

							sendMessageByteQuietly(messageByte);
						}

						try {
							Thread.sleep(200);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			mThread.start();
		}

		this.flagSend = enable;
	}
	
	/**
	 * Posts the text under the TOAST key with type MESSAGE_TOAST; RCCar_libApi's Handler acts only
	 * on MESSAGE_READ, so it does not show these.
	 */
	public void toastMessage(String _message) {
		
		Message msg = mHandler.obtainMessage(RCCar.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(RCCar.TOAST, _message);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

	}
}
