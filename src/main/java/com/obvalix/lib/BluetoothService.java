/*
 * Keeps at most one RFCOMM link over the serial port profile and reports every change through the
 * given Handler. connect cancels any earlier link, builds a socket and starts a LinkThread; that
 * thread connects, then loops reading and posts MESSAGE_READ for each chunk. connected and failed
 * only act when the calling thread is still mLinkThread, so a cancelled thread's late reports are
 * dropped. mState and mLinkThread are guarded by this object's lock, while write takes the current
 * link under the lock and writes outside it.
 */
package com.obvalix.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds the one RFCOMM link to the car. A thread of its own connects, then reads the car's bytes;
 * each step is reported to the handler with the message types that RCCar declares.
 */
public class BluetoothService {
	// Debugging
	private static final String TAG = "BluetoothService";
	// Serial port profile
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States: 0 nothing, 1 ready, 2 connecting, 3 connected
	public static final int STATE_NONE = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private int mState = STATE_NONE;
	/**
	 * The thread of the current attempt or link, or null when there is none; connected and failed
	 * compare against this reference.
	 */
	private LinkThread mLinkThread = null;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Every call posts MESSAGE_STATE_CHANGE with the new state in arg1, even when the value does
	 * not change.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(RCCar.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	/**
	 * Drops any attempt or link and waits, ready, for the next connect.
	 */
	public synchronized void start() {
		// cancelLink clears mLinkThread, so when the old thread later calls failed, the identity
		// check ignores it.
		cancelLink();
		setState(STATE_READY);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelLink();
		try {
			// Only builds the socket; the blocking connect happens in LinkThread.run, so this call
			// returns at once.
			BluetoothSocket socket = secure ? device
					.createRfcommSocketToServiceRecord(SPP_UUID) : device
					.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			mLinkThread = new LinkThread(socket, device.getName());
		} catch (IOException e) {
			// No thread was made and cancelLink has just cleared the field, so failed(null, …)
			// passes its check and reports ready plus a toast.
			failed(null, "Unable to connect device");
			return;
		}
		// The thread starts before CONNECTING is posted, but connected and failed need this lock,
		// so the thread cannot report before CONNECTING.
		mLinkThread.start();
		setState(STATE_CONNECTING);
	}

	public void write(byte[] out) {
		LinkThread link;
		// Takes the link under the lock but writes outside it, so a slow write does not block
		// getState, connected or failed.
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			link = mLinkThread;
		}
		try {
			link.mOutStream.write(out);
			mHandler.obtainMessage(RCCar.MESSAGE_WRITE, -1, -1, out)
					.sendToTarget();
		} catch (IOException e) {
			// A write that fails, for example on a link cancelled after the check, is only logged:
			// no state change and no toast.
			Log.e(TAG, "write failed", e);
		}
	}

	private void cancelLink() {
		if (mLinkThread != null) {
			// Closing the socket makes the thread's blocked connect or read throw.
			mLinkThread.cancel();
			mLinkThread = null;
		}
	}

	private synchronized void connected(LinkThread link) {
		if (mLinkThread != link) {
			return;
		}
		setState(STATE_CONNECTED);
		sendText(RCCar.MESSAGE_DEVICE_NAME, RCCar.DEVICE_NAME, link.mDeviceName);
	}

	/**
	 * A failed attempt or a lost link goes back to ready, so that RCCar's timer tries again.
	 */
	private synchronized void failed(LinkThread link, String text) {
		if (mLinkThread != link) {
			return;
		}
		mLinkThread = null;
		setState(STATE_READY);
		sendText(RCCar.MESSAGE_TOAST, RCCar.TOAST, text);
	}

	private void sendText(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private class LinkThread extends Thread {
		private final BluetoothSocket mSocket;
		private final String mDeviceName;
		private OutputStream mOutStream;

		LinkThread(BluetoothSocket socket, String deviceName) {
			mSocket = socket;
			mDeviceName = deviceName;
		}

		public void run() {
			InputStream inStream;
			try {
				mSocket.connect();
				inStream = mSocket.getInputStream();
				// mOutStream is set before connected() takes the lock, and write reads it only
				// after seeing CONNECTED under that lock, so it sees the stream.
				mOutStream = mSocket.getOutputStream();
			} catch (IOException e) {
				cancel();
				failed(this, "Unable to connect device");
				return;
			}
			connected(this);

			try {
				while (true) {
					// A new buffer for each read, since the handler reads it later
					byte[] buffer = new byte[1024];
					int bytes = inStream.read(buffer);
					// The car closing its end gives -1, which is handled like a read error.
					if (bytes < 0) {
						break;
					}
					// arg1 holds the count: a 5-byte reply posts 5, and only the first 5 bytes of
					// the 1024-byte buffer are valid.
					mHandler.obtainMessage(RCCar.MESSAGE_READ, bytes, -1, buffer)
							.sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "read failed", e);
			}
			// Reached on end of stream or on an error; failed is ignored if cancelLink has already
			// replaced or cleared this thread.
			cancel();
			failed(this, "Device connection was lost");
		}

		void cancel() {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
