/*
 * Lets the user pick a Bluetooth device. The result is RESULT_CANCELED until a row is tapped, so
 * leaving by Back returns no choice. Bonded devices are listed first, and devices found by a scan
 * are added through an ACTION_FOUND receiver. mDevices and mNames grow in the same order, so a
 * list position maps straight to its device. Without an adapter the list stays empty and no
 * receiver is registered.
 */
package com.torvelix.BlueMobile;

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
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices, and the ones found after a scan. Tapping one returns
 * RESULT_OK with its address and name.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";

	private BluetoothAdapter mAdapter;
	/**
	 * Kept parallel to mNames; a tapped row's position indexes this list.
	 */
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setResult(Activity.RESULT_CANCELED);

		mNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.lstDevices);
		list.setAdapter(mNames);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mAdapter != null) {
					// Any scan started by the button is stopped before the result is returned.
					mAdapter.cancelDiscovery();
				}
				BluetoothDevice device = mDevices.get(position);
				Intent result = new Intent();
				result.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
				result.putExtra(EXTRA_DEVICE_NAME, device.getName());
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter == null) {
			// Returning here leaves the scan button without a listener and the receiver
			// unregistered; onDestroy uses the same null check.
			return;
		}
		for (BluetoothDevice device : mAdapter.getBondedDevices()) {
			addDevice(device);
		}
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		Button scan = (Button) findViewById(R.id.btnScan);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.startDiscovery();
			}
		});
	}

	private void addDevice(BluetoothDevice device) {
		// BluetoothDevice equality compares addresses, so a bonded device found again by a scan is
		// not listed twice.
		if (!mDevices.contains(device)) {
			mDevices.add(device);
			mNames.add(device.getName() + "\n" + device.getAddress());
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) {
				addDevice(device);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the condition under which the receiver was registered.
		if (mAdapter != null) {
			mAdapter.cancelDiscovery();
			unregisterReceiver(mReceiver);
		}
	}
}
