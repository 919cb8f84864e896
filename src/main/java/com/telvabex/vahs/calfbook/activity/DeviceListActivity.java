/*
 * Lets the user pick a Bluetooth device. The bonded devices fill one list when the screen is
 * created. The scan button starts discovery, and a broadcast receiver adds each found, unbonded
 * device to a second list. Each row is the name, a newline and the address; a tap cuts the address
 * off the end of the row and returns it with RESULT_OK. The receiver registered in onCreate is
 * unregistered, and discovery cancelled, in onDestroy.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.R;

/**
 * Lists the paired Bluetooth devices and, after a scan, the ones found nearby. Tapping one returns
 * its MAC address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	// A MAC address is the last 17 characters of a row
	private static final int ADDRESS_LENGTH = 17;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);

		// Backing out returns no device
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button hides after one press, so each screen starts discovery from it once.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// Kept as a field because the receiver adds to it later; the paired list is filled once in
		// onCreate.
		mNewDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setUpList(R.id.pairedDevices, R.id.pairedDevicesEmpty, pairedDevicesAdapter);
		setUpList(R.id.newDevices, R.id.newDevicesEmpty, mNewDevicesAdapter);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Found-device and discovery-finished broadcasts both go to mReceiver; the first adds
		// rows, the second restores the title.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			// Row format is name, newline, address; the click listener depends on the address
			// being the last 17 characters.
			pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	private void setUpList(int listId, int emptyId, ArrayAdapter<String> adapter) {
		ListView list = (ListView) findViewById(listId);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(emptyId));
		// Both lists share one click listener, which reads the row text rather than the position.
		list.setOnItemClickListener(mDeviceClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		// A scan that is already running is cancelled first, so each press restarts discovery.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Discovery is costly and no longer needed
			mBtAdapter.cancelDiscovery();

			String info = ((TextView) view).getText().toString();
			Intent intent = new Intent();
			// A standard address is six two-digit hex pairs joined by five colons, 12 + 5 = 17
			// characters, so this yields the address whatever the name's length.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - ADDRESS_LENGTH));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else {
				// The only other action in the filter is discovery finished, which puts the normal
				// title back.
				setTitle(R.string.title_device_list);
			}
		}
	};
}
