package com.cn.belveto.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.belveto.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The devices found by the scan, one row each (name, address, signal), with a check mark on the
 * device at currentDeviceAddress. Change it on the main thread, then notifyDataSetChanged.
 */
public class BleDevicesAdapter extends BaseAdapter {

	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private final Map<String, Integer> rssiValues = new HashMap<String, Integer>();
	private Context context;
	/** Address of the connected device, or null. */
	public String currentDeviceAddress;

	public void setContext(Context context) {
		this.context = context;
	}

	/** Adds a device not listed yet; a listed one only gets its new signal strength. */
	public void addDevice(BluetoothDevice device, int rssi) {
		if (!devices.contains(device)) {
			devices.add(device);
		}
		rssiValues.put(device.getAddress(), rssi);
	}

	/** Drops every device but those in the list (null or empty drops all). */
	public void clearButDevices(List<BluetoothDevice> keep) {
		Iterator<BluetoothDevice> it = devices.iterator();
		while (it.hasNext()) {
			BluetoothDevice device = it.next();
			if (keep == null || !keep.contains(device)) {
				it.remove();
				rssiValues.remove(device.getAddress());
			}
		}
	}

	/** The device at this row, or null when there is none. */
	public BluetoothDevice getDevice(int position) {
		return position >= 0 && position < devices.size() ? devices.get(position) : null;
	}

	public void removeDevice(int position) {
		if (position >= 0 && position < devices.size()) {
			rssiValues.remove(devices.remove(position).getAddress());
		}
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context != null ? context : parent.getContext())
					.inflate(R.layout.item_bluetooth_device, parent, false);
			holder = new ViewHolder();
			holder.deviceName = (TextView) view.findViewById(R.id.device_name);
			holder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
			holder.deviceRssi = (TextView) view.findViewById(R.id.device_rssi);
			holder.imgCheck = (ImageView) view.findViewById(R.id.img_check);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		BluetoothDevice device = devices.get(position);
		String name = device.getName();
		if (name != null && name.length() > 0) {
			holder.deviceName.setText(name);
		} else {
			holder.deviceName.setText(R.string.unknown_device);
		}
		holder.deviceAddress.setText(device.getAddress());
		Integer rssi = rssiValues.get(device.getAddress());
		holder.deviceRssi.setText(rssi == null ? "" : rssi + " dBm");
		holder.imgCheck.setVisibility(device.getAddress().equals(currentDeviceAddress) ? View.VISIBLE : View.GONE);
		return view;
	}

	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		TextView deviceRssi;
		ImageView imgCheck;
	}
}
