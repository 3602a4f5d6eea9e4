/*
 * Keeps the scanned devices, one entry per device as ExtendedBluetoothDevice equality decides, and
 * shows each as a row with its name (or "n/a") and address. addOrUpdateDevice changes the list and
 * refreshes the view. getView reuses rows through a ViewHolder tag and sends a tap to selectDevice
 * on the context, which must be an UltimoPairDevicesActivity.
 */
package com.evlelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlelor.main.R;
import com.evlelor.main.UltimoPairDevicesActivity;
import com.evlelor.model.ExtendedBluetoothDevice;

import java.util.ArrayList;

/**
 * The Ultimo scan-result list: one row per device address with its name and address; a tap hands
 * the device to UltimoPairDevicesActivity, which must be the context.
 */
public class DeviceListAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<ExtendedBluetoothDevice>();

	public DeviceListAdapter(Context context, ListView list) {
		mContext = context;
	}

	/**
	 * A device already listed (same address) is replaced, any other is appended.
	 */
	public void addOrUpdateDevice(ExtendedBluetoothDevice device) {
		// indexOf goes by equals, so a newer result for a listed device replaces it in place and
		// keeps its row position.
		int index = mListValues.indexOf(device);
		if (index >= 0) {
			mListValues.set(index, device);
		} else {
			mListValues.add(device);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return mListValues.size();
	}

	public Object getItem(int position) {
		return mListValues.get(position);
	}

	public long getItemId(int position) {
		// Entries are only replaced or appended, never removed, so a position keeps naming the
		// same device.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Only a fresh row is inflated and tagged; a recycled row already carries its holder.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.scandevice_list_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.name = v.findViewById(R.id.scandevice_list_item_deviceName);
			holder.address = v.findViewById(R.id.scandevice_list_item_deviceAddress);
			v.setTag(holder);
		}
		final ExtendedBluetoothDevice extendedDevice = mListValues.get(position);
		ViewHolder holder = (ViewHolder) v.getTag();
		String name = extendedDevice.model.getDeviceName();
		holder.name.setText((name == null) ? "n/a" : name);
		holder.address.setText(extendedDevice.device.getAddress());
		// The listener is set again on every bind so a recycled row never selects the device it
		// showed before.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((UltimoPairDevicesActivity) mContext).selectDevice(extendedDevice.device);
			}
		});
		return v;
	}

	private class ViewHolder {
		private TextView name;
		private TextView address;
	}
}
