package com.telvabex.vahs.calfbook;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.telvabex.vahs.calfbook.activity.DeviceListActivity;

/**
 * Helper class for handling common tasks to activities that need to find and
 * connect to bluetooth devices.
 */
public class BluetoothActivityHelper {

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 91;
	/**
	 * handleIntentResult acts only on these two codes, so they must not clash with other request
	 * codes the host activity uses.
	 */
	private static final int REQUEST_ENABLE_BT = 92;

	private final Activity mActivity;
	protected final BluetoothAdapter mAdapter;
	protected final BluetoothService mService;
	
	/**
	 * Stays null until setMenuItem is called; until then updateMenuIcon does nothing.
	 */
	private MenuItem mMenuItem;
	
	public BluetoothActivityHelper(Activity activity, BluetoothAdapter adapter, BluetoothService service) {		
		mActivity = activity;
		mAdapter = adapter;		
		mService = service;
	}

	/**
	 * Sets the menu item for the BT icon.
	 * 
	 * <p>
	 * Needs to be set to call {@link #updateMenuIcon()} and {@link #updateMenuIcon(int)}.
	 * </p>
	 * 
	 * @param menuItem the menu item to update
	 */
	public void setMenuItem(MenuItem menuItem) {
		mMenuItem = menuItem;
	}
	
	/**
	 * To be called from the {@code onStart} method of an activity.
	 * 
	 * @param listener the callback to update the activity
	 */
	public void onStart(BluetoothService.BluetoothServiceListener listener) {
		mService.setBluetoothServiceListener(listener);		
	}

	/**
	 * To be called from the {@code onStop} method of an activity.
	 * 
	 * @param listener the callback to remove
	 */
	public void onStop(BluetoothService.BluetoothServiceListener listener) {
		mService.removeBluetoothServiceListener(listener);
	}
	
	/**
	 * Gets the current state of the BT connection.
	 * 
	 * @return int, the state of the connection
	 */
	public int getState() {
		return mService.getState();
	}

	/**
	 * Gets the name of the connected device.
	 * 
	 * @return the device name
	 */
	public String getConnectedDeviceName() {
		return mService.getConnectedDeviceName();
	}

	/**
	 * Shows a msg toast in the center of the screen.
	 * 
	 * @param msg the msg to display
	 * @param length 1=long, anything else is short
	 */
	private void makeToast(String msg, int length) {
		Toast t = Toast.makeText(mActivity, msg, length);
		// Length goes straight to Toast.makeText, where 0 is Toast.LENGTH_SHORT and 1 is
		// Toast.LENGTH_LONG.
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	
	/**
	 * Updates the BT icon in the menu.
	 * 
	 * <p>
	 * {@link #setMenuItem(MenuItem)} must be called first.
	 * </p>
	 */
	public void updateMenuIcon() {		
		updateMenuIcon(mService.getState());
	}

	/**
	 * Updates the BT icon in the menu.
	 * 
	 * <p>
	 * {@link #setMenuItem(MenuItem)} must be called first.
	 * </p>
	 * 
	 * @param state the state of the bt connection
	 */
	public void updateMenuIcon(int state) {		
		if (mMenuItem != null) {			
			// Any state other than 0, 1 or 2 leaves the current icon unchanged.
			switch (state) {
				case BluetoothService.STATE_CONNECTED:
					mMenuItem.setIcon(R.drawable.bluetooth_connected);
					break;
					
				case BluetoothService.STATE_CONNECTING:
					mMenuItem.setIcon(R.drawable.bluetooth_connecting);
					break;
	
				case BluetoothService.STATE_NONE:
					mMenuItem.setIcon(R.drawable.bluetooth);
					break;
			}
		}
	}

	/**
	 * Handles the result from the bt stuff intents.
	 * 
	 * @param requestCode Request code
	 * @param resultCode result code
	 * @param data included data
	 */
	public void handleIntentResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE: {
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Only RESULT_OK leads to a connect; a cancelled picker does nothing and data is
				// not read.
				connectDevice(data);
			}
			break;
		}
		case REQUEST_ENABLE_BT: {
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so start the device picker
				Intent serverIntent = new Intent(mActivity, DeviceListActivity.class);
				// Second half of the enable-then-pick chain: this result comes back as
				// REQUEST_CONNECT_DEVICE and ends in connectDevice.
				mActivity.startActivityForResult(serverIntent,
						REQUEST_CONNECT_DEVICE);
			} else {
				// User did not enable Bluetooth or an error occurred
				makeToast("Bluetooth not enabled", Toast.LENGTH_SHORT);
			}
			break;
		}
		}
	}
	
	/**
	 * Enables Bluetooth if it's not already on.
	 * 
	 * <p>
	 * Starts the device scanning if it is already enabled.
	 * 
	 *  Displays an error msg if Bluetooth is not available.
	 * </p>
	 */
	public void enableBluetoothAndScan() {
		// If the adapter is null, then Bluetooth is not supported
		if (mAdapter == null) {
			makeToast("Bluetooth is not available", Toast.LENGTH_LONG);
			return;
		}

		// If BT is not on, request that it be enabled.
		// The device picker is then started from handleIntentResult
		if (!mAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(mActivity, DeviceListActivity.class);
			mActivity.startActivityForResult(serverIntent,
					REQUEST_CONNECT_DEVICE);
		}
	}
	
	/**
	 * Connects to a bluetooth device.
	 * 
	 * @param data Data(Intent) returned from the startActivityForResult with the address of the device included in the payload
	 */
	private void connectDevice(Intent data) {
		// Get the device MAC address
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		
		try {	// will throw exception if address is invalid
			// Get the BluetoothDevice object
			BluetoothDevice device = mAdapter.getRemoteDevice(address);
			
			// Attempt to connect to the device
			mService.connect(device);
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException from the try block, including one from
			// mService.connect, shows this same message.
			makeToast("Invalid Bluetooth address\n\n" + address, Toast.LENGTH_LONG);
		}			
	}	
}
