package com.torvelix.BlueMobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial-port (RFCOMM) link to the ECG recorder. It connects on one thread and reads on another,
 * and reports its state and every chunk of received bytes to the live screen's Handler:
 * MESSAGE_STATE_CHANGE with the new state in arg1, MESSAGE_READ with the byte count in arg1 and a
 * copy of the read buffer in obj.
 */
public class BluetoothChatService {

	/**
	 * Set when a test starts from the patient form, so the link is used for a new recording.
	 */
	public static boolean flgStart = false;

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private int mState = STATE_NONE;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothChatService(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BluetoothChat.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized void connect(BluetoothDevice device) {
		stopThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	/**
	 * Closes the link.
	 */
	public synchronized void stop() {
		stopThreads();
		setState(STATE_NONE);
	}

	private void stopThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Sends the bytes when connected. Command builders return null for commands they do not
	 * build, so null is ignored.
	 */
	public void write(byte[] out) {
		ConnectedThread thread;
		synchronized (this) {
			if (mState != STATE_CONNECTED || out == null) {
				return;
			}
			thread = mConnectedThread;
		}
		thread.write(out);
	}

	private synchronized void connectionEnded(Thread thread) {
		if (thread == mConnectThread || thread == mConnectedThread) {
			mConnectThread = null;
			mConnectedThread = null;
			setState(STATE_NONE);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				mSocket.connect();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "connect failed: " + e.getMessage());
				cancel();
				connectionEnded(this);
				return;
			}
			connected(mSocket);
		}

		void cancel() {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
				Log.e("BluetoothChatService", "close failed: " + e.getMessage());
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mIn;
		private OutputStream mOut;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mIn = socket.getInputStream();
				mOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "streams failed: " + e.getMessage());
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					int bytes = mIn.read(buffer);
					if (bytes < 0) {
						break;
					}
					mHandler.obtainMessage(BluetoothChat.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
				}
			} catch (IOException e) {
				Log.d("BluetoothChatService", "read ended: " + e.getMessage());
			}
			connectionEnded(this);
		}

		void write(byte[] out) {
			try {
				mOut.write(out);
				mOut.flush();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "write failed: " + e.getMessage());
			}
		}

		void cancel() {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "close failed: " + e.getMessage());
			}
		}
	}
}
