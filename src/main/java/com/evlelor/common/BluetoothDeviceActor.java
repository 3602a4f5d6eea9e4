/*
 * Manages one Bluetooth LE device that reports steps and sleep. connectDevice opens GATT on a
 * worker thread under a failure timer, then service discovery enables notifications for the
 * characteristics the database marks observable, writing their descriptors one at a time, and then
 * the pending command runs. Commands wrap operation sequences, and bdaCommandQueue holds at most
 * the active one. Each write, read or notification callback picks the next step: settings writes,
 * then today's totals, then per-day step history, then per-packet sleep history. Parsed records
 * collect in goalList and sleepmodel and are stored through DBHelper when a pass ends; sync dates
 * go to SharedPreferences and progress or failure goes out as broadcast intents.
 */
package com.evlelor.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.main.EvlelorApplication;
import com.evlelor.main.R;
import com.evlelor.main.SosViewActivity;
import com.evlelor.model.CharacteristicsModel;
import com.evlelor.model.NotificationModel;
import com.evlelor.model.OperationModel;
import com.evlelor.model.PerDayGoalModel;
import com.evlelor.model.ReminderModel;
import com.evlelor.model.SleepDataModel;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothDeviceActor implements Runnable, ScanInterface {
	static int steps,activityTime,runningSteps,dailyGoal;
	/**
	 * Profile values computed while building the ClockAndUserSettings request; parseAllData reuses
	 * hours, min, stride, calorie, bmr, goal and distanceUnit for today's totals, so that request
	 * has to run on this actor before ReadStepsAndExerciseTime or these stay zero.
	 */
	int hours,min,sec,year,month,day,goalUnit,goal,weight,height,stride,distanceUnit,age,calorie,bmr;
	private static final String TAG = BluetoothDeviceActor.class.getSimpleName();
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	public BluetoothGatt mBluetoothGatt;
	private BluetoothDevice mDevice;
	public Context mContext;
	public String deviceMacAddress;

	public ScanDevices scan;
	private Thread thread;
	private EvlelorApplication appStorage;
	/**
	 * Holds at most one command: performCommand adds only when the list is empty, and the entry
	 * stays at index 0 until a callback or deviceIsReadyForCommunication removes it.
	 */
	public ArrayList<BDACommand> bdaCommandQueue;
	/**
	 * Database device id paired with service UUIDs in discoverServices; 0 until setDeviceId is
	 * called.
	 */
	public int deviceId = 0;
	public String commandname;
	private boolean isConnected = false;
	private	int dayAgo = 0;
	private DBHelper dbhelper;
	private SharedPreferences preferences;
	private Calendar cal = Calendar.getInstance();
	/**
	 * timeFormat and curFormater together normalise sleep sample times: curFormater parses
	 * unpadded text such as 2:5 and timeFormat renders it as 02:05; timeFormat also parses
	 * reminder times.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	public static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.US);
	SimpleDateFormat curFormater = new SimpleDateFormat("H:m", Locale.US);

	private Timer failTimer;
	private ConnectionFailerTask failerTask;
	/**
	 * Descriptors waiting for a notification-enable write; the head stays queued until
	 * onDescriptorWrite confirms it, so one descriptor write is outstanding at a time.
	 */
	private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();

	int deepSleeptime = 0;
	int slightSleeptime = 0;
	int slightWithManyMoveSleeptime = 0;
	int badSleeptime = 0;
	int totalMovement = 0;
	int TotaldeepSleeptime = 0;
	LinkedHashMap<Integer, byte[]> datalist = new LinkedHashMap<Integer, byte[]>();
	/**
	 * Set by each deviceIsReadyForCommunication call; true makes the callbacks continue the sync
	 * chain (settings to a read, history to the next page), false ends after the current step with
	 * a broadcast.
	 */
	private boolean isreadNext = false;
	/**
	 * Number of step history days to request, taken from the device's reply and capped at 30 and
	 * by the days since the last sync.
	 */
	int daysofHistory = 0;
	/**
	 * Highest sleep day offset to page; offsets 0 through this value are requested.
	 */
	int daysofSleep = 0;
	/**
	 * Day offset sent in the next StepHistory request, counting up from 0.
	 */
	int daycount = 0;
	/**
	 * Calendar offset given to the next step history record; starting at -1 dates the first record
	 * yesterday, and each record moves one day back.
	 */
	int dateCount  = -1;
	/**
	 * Calendar offset for the next new sleep day; checkforSleepHistory sets it to 0 (today) and
	 * each packet with index 0 lowers it by one.
	 */
	int sleepdateCount  = 0;
	/**
	 * Sleep day being paged, sent in the low seven bits of the SleepHistory request.
	 */
	int currentProcessingSleepDay = 0;
	/**
	 * Packet index within that day, sent as the second request byte; it goes 0, 9, 18 up to 144,
	 * so 17 requests per day.
	 */
	int currentProcessingIndex = 0;
	/**
	 * Minutes since the start of the current sleep day; each two-byte sample covers 10 minutes,
	 * counted whether or not the sample is kept.
	 */
	int currentProcessingMinutes = 0;
	/**
	 * Date attached to sleep samples, set when a packet with index 0 arrives.
	 */
	String currentProcessingDate;
	/**
	 * Step records buffered across history pages and written to DBHelper when a pass finishes,
	 * then cleared.
	 */
	private ArrayList<PerDayGoalModel> goalList = new ArrayList<PerDayGoalModel>();
	/**
	 * Sleep samples buffered across packets and days, stored and cleared when the sleep pass ends.
	 */
	private ArrayList<SleepDataModel> sleepmodel = new ArrayList<SleepDataModel>();
	public static Timer timer;
	
	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public BluetoothGatt getmBluetoothGatt() {
		return mBluetoothGatt;
	}

	public void setmBluetoothGatt(BluetoothGatt mBluetoothGatt) {
		this.mBluetoothGatt = mBluetoothGatt;
	}

	public BluetoothDevice getmDevice() {
		return mDevice;
	}

	public void setmDevice(BluetoothDevice mDevice) {
		this.mDevice = mDevice;
	}

	public String getDeviceMacAddress() {
		return deviceMacAddress;
	}

	public void setDeviceMacAddress(String deviceMacAddress) {
		this.deviceMacAddress = deviceMacAddress;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/*******
	 * Initializing BluetoothDeviceActor object
	 *********/
	@SuppressLint("NewApi")
	public void initialization(Context context) {

		// Has to run before the other methods, which dereference the database helper, Bluetooth
		// adapter, command queue and preferences set here.
		mContext = context;
		appStorage = (EvlelorApplication) context.getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		bdaCommandQueue = new ArrayList<BDACommand>();
		// Preferences are keyed by the app name string and hold StepSyncLastDate and
		// SleepSyncLastDate.
		preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	public void setContext(Context context){
		mContext = context;
	}
	/******* Starting scanning of Ble Devices ***********/
	public void scanDeviceObject() {
		// ScanDevices receives this actor as its ScanInterface target.
		scan = new ScanDevices(mContext, this,dbhelper);
	}

	public void scanBGDeviceObject(Context context,DBHelper dbhelper2) {
		mContext = context;
		// Binds the new scan to the actor held in ScanBgService.serviceBDA rather than to this
		// one, and keeps no reference to the scanner.
		new ScanDevices(mContext,ScanBgService.serviceBDA, dbhelper2);
	}

	/** initialize device object for connection **/
	@Override
	public void connectedDevice(BluetoothDevice device) {
		// Stores the device and its address, then connects on a new thread; the command already in
		// commandname is what runs once descriptors are written.
		this.mDevice = device;
		this.setDeviceMacAddress(device.getAddress());
		startThread();
	}

	public void goToConnect(BluetoothDevice device, String command) {
		this.mDevice = device;
		// The command is kept in commandname and started by onDescriptorWrite once every
		// notification descriptor is enabled.
		commandname = command;
		this.setDeviceMacAddress(device.getAddress());
		startThread();
	}

	@Override
	public void run() {
		connectDevice(mDevice);
	}

	public void startThread() {
		// Each call creates a fresh thread whose run calls connectDevice with mDevice.
		thread = new Thread(this);
		thread.start();
	}

	public void stopThread() {
		if (thread != null) {
			// Called once the link is up; the field is cleared before the interrupt so the actor
			// keeps no reference to the finished thread.
			Thread tempThread = thread;
			thread = null;

			tempThread.interrupt();
		}

	}

	/*******
	 * Connecting device which has been scanned; GATT events are handled
	 * by mGattCallback
	 *********/

	public boolean connectDevice(BluetoothDevice device) {
		// A null device returns false without starting a timer; any other device returns true even
		// if connectGatt is skipped because mContext is null or throws.
		if (device == null) {
			return false;
		}

		// Unless onConnectionStateChange cancels it first, ConnectionFailerTask fires after 20
		// seconds, broadcasts a connect failure and cancels its own timer, so the long repeat
		// period never comes into play.
		failTimer = new Timer();
		failerTask = new ConnectionFailerTask();
		failTimer.schedule(failerTask, 20000, 5000000);
		try {
			if (mContext != null) {
				// autoConnect is false, so this is a direct connection attempt; every result
				// arrives on mGattCallback.
				mBluetoothGatt = device.connectGatt(mContext,false, mGattCallback);
				setmBluetoothGatt(mBluetoothGatt);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/*****************************************************************
	 * After ble connection, discovering device services and characteristics, enabling notifications on observable characteristics and handling read/write/notify results
	 ******************************************************************/

	public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			String intentAction;

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				try {
					setConnected(true);
					// The link is up, so the pending 20-second failure task is stopped.
					if (failerTask != null && failTimer!= null) {
						failTimer.cancel();
						failerTask.cancel();
					}
					Log.e(TAG, "Connect from GATT server.");
					// Publishes this actor as the one the background service uses.
					ScanBgService.serviceBDA = BluetoothDeviceActor.this; 
					// Records the device name and address when no device is stored yet.
					if(!dbhelper.isDeviceExist()){
						dbhelper.insertDeviceInfo(getmDevice().getName(), getmDevice().getAddress()); 
					}
					// The worker thread's job ended with connectGatt, so it is interrupted and
					// released.
					stopThread();
					if (getmBluetoothGatt() != null)
					{
						// Results arrive in onServicesDiscovered, which starts the descriptor
						// writes.
						getmBluetoothGatt().discoverServices();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.e(TAG, "Disconnected from GATT server.");
				setConnected(false);
				intentAction = "COM.EVLELOR.COMMON.ACTION_GATT_DISCONNECTED";
                
				// The cache is refreshed before close because the closed BluetoothGatt cannot be
				// used; nulling the field then makes checkAndPerformCommand start a scan instead
				// of writing.
				if (getmBluetoothGatt() != null) {
					refreshDeviceCache(mBluetoothGatt);
					getmBluetoothGatt().close();
				}
				setmBluetoothGatt(null);
				// Both the background-service actor and Utils.BDA are marked disconnected; either
				// may be this same object.
				if (ScanBgService.serviceBDA != null) {
					ScanBgService.serviceBDA.isConnected = false;
				}
				Utils.BDA.isConnected = false;
				if (failTimer != null && failerTask != null) {
					failTimer.cancel();
					failerTask.cancel();
				}
				// Dropping queued commands and descriptors and resetting the paging counters makes
				// the next connection start its sync from the beginning.
				if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
					bdaCommandQueue.clear();
				}
				if (descriptorWriteQueue != null&& descriptorWriteQueue.size() > 0) {
					descriptorWriteQueue.clear();
				}
				commandname = "";
				currentProcessingSleepDay = 0;
				currentProcessingIndex = 0;
				currentProcessingMinutes = 0;
				currentProcessingDate = "";
				daycount = 0;
				daysofHistory = 0;
				dateCount = -1;
				broadcastUpdate(intentAction,"");

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			// Hands the service list to discoverServices, which matches it against the database
			// and starts descriptor writes.
			discoverServices(gatt.getServices());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			// Any reply cancels the timer kept by Utils.
			if (Utils.getTimer() != null) {
				Utils.getTimer().cancel();
			}
			BDACommand bdaCommand = null;
			String hexString = null;
			// A read reply belongs to the head command; in processCurrentModel
			// ReadStepsAndExerciseTime is the operation that reads.
			bdaCommand = bdaCommandQueue.get(0);
			if (bdaCommand != null) {
				hexString = convertCharacteristicsValue(characteristic,bdaCommand);
				parseAllData(characteristic, bdaCommand, hexString);
			}

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			if (Utils.getTimer() != null) {
				Utils.getTimer().cancel();
				
			}
			// Write confirmations drive setup by the head command's name: EnableAllNotifications
			// leads to MenuSettings, MenuSettings to ClockAndUserSettings with isread false, and
			// ClockAndUserSettings either reads today's totals when isreadNext is set or
			// broadcasts that user settings were sent.
			if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
				BDACommand bdaCommand = bdaCommandQueue.get(0);
				if (bdaCommand != null && bdaCommand.commandName.equalsIgnoreCase("ClockAndUserSettings")) {
					if(isreadNext)
					{
                        deviceIsReadyForCommunication("ReadStepsAndExerciseTime",0, true,null);
					}
					else{
						broadcastUpdate("COM.EVLELOR.COMMON.ACTION_USERSETTINGS","");
					}
					
				}
				else if (bdaCommand != null && bdaCommand.commandName.equalsIgnoreCase("EnableAllNotifications")) {
					deviceIsReadyForCommunication("MenuSettings",0,true,null);
					
				}
				else if (bdaCommand != null && bdaCommand.commandName.equalsIgnoreCase("MenuSettings")) {
					deviceIsReadyForCommunication("ClockAndUserSettings",0,false,null);
					
				}
				else {
						// Other writes, such as history or reminder requests, broadcast a timer
						// cancel only when no follow-up is expected; history replies come as
						// notifications.
						if(!isreadNext)
						{
						broadcastUpdate("COM.EVLELOR.COMMON.ACTION_CANCELTIMER","");
						}
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			if (Utils.getTimer() != null) {
				Utils.getTimer().cancel();
			}
			BDACommand bdaCommand = null;
			String hexString = null;
			
			// Notifications on this characteristic open SosViewActivity whatever command is
			// pending; FLAG_ACTIVITY_NEW_TASK is needed because mContext need not be an activity.
			if (characteristic.getUuid().toString().equalsIgnoreCase("0000f800-0000-1000-8000-00805f9b34fb")) {
				
			Intent intent = new Intent(mContext, SosViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
					
			}
			else{
				// Other notifications are parsed only while a StepHistory or SleepHistory command
				// is at the head, since those replies arrive as notifications; anything else is
				// dropped.
				if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
					bdaCommand = bdaCommandQueue.get(0);
					if (bdaCommand != null && (bdaCommand.commandName.equalsIgnoreCase("StepHistory") || bdaCommand.commandName.equalsIgnoreCase("SleepHistory"))) {

						hexString = convertCharacteristicsValue(characteristic,bdaCommand);
						parseAllData(characteristic, bdaCommand, hexString);
                        
					}
				}
			}

		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			Log.e(TAG, "onDescriptorWrite = " + status + " descriptorWriteQueue size = "+ descriptorWriteQueue.size());

			// Status 133 broadcasts a GATT error and stops the descriptor chain without touching
			// the queue.
			if(status == 133)
			{
				broadcastUpdate("COM.EVLELOR.COMMON.ACTION_GATT_ERROR","");
			}
			else{
				// On success the confirmed descriptor is removed and the next one written; when
				// none remain the connected broadcast goes out and commandname starts with isread
				// true.
				if (descriptorWriteQueue != null &&  descriptorWriteQueue.size() > 0) {
					descriptorWriteQueue.remove();
	                
					if (descriptorWriteQueue.size() > 0) {
						writeGattDescriptor(descriptorWriteQueue.element());
					} else {
						broadcastUpdate("COM.EVLELOR.COMMON.ACTION_GATT_CONNECTED","");
						deviceIsReadyForCommunication(commandname, 0, true,null);
					}
				}
			}

		}
	};

	/**
	 * Each service is looked up by UUID and deviceId in DBHelper, where -1 means unlisted and
	 * skipped; in a listed service, characteristics found in the database table and marked
	 * observable get local notifications enabled and all their descriptors queued.
	 */
	private void discoverServices(List<BluetoothGattService> bluetoothGattServices) {
		for (int i = 0; i < bluetoothGattServices.size(); i++) {

			int serviceId = dbhelper.getServiceIdFromUUIDAndDeviceId(bluetoothGattServices.get(i).getUuid().toString().trim(),getDeviceId());
			if (serviceId != -1) {

				Hashtable<String, CharacteristicsModel> charHas = dbhelper.getCharacteristicsOfService(serviceId, getDeviceId());
				ArrayList<BluetoothGattCharacteristic> gattCharacteristics = (ArrayList<BluetoothGattCharacteristic>) bluetoothGattServices.get(i).getCharacteristics();
				for (int j = 0; j < gattCharacteristics.size(); j++) {
					String name = gattCharacteristics.get(j).getUuid().toString().trim();
					if (charHas != null && charHas.containsKey(name)) {
						CharacteristicsModel model = charHas.get(gattCharacteristics.get(j).getUuid().toString().trim());

						if (model.isObservable() == 1) {
							getmBluetoothGatt().setCharacteristicNotification(gattCharacteristics.get(j), true);
							ArrayList<BluetoothGattDescriptor> gattdescriptor = (ArrayList<BluetoothGattDescriptor>) gattCharacteristics.get(j).getDescriptors();
							for (int k = 0; k < gattdescriptor.size(); k++) {
								descriptorWriteQueue.add(gattdescriptor.get(k));

							}
						}
					}
				}
			}
		}

		// Only the first descriptor is written here, via element so it stays queued;
		// onDescriptorWrite removes it and continues. If nothing matched, no write happens and
		// onDescriptorWrite never starts the command.
		if (descriptorWriteQueue.size() > 0) {
			writeGattDescriptor(descriptorWriteQueue.element());
		}
	}

	/**
	 * Every queued descriptor gets the notification-enable value, whichever descriptor it is; the
	 * outcome arrives in onDescriptorWrite.
	 */
	public void writeGattDescriptor(BluetoothGattDescriptor d) {
		// enable notifications on this descriptor
		d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		getmBluetoothGatt().writeDescriptor(d);
	}

	/**
	 * Every broadcast carries a date extra; it is empty except for ACTION_SYNCSLEEPDATA, which
	 * passes the sleep day just finished.
	 */
	private void broadcastUpdate(String action, String date) {
	     Intent intent = new Intent(action);
	     intent.putExtra("date", date);
	     mContext.sendBroadcast(intent);
	}

	/**
	 * Renders the characteristic value as upper-case hex, two digits per byte with negative bytes
	 * shown unsigned, e.g. bytes 0x0A and 0xFF give 0AFF; a null or empty value gives an empty
	 * string.
	 */
	public String convertCharacteristicsValue(
			BluetoothGattCharacteristic characteristic, BDACommand bdaCommand) {
		final byte[] data = characteristic.getValue();
		StringBuilder stringBuilder = null;
		if (data != null && data.length > 0) {
			stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data) {
				stringBuilder.append(String.format("%02X", byteChar));
			}
		}
		String value = stringBuilder != null ? stringBuilder.toString().trim() : "";
		Log.e(TAG, "value = " + value);

		return value;
	}

	/**
	 * Same hex rendering for a raw array, without logging.
	 */
	public String convertCharacteristicsValue(byte data[]) {

		StringBuilder stringBuilder = null;
		if (data != null && data.length > 0) {
			stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data) {
				stringBuilder.append(String.format("%02X", byteChar));
			}
		}
		return stringBuilder != null ? stringBuilder.toString().trim() : "";
	}
	/**
	 * Stores a command and day offset without sending anything; a later connect or call of
	 * deviceIsReadyForCommunication uses commandname.
	 */
	public void setCommandName(String commandName, int daysAgo) {
		commandname = commandName;
		dayAgo  = daysAgo;
	}
	public ReminderModel remindermodel = null;
	/**
	 * Marks the head command finished and starts the next: it records the name, day offset, chain
	 * flag and reminder for makeRequest and the callbacks, removes the head, and only then sends,
	 * because performCommand ignores requests while the queue is non-empty. A null or empty name
	 * just removes the head.
	 */
	public void deviceIsReadyForCommunication(String commandName, int daysAgo, boolean isread, ReminderModel model)
	{
		commandname = commandName;
		dayAgo  = daysAgo;
		isreadNext = isread;
		remindermodel = model;
		if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
			bdaCommandQueue.remove(0);
		}
		if (commandName != null && !commandName.equalsIgnoreCase("")) {
			checkAndPerformCommand(commandName,daysAgo);
		}
	}

	public void checkAndPerformCommand(String commandName, int daysAgo) {
		// With no device object but a saved address, the device is rebuilt from the adapter; with
		// neither, a scan is started and nothing is sent.
		if (mDevice == null && deviceMacAddress != null) {
			mDevice = mBluetoothAdapter.getRemoteDevice(deviceMacAddress);
		} else if (mDevice == null && deviceMacAddress == null) {
			scan = new ScanDevices(mContext, this,dbhelper);
			return;
		} 
		
		// Without an open GATT a scan is started instead; commandname still holds the name, which
		// onDescriptorWrite runs after a later connection.
		if (getmBluetoothGatt() == null) {
			scan = new ScanDevices(mContext, this,dbhelper);
		}  
				
		else {
			 {
				performCommand(commandName, daysAgo);
			}
		}
	}

	public void performCommand(String commandName, int daysAgo) {
	  // The timer-extension broadcast goes out first, even when the command is then dropped
	  // because another is still queued.
	  broadcastUpdate("COM.EVLELOR.COMMON.ACTION_EXTENDSTIMER", "");
		if (bdaCommandQueue == null || bdaCommandQueue.size() == 0) {
			BDACommand bdc = new BDACommand(mContext, commandName);
			
			bdaCommandQueue.add(bdc);

			if (bdaCommandQueue.size() == 1) {
				processCommand(bdc, daysAgo);
			}
		}
	}

	/**
	 * Runs the first operation of the command's sequence; a command with no operations clears the
	 * queue so later commands can be sent.
	 */
	private void processCommand(BDACommand bdc, int daysAgo) {
		
		if (bdc.operationSequenceList.size() > 0) 
		{
			OperationModel model = bdc.operationSequenceList.get(0);
			bdc.operationSequenceList.remove(0);
			
			processCurrentModel(model, daysAgo);
		}
		else {
			if(bdaCommandQueue != null && bdaCommandQueue.size() > 0){
				bdaCommandQueue.clear();
			}
		}
	}

	/**write into characteristics**/
	private void processCurrentModel(OperationModel model, int dayago) {
		BluetoothGattService service = null;
		BluetoothGattCharacteristic characteristic = null;
		boolean write = false;

		// Service and characteristic come from the operation's UUID strings; if either is missing
		// nothing is sent and the command stays at the head of the queue.
		UUID serviceuid = UUID.fromString(model.getServiceUUID());
		service = getmBluetoothGatt().getService(serviceuid);

		UUID characteristicuid = UUID.fromString(model.getCharUUID());
		if (service != null) {
			characteristic = service.getCharacteristic(characteristicuid);
		}

		if (characteristic != null) {
			byte[] byt;
			
			// ReadWrite operations read when the operation is ReadStepsAndExerciseTime and
			// otherwise write the same way as Write operations.
			if (model.getOperation().equalsIgnoreCase("ReadWrite")) {
				
				if (model.getOperationName().equalsIgnoreCase("ReadStepsAndExerciseTime")) {
					getmBluetoothGatt().readCharacteristic(characteristic);
				}else {
					
				byt = makeRequest(model.getOperationName(),dayago);
				characteristic.setValue(byt);
				// Write-without-response type is used; the chain continues from
				// onCharacteristicWrite.
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				write = getmBluetoothGatt().writeCharacteristic(characteristic);
			    // If the write cannot be started, the head is dropped so new commands are accepted
			    // and a sync failure is broadcast.
			    if (!write) {
				 if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
					bdaCommandQueue.remove(0);
				  }
					broadcastUpdate("COM.EVLELOR.COMMON.ACTION_SYNC_FAIL","");
				 }
				}
			} else if (model.getOperation().equalsIgnoreCase("Write")) {
				byt = makeRequest(model.getOperationName(),dayago);
				characteristic.setValue(byt);
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				write = getmBluetoothGatt().writeCharacteristic(characteristic);
				if (!write) {
					if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
						bdaCommandQueue.remove(0);
					}
					broadcastUpdate("COM.EVLELOR.COMMON.ACTION_SYNC_FAIL","");
				
				}
			}
		}

	}

	/**
	 * Ignores value and returns dayAgo in lower-case hex, e.g. 10 gives a.
	 */
	public String makeStringRequest(String value, int dayAgo) {

		return IntToHex(dayAgo);
	}
	
	/**
	 * Builds the payload for a command name; names not handled here return null.
	 */
	private byte[] makeRequest(String commandName,int dayAgo)
	{
		byte[] command = null;
		
		 if(commandName.equalsIgnoreCase("ClockAndUserSettings"))
		 {
			// 19-byte packet: time and date, then little-endian goal, stride, calorie constant and
			// BMR, with flags in the top bits of bytes 8 and 14.
			command = new byte[19];
			Calendar choosenDate = Calendar.getInstance();
			
			hours = choosenDate.get(Calendar.HOUR_OF_DAY);
			min =  choosenDate.get(Calendar.MINUTE);
			sec =  choosenDate.get(Calendar.SECOND);
			year =  choosenDate.get(Calendar.YEAR);
			month =  choosenDate.get(Calendar.MONTH);
			day =  choosenDate.get(Calendar.DAY_OF_MONTH);
			UserProfileModel model = dbhelper.getUserProfile();
			
			UserGoalModel goalmodel =  dbhelper.getUserGoal();
			goal = goalmodel.getSteps();
			
			goalUnit = 0x00;
			if(model.getWeightUnit().equalsIgnoreCase("kg"))
			{
				weight = Integer.valueOf(model.getWeight());
			}
			else{
				// Non-kg weights are divided by 2.2046 and rounded, e.g. 154 gives 69.85 and so
				// 70.
				weight = (int) Math.round(Integer.valueOf(model.getWeight())/2.2046);
			}
			if(model.getHeightUnit().equalsIgnoreCase("cm"))
			{
				height = Integer.valueOf(model.getHeight());
			}
			else{
				// Non-cm heights are feet and inches text; splitting on the apostrophe and then on
				// the double quote gives feet 5 and inches 10 for five foot ten, 5 + 10/12 =
				// 5.833, and dividing by 0.032808 and rounding gives 178.
				String heightinfeet[] = model.getHeight().split("'");
				String heightinInch[] = heightinfeet[1].split("\"");
				
				float heightinfloat = Float.parseFloat(heightinfeet[0]) + Float.parseFloat(heightinInch[0]) / 12;
				height = (int) Math.round(heightinfloat / 0.032808);
			}
			// Stride is 0.4 times height, scaled by 62.1371192 for miles or by 100 otherwise, so
			// height 178 gives 4424 or 7120; distanceUnit 0x80 sets the top bit of byte 14 in the
			// non-miles case.
			if(model.getDistanceUnit().equalsIgnoreCase("miles"))
			{
				distanceUnit = 0x00;
				stride =  (int) (height*0.4*62.1371192);
			}
			else{
				distanceUnit = 0x80;
				stride = (int) (height*0.4*100);
			}
			age = Utils.calculateAge(model.getDOB());
			// bmr stays 0 unless the profile's BMR unit is bmr; then it is the gender formula
			// times 100, e.g. male, weight 70, height 178, age 30: 700 + 1112.5 - 150 + 5 =
			// 1667.5, sent as 166750.
			bmr = 0x00;
			if(model.getBMRUnit().equalsIgnoreCase("bmr"))
			{
				if (model.getGender().equalsIgnoreCase("Male")) 
				{
					bmr = (int) (((10 * weight) + (6.25 * height) - (age * 5) + 5)*100.0);  
				}
				else{
					bmr = (int) (((10 * weight) + (6.25 * height) - (age * 5) - 161)*100.0);
				}
			}
			// calorie is linear in weight, e.g. 70 gives 693*70 - 4500 = 44010; parseAllData
			// multiplies it by the step count.
			calorie = 693 * weight  - 4500;
			command[0] = (byte)(hours);
			command[1] = (byte)(min);
			command[2] = (byte)(sec);
			// The year goes as an offset from 2015 in one byte.
			command[3] = (byte)(year - 2015);
			// Calendar.MONTH is zero-based and sent as is; the day of month is sent minus one, so
			// the 1st goes as 0.
			command[4] = (byte)(month);
			command[5] = (byte)(day - 1);
			command[6] = (byte) ((goal) & 0xFF);
			command[7] = (byte) ((goal >> 8) & 0xFF);
			// The goal fills 23 bits little-endian; the top bit of byte 8 carries goalUnit, which
			// is always 0 here.
			command[8] = (byte) (((goal >> 16) & 0x7F) | goalUnit);
			command[9] = (byte) (stride & 0xFF);
			command[10] = (byte) ((stride >> 8) & 0xFF);
			command[11] = (byte) ((calorie) & 0xFF);
			command[12] = (byte) ((calorie >> 8) & 0xFF);
			command[13] = (byte) ((calorie >> 16) & 0xFF);
			command[14] = (byte) (((calorie >> 24) & 0x7F) | distanceUnit);
			command[15] = (byte) (bmr & 0xFF);
			command[16] = (byte) ((bmr >> 8) & 0xFF);
			command[17] = (byte) ((bmr >> 16) & 0xFF);
			command[18] = (byte) (0x00);
		 }
		else if(commandName.equalsIgnoreCase("StepHistory"))
		{
			// The single payload byte is the day offset, daycount in the history pass.
			command = new byte[1];
			command[0] = (byte)(dayAgo);
			 
		}
		else if(commandName.equalsIgnoreCase("EnableAllNotifications"))
		{
			
			command = new byte[3];
			command[0] = (byte) (0x03);
			command[1] = (byte) (0xFF);
			command[2] = (byte) (0xFF);
			
			
		} 
		else if(commandName.equalsIgnoreCase("MenuSettings"))
		{

			command = new byte[3];
			command[0] = (byte) (0x01);
			command[1] = (byte) (0x3F);
			command[2] = (byte) (0x10);
		} 
		
		else if(commandName.equalsIgnoreCase("NotificationEnableSettings"))
		{
			NotificationModel model = dbhelper.getnotificationSettings();
			
			// Byte 1 is built as a bit string: a constant 1, then the message, call, email and
			// missed-call flags and three app flags in the order read below, each 1 when non-zero.
			// Reversing before parsing puts the constant in bit 0 and the last flag in bit 7, e.g.
			// only call and the last flag on: 10100001 reversed is 10000101, 0x85.
			command = new byte[3];
			command[0] = (byte) (0x03);
			String byte1 = "1";
			if(model.getMessage()  == 0){
				byte1  = byte1+"0";
			}else{
				byte1  = byte1+"1";
			}
			if(model.getCall()  == 0){
				byte1  = byte1+"0";
			}else{
				byte1  = byte1+"1";
			}
			
			if(model.getEmail()  == 0){
				byte1  = byte1+"0";
			}else{
				byte1  = byte1+"1";
			}
			
			if(model.getMissedcall()  == 0){
				byte1  = byte1+"0";
			}else{
				byte1  = byte1+"1";
			}
			
			if(model.getFacebook()  == 0){
				byte1  = byte1+"0";
			}else{
				byte1  = byte1+"1";
			}
			
			if(model.getTwitter()  == 0){
				byte1  = byte1+"0";
			}else{
				byte1  = byte1+"1";
			}
			
			if(model.getWhatsapp()  == 0){
				byte1  = byte1+"0";
			}else{
				byte1  = byte1+"1";
			}
			
			byte1 = new StringBuffer(byte1).reverse().toString();
			command[1] = (byte) (Integer.parseInt(byte1, 2));
			
			// Byte 2 holds the next two flags in bits 0 and 1 after reversal, with bits 2 to 7
			// always set; both off gives 00111111 reversed, 0xFC.
			String byte2 = "";
			if(model.getLine()  == 0){
				byte2  = "0";
			}else{
				byte2  = "1";
			}
			if(model.getWechat()  == 0){
				byte2  = byte2+"0";
			}else{
				byte2  = byte2+"1";
			}
			
			byte2 = byte2+"111111";
			
			byte2 = new StringBuffer(byte2).reverse().toString();
			
			command[2] = (byte) (Integer.parseInt(byte2, 2));
		} 
		
		else if(commandName.equalsIgnoreCase("NotificationAlertSettings"))
		{
			
			// The second byte comes from the daysAgo argument of the triggering call.
			command = new byte[2];
			command[0] = (byte) (0x04);
			command[1] = (byte) (dayAgo);
			 
		}
		
		else if(commandName.equalsIgnoreCase("SleepHistory"))
		{
			// The top bit marks a sleep request, the low seven bits carry the sleep day and byte 1
			// the packet index, e.g. day 2 index 18 sends 0x82 0x12.
			command = new byte[2];
			command[0] = (byte) ((currentProcessingSleepDay & 0x7F) + 128);
			command[1] = (byte) currentProcessingIndex;
			 
		}
		else if(commandName.equalsIgnoreCase("ReminderSettings"))
		{
			// Seven bytes: type code, start hour and minute, end hour and minute, then the
			// interval in minutes little-endian, zeroed when the reminder is off; e.g. every 01:30
			// gives 90, sent as 0x5A 0x00. With no remindermodel or an unmatched type, the
			// affected bytes stay zero, and a parse failure leaves the bytes not yet filled at
			// zero.
			command = new byte[7];
			if(remindermodel != null){
				if(remindermodel.getReminderType().equalsIgnoreCase("move")){
					command[0] = (byte)(0x07);
				}
				else if(remindermodel.getReminderType().equalsIgnoreCase("water")){
					command[0] = (byte)(0x05);
				}
				else if(remindermodel.getReminderType().equalsIgnoreCase("pill")){
					command[0] = (byte)(0x06);
				}
				try {
					
					Date startDateTime = timeFormat.parse(remindermodel.getStartTime());
					command[1] = (byte)(startDateTime.getHours());
					command[2] = (byte)(startDateTime.getMinutes());
					
					Date stopDateTime = timeFormat.parse(remindermodel.getEndTime());
					command[3] = (byte)(stopDateTime.getHours());
					command[4] = (byte)(stopDateTime.getMinutes());
					
					Date everyDateTime = timeFormat.parse(remindermodel.getEvery());
					int everyMinTotal = (everyDateTime.getHours() * 60) + everyDateTime.getMinutes();
					
					if(remindermodel.isReminderSet()){
						command[5] = (byte)(everyMinTotal & 0xFF);
						command[6] = (byte)((everyMinTotal >> 8) & 0xFF);
					}
					
					else{
						command[5] = (byte)(0x00);
						command[6] = (byte)(0x00);
					}
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				
			}
		}
		else if(commandName.equalsIgnoreCase("SetToShippingMode"))
		{
			command = new byte[2];
			command[0] = (byte) (0xde);
			command[1] = (byte) (0xd0);
			
		}
		
		return command;
		
	}
	
	/**
	 * Reads two hex digits per byte, e.g. 0AFF gives 0x0A and 0xFF; the length has to be even or
	 * the last charAt throws.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	/**
	 * Requires an open mBluetoothGatt; notifications are enabled locally for any characteristic,
	 * and for the one UUID below the enable value is also written to its 2902 descriptor.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled){
	        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	         if(UUID.fromString("0000fed1-494c-4f47-4943-544543480000").equals(characteristic.getUuid())){
	                 BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
	                 descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	                 Log.e(TAG, "Status: " + mBluetoothGatt.writeDescriptor(descriptor));
	         } 
}

    /**
     * Reads the decimal digits as hex, e.g. 25 gives 0x25, which is 37; a value whose digits
     * exceed the int range in hex throws NumberFormatException.
     */
    public static int convertIntToHex(int decimal) 
    {
		 return Integer.valueOf(String.valueOf(decimal), 16);
         
    }
 
	
    /**
     * Lower-case hex without padding, e.g. 255 gives ff; negatives give the two's-complement form.
     */
    public static String IntToHex(int decimal) 
    {
		 return Integer.toHexString(decimal);
	  
    }
    
    /**
     * Parses hex text, e.g. 1A gives 26; invalid text throws NumberFormatException.
     */
    public static int convertHexToInt(String hex)
    {
    	 return Integer.parseInt(hex,16);
    }
    
    /**
     * Calls the refresh method of BluetoothGatt through reflection, as it is not in the public
     * API, to drop cached services before close; any failure, including the method being absent,
     * returns false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt, new Object[0])).booleanValue();
            }
        }
        catch (Exception e) {
           
        }
        return false;
    }
    
    /******** Parsing all response which comes from device *********/
    
    protected void parseAllData(BluetoothGattCharacteristic characteristic, BDACommand bdaCommand, String hexString) {
    	
        byte[] bytes = characteristic.getValue();
		// Rejects a reply whose hex text does not cover every byte, because the substrings below
		// index into it.
		if (bytes == null || hexString == null || hexString.length() < bytes.length * 2) {
			failSync();
			return;
		}
	
		// Today's summary: steps in bytes 0-2, exercise time in 3-4, history day count in 5 and
		// sleep day count in 6, each little-endian, so revertHexString turns 102700 into 002710,
		// which is 10000 steps.
		if (bdaCommand.commandName.equalsIgnoreCase("ReadStepsAndExerciseTime")) {
			if (bytes.length < 7) {
				failSync();
				return;
			}
			// Resets the step date offset so the history records that follow start from yesterday.
			dateCount = -1;
			long steps = new BigInteger(revertHexString(hexString.substring(0, 6)),16).longValue();
			
			long exercisetime = new BigInteger(revertHexString(hexString.substring(6, 10)),16).longValue();
			daysofHistory = (int)new BigInteger(revertHexString(hexString.substring(10, 12)),16).longValue();
			Log.e(TAG, "Day of History ************* "+daysofHistory);
			daysofSleep = (int)new BigInteger(revertHexString(hexString.substring(12, 14)),16).longValue();
			Log.e(TAG, "Day of Sleep ************* "+daysofSleep);
			
			
			// Prorates bmr by the minutes since midnight taken at the settings request, in int
			// arithmetic: bmr 166750 at 12:00 gives 166750*720/18*125 = 833750000. With calorie
			// 44010 and 10000 steps the total is (440100000 + 833750000)/1000000 = 1273.
			long bmrCalorie = (bmr * ((hours * 60) + min) / 18 * 125);
			long totalCalorie = (((calorie * steps)+ bmrCalorie) / 1000000);
			double dis;
			UserProfileModel userProfileModel = dbhelper.getUserProfile();
			if(userProfileModel.getDistanceUnit().equalsIgnoreCase("km"))
			{
				// Distance is stride times steps over 10^7, e.g. 7120 and 10000 give 7.12; for
				// other units this is then divided by 0.62137.
				dis =((double)stride * steps)/10000000.0;
			}
			else{
				dis =((double)stride*steps)/10000000.0/0.62137;
			}
			
			Calendar choosenDate = Calendar.getInstance();
			choosenDate.add(Calendar.DAY_OF_MONTH, 0);
			
			String date = Utils.dateViewFormatter.format(choosenDate.getTime());
			
			PerDayGoalModel model = new PerDayGoalModel();
			model.setTotalSteps((int)steps);
			model.setExerciseTime((int)exercisetime);
			model.setGoalStep(goal);
			model.setStride(stride);
			model.setTotalCalories((int)totalCalorie);
			model.setDistanceUnit(distanceUnit);
			model.setBmr(bmr);
			model.setDistance(dis);
			model.setDate(date);
			if(model != null)
				if(goalList != null)
				goalList.add(model);
			
			if(isreadNext)
			{
				// History requests are capped at 30 days.
				if(daysofHistory > 30)
				{
					daysofHistory = 30;
				}
				
				String email = dbhelper.getuseremail();
				String latestdateforstep = preferences.getString("StepSyncLastDate", "");
				if(latestdateforstep != null && !latestdateforstep.equalsIgnoreCase(""))
				{
					long diff = 0;
					Date chooseDateFrom = null;
						try {
							chooseDateFrom = Utils.dateViewFormatter.parse(latestdateforstep);
							Date choosenDateTo = new Date();
							diff = choosenDateTo.getTime()-chooseDateFrom.getTime();
						} catch (ParseException e) {
							e.printStackTrace();
						}
		            
					// With a saved step sync date, diffDays is whole days since then plus one,
					// e.g. three and a half days back gives 4, so daysofHistory becomes the
					// smaller of 4 and the device count; a failed parse leaves diff 0, giving 1.
					int diffDays = (int) (diff / (24 * 60 * 60 * 1000)+1);
					// diffDays is 0 only when the saved date lies one to two days ahead of now;
					// then no history is requested, the buffered record is stored and sleep sync
					// starts.
					if(diffDays != 0)
					{
						daysofHistory = Math.min(diffDays, daysofHistory);
						deviceIsReadyForCommunication("StepHistory",daycount,true,null);
					}
					else{
						daycount = 0;
						daysofHistory = 0;
						if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
							bdaCommandQueue.clear();
							commandname = "";
						}
						if(goalList != null && goalList.size() > 0)
						{
							for (int i = 0; i < goalList.size(); i++) {
								dbhelper.insertPerDayGoal(goalList.get(i), email);
							}
							goalList.clear();
						}
						
						// The newest date in the database becomes the starting point of the next
						// step sync.
						String latestdate = dbhelper.getlatestStoredDate(email);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("StepSyncLastDate",latestdate); 
						editor.commit(); 
						checkforSleepHistory(email);
					}
				}
				else{
					// With no saved date, every reported day up to 30 is fetched.
					deviceIsReadyForCommunication("StepHistory",daycount,true,null);
				}
			}
		}
		else if(bdaCommand.commandName.equalsIgnoreCase("StepHistory") || bdaCommand.commandName.equalsIgnoreCase("SleepHistory") )
		{
			
			if (bytes.length < 1) {
				failSync();
				return;
			}
			// The top bit of byte 0 separates step records (clear) from sleep packets (set).
			int isSleepData = bytes[0] & 0x80;
			if(isSleepData == 0)
			{
				// A step record needs 17 bytes: a header byte, then steps (3), exercise time (2),
				// goal (3), stride (2), calories (3) and BMR (3), all little-endian; the distance
				// flag is the top bit of byte 13, the last calories byte.
				if (bytes.length < 17) {
					failSync();
					return;
				}

				PerDayGoalModel model = new PerDayGoalModel();
				long steps = new BigInteger(revertHexString(hexString.substring(2, 8)),16).longValue();
				
				long exercisetime = new BigInteger(revertHexString(hexString.substring(8, 12)),16).longValue();
				long goalStep = new BigInteger(revertHexString(hexString.substring(12, 18)),16).longValue();
				long stride = new BigInteger(revertHexString(hexString.substring(18, 22)),16).longValue();
				long calories = new BigInteger(revertHexString(hexString.substring(22, 28)),16).longValue();
				int distanceUnit = bytes[13] & 0x80;
				long BMR = new BigInteger(revertHexString(hexString.substring(28, 34)),16).longValue();
				
				
				
				// e.g. calories 44010, 10000 steps and BMR 166750 give (44010 + 166750)/100 =
				// 2107.
				long totalcalories = (((calories * steps / 10000) + BMR) / 100);
				double distance;
				// A set flag, the non-miles case in makeRequest, keeps stride*steps/10^7 as is; a
				// clear flag divides it by 0.62137.
				if(distanceUnit != 0)
				{
					distance =((double)stride * steps)/10000000.0;
				}
				else{
					distance =((double)stride*steps)/10000000.0/0.62137;
				}
				
				// Dated by dateCount, which starts at -1: the first record is yesterday, the next
				// the day before.
				Calendar choosenDate = Calendar.getInstance();
				choosenDate.add(Calendar.DAY_OF_MONTH, (dateCount));
				dateCount--;
				String date = Utils.dateViewFormatter.format(choosenDate.getTime());
				
				
				Log.e(TAG, "Step data date = "+date);
				model.setTotalSteps((int)steps);
				model.setExerciseTime((int)exercisetime);
				model.setGoalStep((int)goalStep);
				model.setStride((int)stride);
				model.setTotalCalories((int)totalcalories);
				model.setDistanceUnit(distanceUnit);
				model.setBmr((int)BMR);
				model.setDistance(distance);
				model.setDate(date);
				if(model != null)
					if(goalList != null)
					goalList.add(model);
				
				
				
				// Requests continue while daycount < daysofHistory - 1, so with 4 days offsets 0
				// to 3 are fetched; with 0 days the single record already requested ends the pass.
				if(daycount < daysofHistory-1)
				{
					daycount++;
					deviceIsReadyForCommunication("StepHistory", daycount, true,null);
				}
				else{
					// Pass end: counters reset, buffered step records stored, the queue freed, the
					// sync date updated and the sleep pass started.
					daycount = 0;
					daysofHistory = 0;
					dateCount = -1;
					String email = dbhelper.getuseremail();
					if(goalList != null && goalList.size() > 0)
					{
						for (int i = 0; i < goalList.size(); i++) {
							dbhelper.insertPerDayGoal(goalList.get(i), email);
						}
						goalList.clear();
					}
					if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
						bdaCommandQueue.clear();
						commandname = "";
					}
					String latestdate = dbhelper.getlatestStoredDate(email);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("StepSyncLastDate",latestdate); 
					editor.commit(); 
					checkforSleepHistory(email);
				}
			}
			
			else{
				
				// Days 0 to daysofSleep inclusive are paged; the reply after the last day is not
				// parsed and ends the pass.
				if(currentProcessingSleepDay <= daysofSleep)
				{
					
					/** Sleep data is queried day wise; a packet whose index byte is 0 starts a new day and its samples begin at offset 4 **/
					if(bytes.length >=2)
					{
						// Byte 1 is the packet index; index 0 starts a new day dated by
						// sleepdateCount (today first, then one day back each time), resets the
						// minute clock and moves the samples to byte 4.
						long packetIndex = new BigInteger(revertHexString(hexString.substring(2, 4)),16).longValue();
						
						int startPoint = 2;
						if(packetIndex == 0)
						{
							Calendar choosenDate = Calendar.getInstance();
							choosenDate.add(Calendar.DAY_OF_MONTH, (sleepdateCount));
							sleepdateCount--;
							currentProcessingDate = Utils.dateViewFormatter.format(choosenDate.getTime());
							startPoint = 4;
							currentProcessingMinutes=0;
							Log.e(TAG, "Sleep data date start = "+currentProcessingDate);
						}
						// Samples are byte pairs: a movement count, then a byte whose top bit
						// marks the sample valid. Invalid samples and a count of 255 are skipped
						// but still advance the clock by 10 minutes.
						for (int i = startPoint; i + 1 < bytes.length; i = i+2) {
							
							int moves = (bytes[i] & 0xFF);
							int validBit = bytes[i+1] & 0x80;
							if(validBit == 0 || moves == 255)
							{
								
							}
							else{
							SleepDataModel model = new SleepDataModel();
							model.setDate(currentProcessingDate);
							model.setMoves(moves);
							
							// e.g. 130 minutes gives 2:10, which the two formats turn into 02:10.
							int hour = currentProcessingMinutes * 1/60;
							int min = currentProcessingMinutes %60;
							
							String dateStr =  hour+":"+min;
							Date dateObj = null;
							try {
								dateObj = curFormater.parse(dateStr);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							model.setTime(timeFormat.format(dateObj));
							// Each kept sample adds 10 minutes to one bucket: under 16 moves deep
							// sleep, under 32 slight sleep, otherwise sleep with more movement.
							if(moves < 16)
							{
								model.setDeepsleeptime(10); 
							}
							else if(moves <32)
							{
								model.setSlightsleeptime(10);
							}
							else if(moves <255){
								model.setSleepwithmoremovetime(10);
							}
							sleepmodel.add(model);
							
						  }

						currentProcessingMinutes = currentProcessingMinutes + 10;
						}
						
						
					}
					// Indices step by 9 from 0 to 144; after index 144 the next day begins and a
					// broadcast reports the finished day's date.
					if(currentProcessingIndex == 144)
					{
						currentProcessingSleepDay++;
						currentProcessingIndex = 0;
						broadcastUpdate("COM.EVLELOR.COMMON.ACTION_SYNCSLEEPDATA", currentProcessingDate);
					}
					else{
						currentProcessingIndex = currentProcessingIndex + 9;
					}
					// Requests the next packet; makeRequest reads the updated day and index.
					deviceIsReadyForCommunication("SleepHistory", 0, true,null);
				}
				else{
					// Pass end: both buffers are stored, the queue cleared, today saved as the
					// sleep sync date, and the day data broadcast.
					currentProcessingSleepDay = 0;
					currentProcessingIndex = 0;
					currentProcessingMinutes = 0;
					currentProcessingDate = "";
					if(sleepmodel != null && sleepmodel.size() > 0)
					{
						String email = dbhelper.getuseremail();
						for (int i = 0; i < sleepmodel.size(); i++) {
							dbhelper.insertUsersleepScore(sleepmodel.get(i), email);
						}
						sleepmodel.clear();
					}
					if(goalList != null && goalList.size() > 0)
					{
						String email = dbhelper.getuseremail();
						for (int i = 0; i < goalList.size(); i++) {
							dbhelper.insertPerDayGoal(goalList.get(i), email);
						}
						goalList.clear();
					}
					if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
						bdaCommandQueue.clear();
						commandname = "";
					}
					Calendar choosenDate = Calendar.getInstance();
					
					String date = Utils.dateViewFormatter.format(choosenDate.getTime());
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("SleepSyncLastDate",date); 
					editor.commit(); 
					broadcastUpdate("COM.EVLELOR.COMMON.ACTION_SET_DAY_DATA","");
				}
			}
		}
	}
    /**
     * Abandons the sync: clears the queue and command name so new commands are accepted, and
     * broadcasts the failure; buffered records and paging counters are left as they are.
     */
    private void failSync()
    {
		if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
			bdaCommandQueue.clear();
		}
		commandname = "";
		broadcastUpdate("COM.EVLELOR.COMMON.ACTION_SYNC_FAIL","");
    }
    /**
     * Chooses how many sleep days to page. With a saved sleep sync date, daysofSleep becomes whole
     * days since then plus one, replacing the device count without the 30 cap, and paging starts
     * even at 0 (day 0 alone). Without a saved date the device count is capped at 30 and paging
     * starts only if it is positive; otherwise day data is broadcast.
     */
    private void checkforSleepHistory(String email)
    {
    	sleepdateCount = 0;
		String latestdateforsleep = preferences.getString("SleepSyncLastDate", "");
		if(latestdateforsleep != null && !latestdateforsleep.equalsIgnoreCase(""))
		{
			long diff = 0;
			Date chooseDateFrom = null;
				try {
					chooseDateFrom = Utils.dateViewFormatter.parse(latestdateforsleep);
					Date choosenDateTo = new Date();
					diff = choosenDateTo.getTime()-chooseDateFrom.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
	    		
			int diffDays = (int) (diff / (24 * 60 * 60 * 1000)+1);
			if(diffDays != 0)
			{
				daysofSleep = diffDays;
				deviceIsReadyForCommunication("SleepHistory",0, true,null);
			}
			else{
				daysofSleep = 0;
				deviceIsReadyForCommunication("SleepHistory",0, true,null);
			}
		}
		else{
			if(daysofSleep > 30)
			{
				daysofSleep = 30;
			}
			if(daysofSleep>0)
			{
				deviceIsReadyForCommunication("SleepHistory",0, true,null);
			}
			else{
				broadcastUpdate("COM.EVLELOR.COMMON.ACTION_SET_DAY_DATA","");
			}
		}
    }
	/**
	 * Runs at most once per connectDevice call, because it cancels both the task and its timer
	 * after broadcasting the connect failure.
	 */
	class ConnectionFailerTask extends TimerTask {

		@Override
		public void run() {
			broadcastUpdate("COM.EVLELOR.COMMON.ACTION_CONNECT_FAIL","");
			failTimer.cancel();
			failerTask.cancel();
		}
	}
	/**
	 * Reverses the byte order of hex text two characters at a time, e.g. A1B2C3 gives C3B2A1, so a
	 * little-endian field reads correctly in BigInteger; an odd trailing character is dropped and
	 * empty input returns null.
	 */
	private String revertHexString(String subhex ) 
	{  
		  String revertstring[] = new String[subhex.length() / 2] ;
		  for (int i = 0; i < revertstring.length; i++) {
			  int index = i*2;
			  revertstring[i] = subhex.substring(index, index+2);
		  }
		  String finalrevertString = null;
		  for (int i = revertstring.length-1; i >=0; i--) {
			   if(i == revertstring.length-1)
			   {
				   finalrevertString = revertstring[i];
			   }
			   else{
				   finalrevertString = finalrevertString+revertstring[i];
			   }
			  
			}
		  
		return finalrevertString;
		 

	}
}
