/*
 * Runs a Bluetooth LE scan that starts as soon as an instance is built. With a remembered device
 * address it hands that one device to a ScanInterface; with none it reports name-matched devices
 * to a ScanEventListener. A Timer task fires once, 30 seconds after the scan starts, stops the
 * scan and broadcasts a not-found action if count is still zero. stopScanning cancels that same
 * timer, so finding the remembered device early prevents the broadcast. decodescan, hextoString
 * and bytesToHex turn hex text of advertising data into the uuid, name, power and manufacturer
 * fields.
 */
package com.evlelor.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.ScanDataModel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanDevices {

	protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	String storedDeviceName = "";
	String storedDeviceMac = "";
	String uuid = "";
	int transmissionpower = 0;
	String devicename = null;
	String comp_spe = "";
	/**
	 * Number of matching devices seen since the scan started. The timer task reads it to decide on
	 * the not-found broadcast, and stopScanning resets it to 0.
	 */
	int count = 0;
	private BluetoothAdapter mBluetoothAdapter;
	private ArrayList<String> scanDeviceAddressList;
	private Context context;
	public ScanInterface scaninterface;
	public ScanEventListener scanlistener;
	private ScheduleTask scheduleTask;
	private Timer timer;
	public DBHelper dbhelper;

	/**
	 * Connect mode: results go to actor, and the address read from dbhelper picks the single
	 * wanted device. Scanning starts before the constructor returns.
	 */
	@SuppressLint("NewApi")
	public ScanDevices(Context mcontext, BluetoothDeviceActor actor,
			DBHelper db) {
		BluetoothManager mbluetoothmanager = (BluetoothManager) mcontext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mbluetoothmanager.getAdapter();
		scanDeviceAddressList = new ArrayList<String>();
		context = mcontext;
		dbhelper = db;
		storedDeviceMac = dbhelper.getDeviceMac();
		this.scaninterface = actor;
		scanLEDevice(true);
	}

	/**
	 * Listener mode: the context itself must implement ScanEventListener or the cast throws
	 * ClassCastException. Scanning starts at once.
	 */
	public ScanDevices(Context mcontext,DBHelper db) {
		BluetoothManager mbluetoothmanager = (BluetoothManager) mcontext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mbluetoothmanager.getAdapter();
		scanDeviceAddressList = new ArrayList<String>();
		context = mcontext;
		dbhelper = db;
		storedDeviceMac = dbhelper.getDeviceMac();
		this.scanlistener = (ScanEventListener) mcontext;
		scanLEDevice(true);
	}

	@SuppressLint("NewApi")
	private void scanLEDevice(final boolean enable) {
		if (enable) {
			timer = new Timer();
			scheduleTask = new ScheduleTask();
			// First and only run comes after 30 s. The task cancels the timer when it runs, so the
			// 5,000,000 ms period never repeats it.
			timer.schedule(scheduleTask, 30 * 1000, 5000000);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Cancels the pending timeout before stopping the scan, so no not-found broadcast follows. Any
	 * exception is logged rather than thrown.
	 */
	public void stopScanning() {
		try {
			count = 0;
			scheduleTask.cancel();
			timer.cancel();
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		} catch (Exception e) {
			Log.e("StopScanning", e.getMessage());
		}
	}

	private void broadcastUpdate(final String action) {
		context.sendBroadcast(new Intent(action));
	}


	/**
	 * Walks hex text of advertising data as length-type-value structures: two hex digits of length
	 * (counting the type byte plus data), two of type, then length-1 data bytes. For
	 * "02010603031234" the first has length 2 and type 01, which is ignored, so i moves 0+2+4=6.
	 * The second has length 3 and type 03, so uuid becomes "1234" and i reaches 14, the string
	 * length, ending the loop. Later structures of the same kind overwrite earlier values.
	 */
	public void decodescan(String data) {
		int datalength = 0;
		int i = 0;
		int j = 2;
		while (datalength != data.length()) {
			int length = Integer.parseInt(data.substring(i, i + j), 16);
			int type = Integer.parseInt(data.substring(i + j, i + j + 2), 16);
			switch (type) {

			// Service UUID lists
			case 0x02:
				uuid = data.substring(i + j + 2, i + j + length * 2);
				break;

			case 0x03:
				uuid = data.substring(i + j + 2, i + j + length * 2);
				break;

			case 0x04:
				uuid = data.substring(i + j + 2, i + j + length * 2);
				break;

			case 0x05:

				uuid = data.substring(i + j + 2, i + j + length * 2);
				break;

			case 0x06:

				uuid = data.substring(i + j + 2, i + j + length * 2);
				break;

			case 0x07:

				uuid = data.substring(i + j + 2, i + j + length * 2);
				break;

			// Complete local name
			case 0x09:
				devicename = hextoString(data.substring(i + j + 2, i + j + length
						* 2));
				break;

			// Transmission power level
			case 0x0a:
				transmissionpower = Integer.parseInt(
						data.substring(i + j + 2, i + j + length * 2), 16);
				// Narrows to a signed byte because the power level is signed: "F4" parses to 244
				// and becomes -12.
				transmissionpower = (byte) transmissionpower;
				break;
			case 0xff:
				comp_spe = data.substring(i + j + 2, i + j + length * 2);
				break;

			}
			// Skips the two length digits plus length bytes of type and data.
			i = i + j + length * 2;
			datalength = i;
			// Parsing ends at the first zero length.
			if (length == 0) {
				break;
			}
		}

	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			String deviceName = device.getName();
			// Devices are deduplicated by address, so each one is handled once in this scan.
			if (scanDeviceAddressList == null
					|| !scanDeviceAddressList.contains(device.getAddress())) {
				// The address list is created only in the constructor and never cleared, so a
				// device seen once stays ignored for this object's lifetime.
				scanDeviceAddressList.add(device.getAddress());

				// With a remembered address only that device counts. Otherwise any device whose
				// name starts with one of the two prefixes is reported.
				if (!storedDeviceMac.equalsIgnoreCase("")) {
					if (storedDeviceMac.equalsIgnoreCase(device.getAddress())) {
						count++;
						// Stops before handing over so the timeout cannot fire. Resetting count to
						// 0 here has no effect once the timer is cancelled.
						stopScanning();
						scaninterface.connectedDevice(device);
					}
				} else {
					if (deviceName!=null&&(deviceName.startsWith("PR125")||deviceName.startsWith("PR124"))) {
						// Counted even when no listener is set, so the timeout still treats the
						// scan as having found something.
						count++;
						if (scanlistener != null) {

							ScanDataModel scanData = new ScanDataModel();
							scanData.setDeviceMacaddress(device.getAddress());
							scanData.setDeviceName(device.getName());
							scanData.setDeviceRssi(rssi);
							scanlistener.onScanDevices(scanData,device);

						}
					}
				}
			}

		}

	};

	/**
	 * Turns each pair of hex digits into one char code, so "4142" gives "AB". An odd-length input
	 * makes the last substring throw.
	 */
	public String hextoString(String hex) {
		// decode pairs of hex digits into characters
		StringBuilder output = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			output.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}

		return output.toString();
	}

	/**
	 * Writes each byte's high nibble, then its low nibble, as uppercase hex. Masking with 0xFF
	 * keeps negative bytes in 0–255, so -12 becomes "F4".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Timeout task that runs once on the Timer's thread. It broadcasts not-found only when count
	 * is 0, then stops the scan and cancels both the timer and itself.
	 */
	class ScheduleTask extends TimerTask {

		@Override
		public void run() {

			if (count == 0) {
				broadcastUpdate("COM.EVLELOR.COMMON.ACTION_DEVICE_NOT_FOUND");

			}
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			timer.cancel();
			scheduleTask.cancel();
		}

	}

	

}
