/*
 * Backs a ListView of scanned Bluetooth devices: callers append devices or clear them, and each
 * change calls notifyDataSetChanged so the list re-reads getCount and getView. Each row shows the
 * device model's name (or "n/a" when it is null) and the device address, and tapping a row passes
 * that row's BluetoothDevice to the hosting PulsePairDeviceThirdActivity's selectDevice.
 */
package com.evlelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlelor.main.PulsePairDeviceThirdActivity;
import com.evlelor.main.R;
import com.evlelor.model.ExtendedBluetoothDevice;

import java.util.ArrayList;

public class PulseDeviceListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<ExtendedBluetoothDevice>();
    private ListView list;
    
    public PulseDeviceListAdapter(Context _context, ListView _list) {
        mContext = _context;
        list = _list;
    }
    
    /**
     * Appends without looking for an existing entry, so a device passed twice shows as two rows.
     */
    public void addOrUpdateDevice(ExtendedBluetoothDevice device) {
        mListValues.add(device);
        notifyDataSetChanged();
    }
    
    public void clearDevices() {
        mListValues.clear();
        notifyDataSetChanged();
    }
    
    public int getCount() {
        return mListValues.size();
    }
    
    /**
     * Returns the boxed position, not the device stored at it.
     */
    public Object getItem(final int position) {
        return position;
    }
    
    public long getItemId(final int position) {
        return position;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = convertView;
        // Only a freshly inflated row gets a ViewHolder tag; recycled rows keep theirs, so the
        // getTag cast below relies on every row having come through this branch.
        if (v == null) {
            v = inflater.inflate(R.layout.scanclingdevice_list_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.name = v.findViewById(R.id.scanclingdevice_list_item_deviceName);
            holder.address = v.findViewById(R.id.scanclingdevice_list_item_deviceAddress);
            v.setTag(holder);
        }
        if (mListValues != null && mListValues.size() > 0) {
            final ExtendedBluetoothDevice extendedDevice = mListValues.get(position);
            ViewHolder holder = (ViewHolder)v.getTag();
            String name = extendedDevice.model.getDeviceName();
            holder.name.setText((name == null) ? "n/a" : name);
            holder.address.setText(extendedDevice.device.getAddress());
        }
        
        // The listener is set again on every bind, so a recycled row captures its current
        // position. mContext must be a PulsePairDeviceThirdActivity, or the cast throws
        // ClassCastException on tap.
        v.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view) {
                ((PulsePairDeviceThirdActivity)mContext).selectDevice(mListValues.get(position).device);
                
            }
        });
        return v;
    }
    
    private class ViewHolder {
        private TextView name;
        private TextView address;
    }
}
