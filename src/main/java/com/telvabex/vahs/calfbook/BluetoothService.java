package com.telvabex.vahs.calfbook;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Keeps the one serial (SPP) connection to the Bluetooth RFID reader and turns what the reader sends
 * into tag reads. Each line the reader sends is one read; a read of 9 or more digits gives the CCIA
 * tag as its last 9 digits. Every callback is delivered on the main thread to the listener of the
 * screen in front.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";

	// Standard serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Connection states, as BluetoothActivityHelper reads them
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	public interface BluetoothServiceListener {
		void onBluetoothRfidRead(String ccia);

		void onBluetoothInvalidRead(String data);

		void onBluetoothStateChanged(int state, String deviceName);

		void onBluetoothError(String message);
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothServiceListener mListener;
	private volatile int mState = STATE_NONE;
	private String mDeviceName;
	private ConnectionThread mConnectionThread;

	public BluetoothService(Context context) {
		mContext = context;
	}

	public void setBluetoothServiceListener(BluetoothServiceListener listener) {
		mListener = listener;
	}

	/**
	 * Clears the listener only if it is still the given one: the next screen's onStart runs before
	 * the last one's onStop.
	 */
	public void removeBluetoothServiceListener(BluetoothServiceListener listener) {
		if (mListener == listener) {
			mListener = null;
		}
	}

	public int getState() {
		return mState;
	}

	public String getConnectedDeviceName() {
		return mDeviceName;
	}

	/**
	 * Connects to the reader, dropping any connection that is open.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (mConnectionThread != null) {
			mConnectionThread.cancel();
		}
		mDeviceName = device.getName();
		setState(STATE_CONNECTING);
		mConnectionThread = new ConnectionThread(device);
		mConnectionThread.start();
	}

	private void setState(final int state) {
		mState = state;
		final String deviceName = mDeviceName;
		post(new Delivery() {
			public void deliver(BluetoothServiceListener listener) {
				listener.onBluetoothStateChanged(state, deviceName);
			}
		});
	}

	private interface Delivery {
		void deliver(BluetoothServiceListener listener);
	}

	/**
	 * Runs the delivery on the main thread for whichever listener is current then.
	 */
	private void post(final Delivery delivery) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					delivery.deliver(mListener);
				}
			}
		});
	}

	private void onLine(final String line) {
		final String digits = line.replaceAll("\\s", "");
		post(new Delivery() {
			public void deliver(BluetoothServiceListener listener) {
				if (digits.matches("\\d{9,}")) {
					listener.onBluetoothRfidRead(digits.substring(digits.length() - 9));
				} else {
					listener.onBluetoothInvalidRead(line);
				}
			}
		});
	}

	private void onFailure(final String message) {
		post(new Delivery() {
			public void deliver(BluetoothServiceListener listener) {
				listener.onBluetoothError(message);
			}
		});
		setState(STATE_NONE);
	}

	private class ConnectionThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;
		private volatile boolean mCancelled;

		ConnectionThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
			if (adapter != null) {
				// Discovery slows a connection down
				adapter.cancelDiscovery();
			}
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				if (!mCancelled) {
					onFailure("Unable to connect device");
				}
				return;
			}
			if (mCancelled) {
				cancel();
				return;
			}
			setState(STATE_CONNECTED);
			StringBuilder line = new StringBuilder();
			try {
				InputStream in = mSocket.getInputStream();
				int c;
				while ((c = in.read()) != -1 && !mCancelled) {
					if (c == '\r' || c == '\n') {
						if (line.length() > 0) {
							onLine(line.toString());
							line.setLength(0);
						}
					} else {
						line.append((char) c);
					}
				}
				throw new IOException("end of stream");
			} catch (IOException e) {
				if (!mCancelled) {
					Log.e(TAG, "connection lost", e);
					onFailure("Device connection was lost");
				}
			}
		}

		void cancel() {
			mCancelled = true;
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
