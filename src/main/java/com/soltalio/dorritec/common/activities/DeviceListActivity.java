/*
 * Builds a list of "name\nMAC" strings, starting with the paired devices and adding any that a
 * search finds, and returns the MAC of the tapped entry to the caller. The receiver for found
 * devices stays registered for the activity's whole life, from onCreate to onDestroy. A search
 * runs only after scan and is cancelled when a device is picked or the screen is destroyed.
 */
package com.soltalio.dorritec.common.activities;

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

import com.soltalio.dorritec.common.R;

/**
 * Lists the paired Bluetooth devices, and those found by a search, as "name\nMAC". A tap returns
 * RESULT_OK with the MAC in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

    /**
     * The key under which the caller reads the picked MAC from the result intent.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter adapter;
    private ArrayAdapter<String> devices;

    /**
     * Runs once for each ACTION_FOUND broadcast. An entry identical to one already listed, such as
     * a paired device found again under the same name, is not added twice.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String entry = device.getName() + "\n" + device.getAddress();
            if (devices.getPosition(entry) < 0) {
                devices.add(entry);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.core_choose_device);
        // Leaving without a pick counts as cancelled.
        setResult(RESULT_CANCELED);

        adapter = BluetoothAdapter.getDefaultAdapter();
        devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            devices.add(device.getName() + "\n" + device.getAddress());
        }

        ListView list = (ListView) findViewById(R.id.device_list);
        list.setEmptyView(findViewById(R.id.device_list_empty));
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The search would keep running after the screen closes, so it is stopped before
                // returning.
                adapter.cancelDiscovery();
                String entry = devices.getItem(position);
                // The MAC is the last line of the entry.
                Intent result = new Intent();
                // lastIndexOf keeps this correct even if a name contains a line break: in
                // "Car\n00:11:22:33:44:55" the break is at index 3, so the substring starts at
                // index 4.
                result.putExtra(EXTRA_DEVICE_ADDRESS, entry.substring(entry.lastIndexOf('\n') + 1));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    /**
     * onClick of the search button: adds the devices found nearby to the list.
     */
    public void scan(View v) {
        // Cancelling first means a second press restarts the search instead of overlapping a
        // running one.
        adapter.cancelDiscovery();
        adapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.cancelDiscovery();
        unregisterReceiver(foundReceiver);
    }
}
