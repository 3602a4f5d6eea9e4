/*
 * Manages a single Bluetooth LE GATT link as an abstract Android service. It scans for peripherals
 * whose names start with a configured prefix and connects to the bound or last-used one. On that
 * link it finds eight characteristics in one matching service and enables notifications on the
 * four receive ones, writing their descriptors one at a time from a queue. Outgoing packets carry
 * a two-byte header that picks one of four transmit characteristics, plus a 20-byte payload; they
 * wait in pendingPackets and are sent head first whenever a packet is added or a write is
 * answered. Connection state, the gatt, the characteristics, the target address and the device
 * name are static fields shared by the scan callback, the GATT callback, main-looper handlers and
 * a background reconnect thread. A disconnect clears per-link state, closes the gatt and starts
 * that reconnect loop while logged in, and no-op hook methods let an extending class react along
 * the way.
 */
package com.tortavia.clingsdk.bleservice;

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
import android.os.Handler;
import android.os.IBinder;

import com.tortavia.clingsdk.base.AndroidUtils;
import com.tortavia.clingsdk.base.ClingBaseService;
import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.base.ClingLog;
import com.tortavia.clingsdk.base.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.base.DateUtils;
import com.tortavia.clingsdk.devicemodel.SEND_PACKET_STATE;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * <h1> Cling Ble service for Android. </h1>
 */
public abstract class BaseBleService extends ClingBaseService {

    /**
     * Intent actions sent through sendBroadcast with no extras; the GATT callbacks send the
     * connected, disconnected and characteristic-ready actions.
     */
    public final static String ACTION_GATT_CONNECTED           = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED        = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_RX0_DATA_AVAILABLE       = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX0_DATA_AVAILABLE";
    public final static String ACTION_RX1_DATA_AVAILABLE       = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX1_DATA_AVAILABLE";
    public final static String ACTION_RX2_DATA_AVAILABLE       = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX2_DATA_AVAILABLE";
    public final static String ACTION_RX3_DATA_AVAILABLE       = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX3_DATA_AVAILABLE";
    public final static String ACTION_CHARACTERISTIC_CHANGE    = "com.tortavia.cling.bleservice.ClingBleService.ACTION_CHARACTERISTIC_CHANGE";
    public final static String ACTION_GATT_CHARACTERISTIC_READY  = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY";
    public final static String EXTRA_DATA                      = "com.tortavia.cling.bleservice.ClingBleService.EXTRA_DATA";

    static final String TAG = BaseBleService.class.getSimpleName();
    protected final int rx0DataLength = 20;
    protected final int rx1DataLength = 20;
    /**
     * Payload size of every outgoing write, whichever of the four transmit characteristics it goes
     * to: bleSendPacketData copies bytes 2 to 21 of each packet, so a sendable packet is 2 header
     * bytes plus these 20.
     */
    protected final int tx0DataLength = 20;
    protected final int scanDurationMs = 5000;
    /**
     * Set true by onServicesDiscovered only when all eight characteristics turn up;
     * onDescriptorWrite announces readiness only while it is true. Being static, it is shared by
     * every instance.
     */
    protected static boolean characteristicsReady = false;
    /**
     * Device last resolved by connectBleDevice; onReadRemoteRssi and addConnectedDeviceInFoundList
     * treat it as the connected device.
     */
    protected static BluetoothDevice bluetoothDevice = null;
    /**
     * Created in onCreate; carries the five-second descriptor-write timeout that
     * writeDescriptorNow posts and onDescriptorWrite cancels.
     */
    protected static Handler handler = null;
    /**
     * Returned unchanged by onBind.
     */
    protected IBinder binder = null;
    ArrayList<byte[]> txPacketQueue    = new ArrayList<byte[]>();
    /**
     * Full packets, two header bytes then payload, waiting to go out. bleSendNextPacket takes from
     * index 0 and writeCharacteristic puts a refused packet back at index 0, so the order is first
     * in, first out.
     */
    ArrayList<byte[]> pendingPackets   = new ArrayList<byte[]>();
    /**
     * Client configuration descriptors waiting to be written. The head is the one in flight: it
     * stays queued until onDescriptorWrite reports success, and a new entry is written at once
     * only when it is alone in the queue.
     */
    Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<BluetoothGattDescriptor>();
    /**
     * Made on the first connect from the main looper of the connect context and reused afterwards;
     * connectGatt calls are posted through it.
     */
    private Handler mainHandler;
    /**
     * Optional context for connectGatt, set by setContext; onBind and onUnbind clear it, after
     * which connectBleDevice uses the service itself.
     */
    private Context context;
    /**
     * Devices seen by scanning or found bonded, one entry per device. Created in onCreate; the
     * list object is also the lock its readers and writers share.
     */
    public ArrayList<BluetoothDeviceInfo> mFoundDeviceInfo;
    /**
     * Reconnect loop, run on its own thread. It polls every 500 ms and leaves once connected, once
     * loggedIn is false, or when no address, gatt or device name is left to connect to.
     */
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            ClingLog.logDebugInfo(TAG, "threadReconnecting() entered");
            // The static flag is tested and set under the class lock, so of two threads started
            // together only one runs the loop and the other returns here. onStartCommand and the
            // end of run clear it.
            synchronized (BaseBleService.class) {
                if (reconnecting == false) {
                    reconnecting = true;
                } else {
                    return;      // quit !
                }
            }

            ClingLog.logDebugInfo(TAG, "threadReconnecting() start trying...");
            int tries = 0;
            // mConnectionState is written by the GATT callback and other threads; the loop reads
            // it on each pass and ends once it reads connected.
            while (mConnectionState != STATE_CONNECTED) {
                if (!ClingDataManager.getInstance().loggedIn) {
                    ClingLog.logDebugInfo(TAG, "logged out, reconnect thread quiting");
                    break;
                }

                // Waits half a second before each pass, then checks again, so a connection made
                // during the wait ends the loop without a new attempt.
                sleepQuietly(500);
                if (mConnectionState == STATE_CONNECTED) {
                    break;
                }

                ClingLog.logDebugInfo(TAG, "Reconnecting ... " + tries);

                // Not connecting: start an attempt, preferring a known address, then reusing the
                // existing gatt, then the address saved under the last device name.
                if (mConnectionState != STATE_CONNECTING) {
                    // If the address equals the one already held and a gatt still exists,
                    // connectBleDevice only closes that gatt and returns false; the next pass then
                    // starts a fresh connection.
                    if (bluetoothAddress != null)
                    {
                        ClingLog.logDebugInfo(TAG, "fire new connecting ... " + tries);
                        connectBleDevice(bluetoothAddress);
                    } else if (mBluetoothGatt != null) {
                        ClingLog.logDebugInfo(TAG, "using old connecting ... " + tries);
                        // Only reached with no address but a live gatt. connect() reuses that gatt
                        // object, and the state is set by hand because no connectBleDevice call
                        // does it.
                        mBluetoothGatt.connect();
                        mConnectionState = STATE_CONNECTING;
                    } else if (lastDeviceName != null)   // 1st time, no bluetooth address available, but we have device name
                    {
                        ClingLog.logDebugInfo(TAG, "fire new connecting for last connected device: " + lastDeviceName);
                        // If nothing is saved under that name, the address stays null,
                        // connectBleDevice returns false and the next pass tries the same lookup.
                        bluetoothAddress = ClingSharedPreferenceUtil.getInstance().findBleAddress(lastDeviceName);
                        connectBleDevice(bluetoothAddress);
                    } else {
                        ClingLog.logDebugInfo(TAG, "no device need to be connect. Quit reconnecting thread ");
                        break;
                    }

                    // Every attempt waits ten seconds, successful or not, before the loop checks
                    // the state again.
                    sleepQuietly(10000);        // failed to connect, sleep 10 seconds then reconnect
                } else {
                    // Still connecting after the previous attempt and both waits: the attempt is
                    // treated as stalled, dropped and marked disconnected so the next pass starts
                    // over.
                    ClingLog.logDebugInfo(TAG, "disconnecting ... ");
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                        mConnectionState = STATE_DISCONNECTED;
                    } else {
                        mConnectionState = STATE_DISCONNECTED;
                        // With no gatt to drop, the saved address is reloaded for the next
                        // attempt.
                        loadSavedDeviceAddress();
                    }
                }

                tries++;
            }

            // Cleared outside the lock; after this a new startReconnectingThread call can run the
            // loop again.
            reconnecting = false;
        }// end thread run

    };
    /**
     * True from the moment scanLeDevice starts a scan until stopDeviceLeScan runs; while set,
     * scanLeDevice returns without scanning.
     */
    public static boolean mScanning;

    /**
     * Arms the five-second timeout before the write, so a descriptor that never gets an answer
     * ends in a disconnect. A refused write leaves the timer armed as well; a null descriptor
     * returns false without arming it.
     */
    private boolean writeDescriptorNow(BluetoothGattDescriptor gattDescriptor) {
        boolean isSuccess = false;

        if (gattDescriptor != null) {
            handler.postDelayed(descriptorTimeoutRunnable, 5000);
            isSuccess = mBluetoothGatt.writeDescriptor(gattDescriptor);
        }
        return isSuccess;
    }

    /**
     * Incremented on each connected event and decremented on each disconnected one. It only feeds
     * log lines, with an error logged once it passes one.
     */
    int connectTimes = 0;

    /**
     * Maps a packet's first two bytes to a transmit index from 0 to 3, or to -1 for a packet
     * shorter than two bytes or an unknown header.
     */
    private int getCharacteristicIndex(byte[] txData) {
        int tx = -1;
        if (txData.length < 2) {
            ClingLog.logError(TAG, String.format("invalid Packet, length=%d", txData.length));
        } else {
            // Each byte becomes two upper-case hex digits, and the Formatter treats a negative
            // byte as unsigned. Bytes 0x0A and 0xBC give "0ABC", which is then compared without
            // regard to case against the four header constants.
            String header = String.format("%02X%02X", txData[0], txData[1]);
            if (header.compareToIgnoreCase(BleUuids.CHAR_FFE5) == 0) {
                tx = 0;
            } else if (header.compareToIgnoreCase(BleUuids.CHAR_FFE6) == 0) {
                tx = 1;
            } else if (header.compareToIgnoreCase(BleUuids.CHAR_FFE7) == 0) {
                tx = 2;
            } else if (header.compareToIgnoreCase(BleUuids.CHAR_FFE8) == 0) {
                tx = 3;
            } else {
                ClingLog.logError(TAG, String.format("invalid UUID: %02X%02X", txData[0], txData[1]));
                tx = -1;
            }
        }
        return tx;
    }

    // handles various bluetooth events on a worker thread
    // and broadcast the corresponding Intents
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        private int     lastWriteStatus = BluetoothGatt.GATT_SUCCESS;
        private final int charDataLength = 20;


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are handled as successful reads, so responseForCharacteristicRead sees
            // both pushed and requested values.
            onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is dropped without a log or a callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                responseForCharacteristicRead(gatt, characteristic, status);
            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                // A failed write drops the link. The thrown AssertionError is caught just below,
                // which skips marking the packet sent and sending the next one.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ClingLog.logError(TAG, "onCharacteristicWrite() Error " + status);
                    disconnectBleDevice();      // quit the connection!
                    throw new AssertionError("Error on char write");
                }

                // While the dirty flag is set, writeCharacteristic stamped lastSendTime, and the
                // callback gets the elapsed time: stamped at 1000 and answered at 1040 passes 40.
                if ((ClingDataManager.getInstance().dirty) && serviceCallback != null) {
                    serviceCallback.accept(DateUtils.getCurrentMillis() - lastSendTime);
                }
                lastWriteStatus = BluetoothGatt.GATT_SUCCESS;
                // Marks the tracked packet answered, which lets packetSentConfirmed return true
                // and drop it.
                if (sendPacketState != null) {
                    sendPacketState.sent = true;
                }
                bleSendNextPacket();    // a packet refused while this write was unanswered
            } catch (AssertionError ae) {
                ClingLog.logError(TAG, "onCharacteristicWrite() error:%d", status);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            ClingLog.logDebugInfo(TAG, String.format("onConnectionStateChange() Entered., status = %d, newstate= %d", status, newState));
            // Any connection change forgets the tracked packet, so packetSentConfirmed reports
            // true afterwards.
            sendPacketState = null;
            // connectGatt's result is stored by a task posted to the main looper, so a callback
            // can arrive before that happens; the callback's own gatt then fills the field.
            if (mBluetoothGatt == null) {
                mBluetoothGatt = gatt;
            }

            // A disconnected state is handled first, whatever the status.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectTimes--;
                ClingLog.logDebugInfo(TAG, "(dis)connect times = " + connectTimes);
                handleDisconnected();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                ClingLog.logDebugInfo(TAG, "status not success, gatt disconnecting");
                gatt.disconnect();
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectTimes++;
                ClingLog.logDebugInfo(TAG, "connect times = " + connectTimes);
                if (connectTimes > 1) {
                    ClingLog.logError(TAG, "connect times larger than 1, = " + connectTimes);
                }
                // Marked connected before discovery is requested, which lets a running reconnect
                // loop end at its next check.
                mConnectionState = STATE_CONNECTED;
                ClingDataManager dataManager = ClingDataManager.getInstance();
                sendBroadcastAction(ACTION_GATT_CONNECTED);

                // Short pause so the connection can settle
                sleepQuietly(100);

                // Attempts to discover services after successful connection.
                boolean ok = gatt.discoverServices();
                ClingLog.logInfo(TAG, "Attempting to start service discovery:" + ok);
                // The device name is kept in connectedDeviceName while connected; handleDisconnected sets
                // it back to null.
                dataManager.connectedDeviceName = gatt.getDevice().getName();
                dataManager.gattConnected = true;

                // This hook runs before services are discovered; the characteristics only exist
                // after onServicesDiscovered.
                onGattConnected();
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ClingLog.logDebugInfo(TAG, String.format("onDescriptorRead() descriptor[%s] status = %d", descriptor.getUuid().toString(), status));
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ClingLog.logDebugInfo(TAG, String.format("onDescriptorWrite() descriptor[%s] status = %d", descriptor.getUuid().toString(), status));
            super.onDescriptorWrite(gatt, descriptor, status);

            // Success moves the queue on: the timeout is cancelled, the head entry is removed and
            // the next one is written, so descriptor writes go out one after another.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.removeCallbacks(descriptorTimeoutRunnable);
                descriptorQueue.remove();
                if (descriptorQueue.size() > 0) {
                    writeDescriptorNow(descriptorQueue.element());
                }
                // Counts successful writes on this link. The fourth one, once all characteristics
                // were found, announces readiness and resets the count; only the four receive
                // characteristics queue descriptors, so one discovery gives four writes.
                descriptorWriteCount++;
                if (characteristicsReady && (descriptorWriteCount >= 4)) {
                    descriptorWriteCount = 0;
                    sendBroadcast(new Intent(ACTION_GATT_CHARACTERISTIC_READY));
                    onServicesReady();
                }
            } else {
                // Any failed write empties the queue and drops the link; the disconnect path then
                // reconnects.
                descriptorQueue.clear();
                disconnectBleDevice();      // restart the connection!
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            ClingLog.logDebugInfo(TAG, String.format("onReadRemoteRssi() status = %d", status));
            super.onReadRemoteRssi(gatt, rssi, status);
            // Updates the stored RSSI of the device last passed to connectBleDevice, but only if
            // it is already in the found list.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (hasFoundDevice(bluetoothDevice)) {
                    findFoundDeviceInfo(bluetoothDevice).setmRssi(rssi);
                }
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            ClingLog.logDebugInfo(TAG, String.format("onReliableWriteCompleted() status = %d", status));
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (null != gatt) {
                    bluetoothAddress = gatt.getDevice().getAddress();

                    // The discovered address is kept in upper case in connectedAddress and also becomes
                    // the address later reconnects use.
                    ClingDataManager.getInstance().connectedAddress = bluetoothAddress.toUpperCase();
                }
                mConnectionState = STATE_CONNECTED;

                // Discover the received Services

                descriptorWriteCount = 0;
                for (BluetoothGattService gattService : gatt.getServices()) {
                    ClingLog.logDebugInfo(TAG, String.format("service UUID: %s", gattService.getUuid().toString()));
                    // Service UUIDs are compared as strings without regard to case; a later
                    // matching service would replace the stored one.
                    if (gattService.getUuid().toString().compareToIgnoreCase(BleUuids.SERVICE_FFE0) == 0) {
                        ClingLog.logDebugInfo(TAG, String.format("MATCHING service UUID."));
                        BaseBleService.gattService = gattService;

                        // One bit per wanted characteristic: transmit 0 to 3 set 0x01 to 0x08 and
                        // receive 0 to 3 set 0x10 to 0x80. Only all eight give 0xff; with receive
                        // 3 missing the value is 0x7f and characteristicsReady stays as it was.
                        int charFlag = 0;

                        for (BluetoothGattCharacteristic gattCharacteristic : BaseBleService.gattService.getCharacteristics()) {
                            boolean notify;
                            if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuids.WRITE0_UUID) == 0) {
                                ClingLog.logDebugInfo(TAG, String.format("Found Tx0 characteristic."));
                                BaseBleService.tx0Characteristic = gattCharacteristic;
                                charFlag |= 0x01;
                                // The default write type asks for a response, so each write
                                // produces the onCharacteristicWrite callback that moves the
                                // packet queue on.
                                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                notify = false;
                            }
                            else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuids.WRITE1_UUID) == 0) {
                                ClingLog.logDebugInfo(TAG, String.format("Found Tx1 characteristic."));
                                BaseBleService.tx1Characteristic = gattCharacteristic;
                                charFlag |= 0x02;
                                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                notify = false;
                            }
                            else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuids.WRITE2_UUID) == 0) {
                                ClingLog.logDebugInfo(TAG, String.format("Found Tx2 characteristic."));
                                BaseBleService.tx2Characteristic = gattCharacteristic;
                                charFlag |= 0x04;
                                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                notify = false;
                            }
                            else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuids.WRITE3_UUID) == 0) {
                                ClingLog.logDebugInfo(TAG, String.format("Found Tx3 characteristic."));
                                BaseBleService.tx3Characteristic = gattCharacteristic;
                                charFlag |= 0x08;
                                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                notify = false;
                            }
                            else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuids.READ0_UUID) == 0) {
                                ClingLog.logDebugInfo(TAG, String.format("Found Rx0 characteristic."));
                                BaseBleService.rx0Characteristic = gattCharacteristic;
                                charFlag |= 0x10;
                                notify = true;
                            }
                            else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuids.READ1_UUID) == 0) {
                                ClingLog.logDebugInfo(TAG, String.format("Found Rx1 characteristic."));
                                BaseBleService.rx1Characteristic = gattCharacteristic;
                                charFlag |= 0x20;
                                notify = true;
                            }
                            else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuids.READ2_UUID) == 0) {
                                ClingLog.logDebugInfo(TAG, String.format("Found Rx2 characteristic."));
                                BaseBleService.rx2Characteristic = gattCharacteristic;
                                charFlag |= 0x40;
                                notify = true;
                            }
                            else if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuids.READ3_UUID) == 0) {
                                ClingLog.logDebugInfo(TAG, String.format("Found Rx3 characteristic."));
                                BaseBleService.rx3Characteristic = gattCharacteristic;
                                charFlag |= 0x80;
                                notify = true;
                            }
                            else {
                                // Unknown characteristics get notifications turned on locally
                                // only. setCharacteristicNotification queues no descriptor for
                                // them, so they do not add to descriptorWriteCount.
                                notify = true;
                            }

                            // The property check below only logs whether the wanted notify setting
                            // matches what the characteristic advertises; a mismatch changes
                            // nothing.
                            int charaProp = gattCharacteristic.getProperties();
                            ClingLog.logDebugInfo(TAG, String.format("char[%s] prop:0x%x", gattCharacteristic.getUuid().toString(), charaProp));
                            // For transmit characteristics this turns local notification off and
                            // writes no descriptor; for receive ones it also queues the descriptor
                            // write.
                            setCharacteristicNotification(gattCharacteristic, notify);

                            // Check notification flag
                            if (notify == ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                                ClingLog.logDebugInfo(TAG, "Notification flag matching");
                            } else {
                                ClingLog.logVerbose(TAG, String.format("Notification flag NOT matching, char: %s, charaProp=0x%x", gattCharacteristic.getUuid().toString(), charaProp));
                            }
                        }

                        if ((charFlag & 0xff) == 0xff) {
                            ClingLog.logDebugInfo(TAG, "Characteristic all discovered!");
                            characteristicsReady = true;
                        }
                    }
                }
            } else {
                // Failed discovery drops the link; the disconnected callback then closes the gatt
                // and starts reconnecting.
                ClingLog.logWarning(TAG, "onServicesDiscovered() restart adapter now. +++++++Received status++++++" + status);
                // Restarts BL adapter by calling disconnect
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
            }

        }
    };  // gattCallback

    /**
     * Runs only while logged in. Stopping first is needed because scanLeDevice returns
     * early while mScanning is set.
     */
    protected void restartBluetoothScan() {
        if (ClingDataManager.getInstance().loggedIn) {
            ClingLog.logDebugInfo(TAG, "restartBluetoothScan() entered");
            stopDeviceLeScan(); // It will stop and relaunch to get new RSSI values
            // scanLeDevice is called without force, so nothing starts while connected.
            // stopDeviceLeScan has also cleared lastDeviceName, so this scan connects only to a
            // bound device.
            scanLeDevice(60000);
            ClingLog.logDebugInfo(TAG, "restartBluetoothScan() exited");
        }
    }

    /**
     * Set by onServicesDiscovered and shared by every instance; each writeTx and readRx method
     * does nothing while its characteristic is null.
     */
    protected static BluetoothGattService gattService = null;
    protected static BluetoothGattCharacteristic tx0Characteristic = null;
    protected static BluetoothGattCharacteristic tx1Characteristic = null;
    protected static BluetoothGattCharacteristic tx2Characteristic = null;
    protected static BluetoothGattCharacteristic tx3Characteristic = null;
    protected static BluetoothGattCharacteristic rx0Characteristic = null;
    protected static BluetoothGattCharacteristic rx1Characteristic = null;
    protected static BluetoothGattCharacteristic rx2Characteristic = null;
    protected static BluetoothGattCharacteristic rx3Characteristic = null;
    /**
     * Set by initialize; the connect, read, write, notify and scan paths check the adapter for
     * null first.
     */
    protected static BluetoothManager bluetoothManager                  = null;
    protected static BluetoothAdapter bluetoothAdapter     = null;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING   = 1;
    public static final int STATE_CONNECTED    = 2;
    /**
     * Shared connection state, written by the GATT callback, the reconnect thread and
     * connectBleDevice. STATE_CONNECTING means an attempt was started and no callback has settled
     * it yet.
     */
    public static int mConnectionState = STATE_DISCONNECTED;

    /**
     * Created in onCreate; runs the end-of-scan timer posted by scanLeDevice.
     */
    private static Handler staticHandler = null;
    /**
     * The single live connection. connectBleDevice fills it later from the main looper, the GATT
     * callback fills it if it is still null, and closeGatt sets it back to null.
     */
    protected static BluetoothGatt mBluetoothGatt = null;
    /**
     * Name of the device last targeted by connectBleDevice. Scanning connects to a device with
     * this name, and reconnecting can look its address up by it; stopDeviceLeScan and
     * stopAutoConnecting clear it.
     */
    protected static String lastDeviceName = null;
    /**
     * Address of the device to reconnect to. It is set by connectBleDevice and
     * onServicesDiscovered, reloaded by loadSavedDeviceAddress and cleared by stopAutoConnecting.
     */
    protected static String bluetoothAddress = null;
    /**
     * Receives the write round-trip time; it is static, so the last setBleServiceCallback call
     * wins for all instances.
     */
    static DoubleCallback serviceCallback = null;
    /**
     * True while a reconnect loop runs; it is tested and set under the class lock in
     * reconnectRunnable.
     */
    static boolean reconnecting = false;

    /**
     * Parsed once so that setCharacteristicNotification can compare UUID objects instead of
     * strings.
     */
    public static final UUID UUID_RX0 = UUID.fromString(BleUuids.READ0_UUID);
    public static final UUID UUID_RX1 = UUID.fromString(BleUuids.READ1_UUID);
    public static final UUID UUID_RX2 = UUID.fromString(BleUuids.READ2_UUID);
    public static final UUID UUID_RX3 = UUID.fromString(BleUuids.READ3_UUID);
    public static final UUID UUID_TX0 = UUID.fromString(BleUuids.WRITE0_UUID);
    public static final UUID UUID_TX1 = UUID.fromString(BleUuids.WRITE1_UUID);
    public static final UUID UUID_TX2 = UUID.fromString(BleUuids.WRITE2_UUID);
    public static final UUID UUID_TX3 = UUID.fromString(BleUuids.WRITE3_UUID);

    /**
     * Successful descriptor writes since the last service discovery or readiness announcement.
     */
    protected static int descriptorWriteCount = 0;
    /**
     * The packet last handed out by bleSendNextPacket: a reused 22-byte buffer, its send time and
     * whether the write was answered. Null means nothing is waiting for an answer.
     */
    static SEND_PACKET_STATE sendPacketState = null;
    /**
     * Time of the last characteristic write, stamped only while the dirty flag is set.
     */
    static long lastSendTime = 0;

    protected void closeGatt() {
        if (mBluetoothGatt != null) {
            // Locks the gatt object that writeCharacteristic also locks, so a close cannot run in
            // the middle of a write on it. An exception from close is only printed, and the field
            // is nulled either way.
            synchronized (mBluetoothGatt) {
                try {
                    mBluetoothGatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mBluetoothGatt = null;
            }
        }
    }


    /**
     * Posted by writeDescriptorNow. Firing means no descriptor answer came within five seconds,
     * and the disconnect leads to cleanup and reconnect.
     */
    Runnable descriptorTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            ClingLog.logDebugInfo(TAG, "Descriptor write timeout!");
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
        }
    };

    /*
     * Device scan callback.
     */
    BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                // Ignores unnamed devices and names under five characters, and ignores every
                // device when no name prefix is configured.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {

                    String deviceName = device.getName();
                    if (deviceName == null || deviceName.length() < 5) {
                        return;
                    }
                    String prefix = AndroidUtils.getDeviceNamePrefix();
                    if (prefix == null || prefix.length() <= 0)
                        return;

                    // A device whose name starts with the prefix is recorded. If it is bound to
                    // the saved token or carries the last device name, the scan stops and a
                    // connection starts.
                    if (device.getName().startsWith(prefix)) {
                        addFoundDevice(device, rssi, scanRecord);// Add device to mfounddevice array if found on scanner
                        onLeDeviceFound();
                        if (isDeviceBound(device)) {
                            stopDeviceLeScan();
                            connectBleDevice(device.getAddress());
                        } else if (lastDeviceName != null && device.getName().equals(lastDeviceName)) {
                            // stopDeviceLeScan clears lastDeviceName, but connectBleDevice sets it
                            // again from this device's name.
                            stopDeviceLeScan();
                            connectBleDevice(device.getAddress());
                        }
                    }
                    // The whole found list is logged for every result that passes the name checks,
                    // matching the prefix or not.
                    logFoundDevices();
                }
            };

    /**
     * Updates the RSSI of every matching entry, or appends a new entry with the RSSI and scan
     * record. Bonded devices arrive with RSSI 0 and no scan record.
     */
    final synchronized void addFoundDevice(final BluetoothDevice device, final int rssi, final byte[] scanCode) {//Add device to array (bond devices and found on scanner)
        synchronized (mFoundDeviceInfo) {
            boolean deviceFound = false;
            if (mFoundDeviceInfo != null) {
                for (BluetoothDeviceInfo deviceInfo : mFoundDeviceInfo) {
                    if (deviceInfo.isDeviceMatched(device)) {
                        // Update
                        deviceInfo.setmRssi(rssi);
                        deviceFound = true;
                    }
                }
                if (deviceFound == false) {
                    // Create new
                    BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
                    deviceInfo.setmBleDevice(device);
                    deviceInfo.setmRssi(rssi);
                    deviceInfo.setArrScancode(scanCode);
                    mFoundDeviceInfo.add(deviceInfo);
                }
            }
        }
    }

    private void sendBroadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Looks up BluetoothGatt's refresh method by name through reflection and invokes it. A missing
     * method or a failed call returns false; with no gatt nothing is done and true is returned.
     * handleDisconnected ignores the result.
     */
    private boolean refreshDeviceCache() {
        boolean success = true;
        ClingLog.logDebugInfo(TAG, "refreshDeviceService() entered.");
        if (mBluetoothGatt != null) {
            final Method refresh;
            try {
                refresh = mBluetoothGatt.getClass().getMethod("refresh");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return false;
            }
            try {
                Object result = refresh.invoke(mBluetoothGatt);
                ClingLog.logDebugInfo(TAG, "refreshDeviceService() " + result);
                success = (Boolean) result;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                success = false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                success = false;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;

    }   // refreshDeviceCache()

    /**
     * Order matters here. The cache refresh needs mBluetoothGatt, so it runs before closeGatt
     * nulls it, and reconnecting starts only after the gatt is closed and onGattClosed has run.
     */
    private void handleDisconnected() {
        // The queue must be empty for the next link, because writeGattDescriptor only writes at
        // once when its entry is the only one.
        descriptorQueue.clear();
        ClingDataManager dataManager = ClingDataManager.getInstance();
        // Clears the link data that others read from ClingDataManager.
        dataManager.connectedDeviceName = null;
        dataManager.gattConnected = false;
        ClingDataManager.getInstance().deviceInfoContext = null;

        mConnectionState = STATE_DISCONNECTED;
        ClingLog.logInfo(TAG, "onClingBleDisconnected: Disconnected from GATT server.");
        sendBroadcastAction(ACTION_GATT_DISCONNECTED);

        // Runs while mBluetoothGatt still holds the old link.
        refreshDeviceCache();

        closeGatt();
        ClingLog.logInfo(TAG, "onClingBleDisconnected: closeGatt().");

        // This hook runs after the gatt is closed and before reconnecting starts.
        onGattClosed();

        ClingLog.logInfo(TAG, "onClingBleDisconnected: startReconnectingThread().");

        // When disconnected, start a reconnection thread
        startReconnectingThread();
    }

    private synchronized void logFoundDevices() {
        synchronized (mFoundDeviceInfo) {
            if (mFoundDeviceInfo != null) {
                for (BluetoothDeviceInfo deviceInfo : mFoundDeviceInfo) {
                    ClingLog.logDebugInfo(TAG, deviceInfo.toString());
                }
            }
        }
    }

    /**
     * Returns the last matching entry, or null when none matches.
     */
    protected BluetoothDeviceInfo findFoundDeviceInfo(BluetoothDevice device) {
        BluetoothDeviceInfo deviceInfo = null;
        synchronized (mFoundDeviceInfo) {
            if (mFoundDeviceInfo != null) {
                for (BluetoothDeviceInfo devInfo : mFoundDeviceInfo) {
                    if (devInfo.isDeviceMatched(device)) {
                        deviceInfo = devInfo;
                    }
                }
            }
        }
        return deviceInfo;
    }

    /**
     * Adds an entry only while a gatt exists and the state is connected. The device is appended
     * with RSSI 0 and no check for an existing entry, so a second call lists it twice.
     */
    public void addConnectedDeviceInFoundList() {

        if (mBluetoothGatt != null) {
            if (mFoundDeviceInfo == null) {
                this.mFoundDeviceInfo = new ArrayList<BluetoothDeviceInfo>();
            }
            if (this.isBleConnected() && mBluetoothGatt != null) {
                BluetoothDeviceInfo newDevice = new BluetoothDeviceInfo();
                newDevice.setmBleDevice(bluetoothDevice);
                newDevice.setmRssi(0);
                this.mFoundDeviceInfo.add(newDevice);
            }
        }
    }

    /**
     * Prefers the address saved under the access-token tail, then the one saved under
     * lastDeviceName. The lookup result, null included, replaces bluetoothAddress; with neither
     * key, the address is left unchanged.
     */
    protected void loadSavedDeviceAddress() {

        if (ClingSharedPreferenceUtil.getInstance().hasAccessToken()) {
            bluetoothAddress = ClingSharedPreferenceUtil.getInstance().findBleAddress(ClingSharedPreferenceUtil.getInstance().getAccessTokenTail());
        } else if (lastDeviceName != null && lastDeviceName.length() > 0) {
            bluetoothAddress = ClingSharedPreferenceUtil.getInstance().findBleAddress(lastDeviceName);
        }
        ClingLog.logDebugInfo(TAG, "getSavedDeviceAddress(): new mBluetoothDeviceAddress=" + bluetoothAddress);

    }   // loadSavedDeviceAddress()

    protected synchronized boolean hasFoundDevice(BluetoothDevice device) {
        Boolean ret = false;
        if (findFoundDeviceInfo(device) != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Sends only the head of pendingPackets. The rest stay queued until this is called again, from
     * sendPackets, after a failed send or when a write is answered.
     */
    public synchronized void bleSendNextPacket() {

        if (pendingPackets == null || pendingPackets.size() <= 0) {
            return;
        }

        // The tracking record and its 22-byte buffer are created once and reused;
        // packetSentConfirmed and a connection change set the record back to null.
        if (sendPacketState == null) {
            sendPacketState = new SEND_PACKET_STATE();
        }

        if (sendPacketState.data == null) {
            sendPacketState.data = new byte[22];
        }

        // Packets are expected to be 22 bytes. A longer one throws here, and a shorter one
        // overwrites only its own length of the reused buffer.
        System.arraycopy(pendingPackets.get(0), 0, sendPacketState.data, 0, pendingPackets.get(0).length);
        sendPacketState.sendTime = DateUtils.getCurrentMillis();
        sendPacketState.sent = false;
        // Removed before sending: a refused write puts a copy back at the head, and a packet with
        // an unknown header is dropped.
        pendingPackets.remove(0);
        // The send fails only for a bad header, and then the next queued packet is tried right
        // away. A packet aimed at a characteristic not yet found still counts as sent, and the
        // queue waits for the next call.
        if (!bleSendPacketData(sendPacketState.data)) {
            if (pendingPackets.size() > 0) {
                ClingLog.logDebugInfo(TAG, String.format("** Send next packet: %d", pendingPackets.size()));
                bleSendNextPacket();        // something error occur, send next packet
            }
        }
    }

    /**
     * Routes a full packet: bytes 0 and 1 choose the transmit characteristic and bytes 2 to 21
     * become the write. Header bytes matching the second header constant send the 20 payload bytes
     * on tx1; a null packet or an unknown header returns false.
     */
    public boolean bleSendPacketData(byte[] data) {

        boolean ok = true;

        // A null packet counts as answered, and the next queued one is sent.
        if( null == data) {
            sendPacketState.sent = true;
            bleSendNextPacket();
            ok = false;
        } else {
            // Exactly 20 bytes are copied from offset 2, so data shorter than 22 bytes throws and
            // bytes beyond 22 are not sent.
            byte[] payload = new byte[tx0DataLength];
            System.arraycopy(data, 2, payload, 0, tx0DataLength);
            int charIndex = getCharacteristicIndex(data);
            ClingLog.logDebugInfo(TAG, "send packet on char: " + charIndex);
            if (charIndex == 0) {
                writeTx0(payload);
            } else if (charIndex == 1) {
                writeTx1(payload);
            } else if (charIndex == 2) {
                writeTx2(payload);
            } else if (charIndex == 3) {
                writeTx3(payload);
            } else {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Starts reconnecting only while logged in and there is an access token or a last
     * device name. No thread is started while the adapter is off.
     */
    protected void startReconnectingThread() {
        ClingLog.logDebugInfo(TAG, "startReconnectingThread() entered.");
        if (!ClingDataManager.getInstance().loggedIn
                || (!ClingSharedPreferenceUtil.getInstance().hasAccessToken()
                && (lastDeviceName == null || lastDeviceName.length() <= 0))) {
            return;
        }
        // Reloads the saved address first, so the loop starts with it.
        loadSavedDeviceAddress();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            new Thread(reconnectRunnable).start();
        }
    }

    protected boolean isDeviceBound(BluetoothDevice scanDevice) {
        // The device counts as bound when its name carries the tail of the saved access token.
        boolean bBinded = false;

        String atail = ClingSharedPreferenceUtil.getInstance().getAccessTokenTail();
        if (atail != null) {
            // Uses the last four characters of the tail: "12345678" gives "5678". A tail shorter
            // than four characters makes substring throw.
            String btail = atail.substring(atail.length() - 4);
            // Stores those four characters as the clingId of the device-info context, a side
            // effect of every check.
            ClingDataManager.getInstance().getDeviceInfoContext().clingId = new String(btail);

            String devName = scanDevice.getName();

            String prefix =  AndroidUtils.getDeviceNamePrefix();
            if(prefix == null || prefix.length() <= 0)
                return bBinded;

            // Here the prefix only has to appear somewhere in the name, and the same goes for the
            // tail.
            if (devName.contains(prefix)) {
                ClingLog.logInfo(TAG, String.format("scaned cling., devname=%s, binded: %s", devName, btail));
                if (devName.contains(btail)) {
                    ClingLog.logDebugInfo(TAG, "found binded device: " + devName + ", binded: " + btail);
                    bBinded = true;
                }
            } else {
                ClingLog.logInfo(TAG, String.format("isDeviceBound() not cling., devname=" + devName));
            }
        }

        return bBinded;
    }

    public void clearFoundList() {
        if (mFoundDeviceInfo != null) {
            mFoundDeviceInfo.clear();
        }
    }

    /**
     * Returns true when an attempt was started or one is already running, and false when nothing
     * was started.
     */
    public boolean connectBleDevice(String address) {
        ClingLog.logInfo(TAG, String.format("Ble try to connect %s", address));

        if (bluetoothAdapter == null || address == null) {
            ClingLog.logWarning(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        do {
            // An attempt in progress or a live link is left alone and counts as success.
            if (mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED) {
                ClingLog.logWarning(TAG, "BluetoothAdapter is connecting or connected.");
                return true;
            }

            // Descriptors queued for an older link are dropped.
            descriptorQueue.clear();
            // Same address with a gatt still open: only the gatt is closed and false is returned.
            // A later call then connects from scratch, as the reconnect loop does on its next
            // pass.
            if (bluetoothAddress != null && address.equals(bluetoothAddress)) {
                if (mBluetoothGatt != null) {
                    ClingLog.logDebugInfo(TAG, "mBluetoothGatt is existing, close it first for connection.");
                    closeGatt();
                    return false;
                }
            } else if (mBluetoothGatt != null) {
                closeGatt();   // the link to another band is closed before this one replaces it
            }

            // getRemoteDevice throws for a string that is not a valid Bluetooth address.
            bluetoothDevice = bluetoothAdapter
                    .getRemoteDevice(address);
            if (bluetoothDevice == null) {
                ClingLog.logWarning(TAG, "Device not found.  Unable to connect.");
                return false;
            } else {
                // Updates device name
                lastDeviceName = bluetoothDevice.getName();
            }

            // Marked connecting before the posted connectGatt runs, so the reconnect loop and
            // other callers see an attempt in flight.
            mConnectionState = STATE_CONNECTING;
            final Context connectContext;
            if (context != null) {
                ClingLog.logDebugInfo(TAG, "connect device using activity context");
                connectContext = context;
            } else {
                connectContext = this;
            }
            // Bound to the looper of whichever context was used first; later context changes do
            // not change it.
            if (mainHandler == null) {
                mainHandler = new Handler(connectContext.getMainLooper());
            }

            // connectGatt runs on the main looper with autoConnect false, so this is a direct
            // connection attempt. mBluetoothGatt is set only once the posted task runs.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ClingLog.logDebugInfo(TAG, "connect device handler");
                    mBluetoothGatt = bluetoothDevice.connectGatt(connectContext, false, gattCallback);
                }
            });
            ClingLog.logDebugInfo(TAG, "Trying to create a new connection, devname " + lastDeviceName + " , addr " + address);

            // The address is saved under the device name and, when present, under the token tail;
            // loadSavedDeviceAddress and the reconnect loop read these two keys back.
            bluetoothAddress = address;
            ClingSharedPreferenceUtil.getInstance().saveBleDeviceAddress(lastDeviceName, bluetoothAddress);

            String atail = ClingSharedPreferenceUtil.getInstance().getAccessTokenTail();
            if (atail != null) {
                ClingSharedPreferenceUtil.getInstance().saveBleDeviceAddress(atail, bluetoothAddress);
            }
            return true;

        } while (false);

    }


    /**
     * Only asks for a disconnect; closing and reconnecting happen when the disconnected callback
     * arrives.
     */
    public void disconnectBleDevice() {
        ClingLog.logDebugInfo(TAG, "disconnect() entered.");

        if (bluetoothAdapter != null && mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        } else {
            ClingLog.logWarning(TAG, "BluetoothAdapter not initialized, adapter " + bluetoothAdapter + ", gatt " + mBluetoothGatt);
        }
    }


    // Add already bonded devices to list
    protected void addBondedDevices() {
        if (bluetoothAdapter == null) {
            return;
        }
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter
                .getBondedDevices();
        if (bondedDevices == null) {
            return;
        }

        String prefix = AndroidUtils.getDeviceNamePrefix();
        if(prefix == null || prefix.length() <=0){
            return;
        }
        ClingLog.logDebugInfo(TAG, "found bonded device");
        for (BluetoothDevice device : bondedDevices) {
            ClingLog.logDebugInfo(TAG, "bonded device: " + device.getName());
            // Only named devices whose names start with the prefix are added, with RSSI 0 and no
            // scan record.
            if (device != null && device.getName() != null && device.getName().startsWith(prefix)) {
                addFoundDevice(device, 0, null);
            }
        }
    }

    /**
     * Hook called after each matching scan result is recorded.
     */
    protected void onLeDeviceFound() {

    }

    /**
     * Hook called after service discovery is requested on a new link.
     */
    void onGattConnected() {

    }

    /**
     * Hook called after the gatt is closed on disconnect, before reconnecting starts.
     */
    void onGattClosed() {

    }

    /**
     * Hook called when the fourth descriptor write succeeds after all characteristics were found.
     */
    void onServicesReady() {

    }

    /**
     * Null with no gatt; otherwise the services discovered so far.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getServices();
    }


    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.

        boolean bSuccess = false;
        do {
            // The manager is fetched once and kept, while the adapter is read again on every call.
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    ClingLog.logError(TAG, "Unable to initialize BluetoothManager.");
                    break;
                }
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                break;
            }

            // enable() only asks the adapter to turn on, so ready stays false and scanLeDevice
            // refuses to scan until ready is set true.
            if (!bluetoothAdapter.isEnabled()) {
                ClingDataManager.getInstance().ready = false;
                bluetoothAdapter.enable();
            } else {
                ClingDataManager.getInstance().ready = true;
            }

            // Bonded devices with the name prefix are listed before any scan.
            addBondedDevices();

            bSuccess = true;

            ClingLog.logDebugInfo(TAG, "ble service initialized");
        } while (false);

        return bSuccess;
    }

    public boolean isBleConnected() {
        return (mConnectionState == STATE_CONNECTED);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        ClingLog.logDebugInfo(TAG, "onBind() entered.");
        // A bind drops any context given by setContext.
        context = null;
        return (binder);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        ClingLog.isTagEnabled(TAG);
        this.mFoundDeviceInfo = new ArrayList<BluetoothDeviceInfo>();
        // Both handlers attach to the looper of the thread running onCreate, which for a service
        // is the main thread.
        staticHandler = new Handler();
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clears the flag so a reconnect loop can start after a restart.
        reconnecting = false;
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        context = null;
        return (super.onUnbind(intent));
    }

    /**
     * True when nothing is tracked or the tracked packet was answered, and in the second case the
     * record is dropped. Right after a send the result is false; once the write callback marks the
     * packet, the next call returns true, and later calls stay true until the next send.
     */
    public boolean packetSentConfirmed() {
        boolean confirmed = true;

        if (sendPacketState != null) {
            if (sendPacketState.sent) {
                sendPacketState = null;
            } else {
                confirmed = false;
            }
        }

        return confirmed;
    }
    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || mBluetoothGatt == null) {
            ClingLog.logWarning(TAG, "readCharacteristic: BluetoothAdapter not initialized");
            return;
        }
        // A refusal is only logged; the result of an accepted read comes back through the GATT
        // callback.
        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            ClingLog.logWarning(TAG, String.format("readCharacteristic()[%s] failed, prop=0x%x.", characteristic.getUuid().toString(), characteristic.getProperties()));
        }
    }

    /**
     * The result arrives in onReadRemoteRssi, which stores it in the found list.
     */
    public void readRemoteRssi() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * Each readRx method reads its characteristic once it has been found, and does nothing before
     * service discovery.
     */
    public void readRx0() {
        if (rx0Characteristic == null) {
            return;
        }

        readCharacteristic(rx0Characteristic);
    }

    public void readRx1() {
        if (rx1Characteristic == null) {
            return;
        }

        readCharacteristic(rx1Characteristic);
    }

    public void readRx2() {
        if (rx2Characteristic == null) {
            ClingLog.logDebugInfo(TAG, "Rx2 characteristic not initialized");
            return;
        }

        readCharacteristic(rx2Characteristic);
    }

    public void readRx3() {
        if (rx3Characteristic == null) {
            ClingLog.logDebugInfo(TAG, "Rx3 characteristic not initialized");
            return;
        }

        readCharacteristic(rx3Characteristic);
    }

    /**
     * Only an attempt that is still connecting is dropped; a connected or disconnected state is
     * left alone.
     */
    public void resetConnectionState() {
        if (mConnectionState == STATE_CONNECTING) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }

            mConnectionState = STATE_DISCONNECTED;
        }
    }

    /**
     * Hook for successful reads and for notifications, both routed here by the GATT callback; it
     * does nothing in this class.
     */
    public void responseForCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }


    /**
     * Scans without force, so a connected link prevents the scan.
     */
    public void scanLeDevice(long scanDuration) {
        scanLeDevice(scanDuration, false);
    }

    public void scanLeDevice(long scanDuration, boolean bForceScan) {
        // Checks run in order: the adapter is ready, no scan is running, and the link is not
        // connected unless forced.
        if(false == ClingDataManager.getInstance().ready) {
            ClingLog.logDebugInfo(TAG, "ble not power on");
            return;
        }
        if (mScanning) {
            ClingLog.logDebugInfo(TAG, "still scanning");
            return;
        }

        if (!bForceScan && (mConnectionState == STATE_CONNECTED)) {
            // Ble already connected
            ClingLog.logDebugInfo(TAG, "device is connected");
            return;
        }

        long duration = scanDuration;       // in millisecond
        // A zero or negative duration becomes 60 seconds.
        if (duration <= 0) {
            duration = 60 * 1000;
        }

        ClingLog.logDebugInfo(TAG, "Start scan for " + (duration / 1000) + " seconds");

        // When the duration ends with a saved token, the scan restarts for 60 seconds and posts
        // another timer, so restarts continue while logged in and not connected. Without a token
        // the scan stops.
        staticHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ClingSharedPreferenceUtil.getInstance().hasAccessToken()) {
                    restartBluetoothScan();
                } else {
                    stopDeviceLeScan();
                }
            }
        }, duration);


        // Set before the scan thread runs, so a second call made meanwhile is refused.
        mScanning = true;
        // startLeScan runs on a new thread, and its result is not checked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter != null)
                    bluetoothAdapter.startLeScan(leScanCallback);
            }
        }).start();
    }

    /**
     * Only checks that nSize is at least two. The array itself is queued by reference, not copied,
     * and bleSendNextPacket then sends the queue head.
     */
    public synchronized boolean sendPackets(final byte[] data, int nSize) {

        if (nSize < 2) {
            return false;
        }

        this.pendingPackets.add(data);
        bleSendNextPacket();

        return true;

    } // sendPackets()

    public void setBleServiceCallback(DoubleCallback cb) {
        serviceCallback = cb;
    }

    /*
     * Enable/disable notification for characteristics and descriptors.
     */

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Needs an adapter and a gatt; without them nothing is changed, not even the local
        // setting.
        if (bluetoothAdapter == null || mBluetoothGatt == null) {
            ClingLog.logWarning(TAG, "setCharacteristicNotification: BluetoothAdapter not initialized");
            return;
        }

        // The local setting comes first; the peripheral only sends notifications once its
        // descriptor is written.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        final UUID charUuid = characteristic.getUuid();
        ClingLog.logDebugInfo(TAG, String.format("setCharacteristicNotification() char: %s" , characteristic.getUuid().toString()));

        // Transmit characteristics stop here without a descriptor write.
        if ((characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.WRITE0_UUID) == 0)
                || (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.WRITE1_UUID) == 0)
                || (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.WRITE2_UUID) == 0)
                || (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.WRITE3_UUID) == 0)
                ) {
            // No need to setup descriptor for write characteristic.
            return;
        }

        // The client configuration descriptor; a characteristic without one is left with only the
        // local setting.
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuids.CLIENT_CONFIG_DESCRIPTOR));
        if (descriptor == null) {
            ClingLog.logWarning(TAG, "descriptor not found:" + BleUuids.CLIENT_CONFIG_DESCRIPTOR);
            return;
        }

        ClingLog.logDebugInfo(TAG, "descriptor permissions: " + descriptor.getPermissions());
        if (descriptor.getValue() != null)
            ClingLog.logHexDump(TAG, descriptor.getValue());

        // The value is set on the descriptor object now and sent when its turn in the queue comes.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        boolean writeOK = false;
        // Only the four receive characteristics queue a write; any other UUID leaves writeOK false
        // and is logged as failed below. writeOK is also true when the descriptor was only queued
        // behind another.
        if (UUID_RX0.equals(charUuid)) {
            writeOK = writeGattDescriptor(descriptor);
        } else if (UUID_RX1.equals(charUuid)) {
            writeOK = writeGattDescriptor(descriptor);
        } else if (UUID_RX2.equals(charUuid)) {
            writeOK = writeGattDescriptor(descriptor);
        } else if (UUID_RX3.equals(charUuid)) {
            writeOK = writeGattDescriptor(descriptor);
        } else if (UUID_TX0.equals(charUuid)) {
            writeOK = false;
        } else if (UUID_TX1.equals(charUuid)) {
            writeOK = false;
        } else if (UUID_TX2.equals(charUuid)) {
            writeOK = false;
        } else if (UUID_TX3.equals(charUuid)) {
            writeOK = false;
        }

        if (!writeOK)
            ClingLog.logDebugInfo(TAG, String.format("Write char[%s] desc[%s] failed.", characteristic.getUuid().toString(), descriptor.getUuid().toString()));
    }

    /**
     * Used by later connectBleDevice calls until a bind or unbind clears it.
     */
    public void setContext(final Context act) {
        this.context = act;
    }

    /**
     * With both cleared, the reconnect loop quits unless a gatt remains, though
     * startReconnectingThread can still reload an address saved under the token tail.
     */
    public void stopAutoConnecting() {
        lastDeviceName = null;
        bluetoothAddress = null;
    }

    /**
     * Stops an ongoing LE scan.
     */
    public void stopDeviceLeScan() {
        lastDeviceName = null;      // cancel last device name after stop scan

        // Only a running scan is stopped.
        if (mScanning) {
            mScanning = false;

            if (bluetoothAdapter == null) {
                return;
            }

            if (null != leScanCallback) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                // Also cancels any classic discovery the adapter is running.
                bluetoothAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to write to.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (bluetoothAdapter == null || gatt == null) {
            ClingLog.logWarning(TAG, "writeCharacteristic: BluetoothAdapter not initialized");
            return;
        }

        if (characteristic == null) {
            ClingLog.logWarning(TAG, "characteristic is null");
            return;
        }

        // Locks the same gatt object closeGatt locks, so a close and a write on it do not
        // interleave; the local keeps a close in between from leaving nothing to lock.
        synchronized (gatt) {
            // The field is checked again inside the lock, because a close may have run before the
            // lock was taken.
            if (mBluetoothGatt != null) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // Stamps the send time for the round-trip report in onCharacteristicWrite, and
                // only while the dirty flag is set.
                if (ClingDataManager.getInstance().dirty) {
                    lastSendTime = DateUtils.getCurrentMillis();
                }
                if (!mBluetoothGatt.writeCharacteristic(characteristic) && sendPacketState != null) {
                    // Refused while an earlier write is unanswered: the packet goes back to the
                    // head of the queue, and onCharacteristicWrite sends it once that write is.
                    pendingPackets.add(0, sendPacketState.data.clone());
                }
            }
        }
    }

    /**
     * Returns true when the descriptor is merely queued; onDescriptorWrite then writes it when its
     * turn comes.
     */
    public boolean writeGattDescriptor(BluetoothGattDescriptor d) {
        ClingLog.logDebugInfo(TAG, "add write descriptor queue: " + d.getCharacteristic().toString());
        descriptorQueue.add(d);
        boolean bSuccess = true;
        // Only write right away when no earlier descriptor is pending.
        if (descriptorQueue.size() == 1) {
            bSuccess = writeDescriptorNow(d);
        }

        return bSuccess;
    }

    /**
     * Sets the value on the cached characteristic and writes it. Before discovery nothing happens,
     * and the caller is not told.
     */
    public void writeTx0(byte[] txValue) {
        if (tx0Characteristic == null) {
            ClingLog.logDebugInfo(TAG, "Tx0 characteristic not initialized");
            return;
        }

        tx0Characteristic.setValue(txValue);
        writeCharacteristic(tx0Characteristic);
    }

    /**
     * Same as writeTx0, on transmit characteristic 1.
     */
    public void writeTx1(byte[] txValue) {
        if (tx1Characteristic == null) {
            ClingLog.logDebugInfo(TAG, "Tx1 characteristic not initialized");
            return;
        }

        tx1Characteristic.setValue(txValue);
        writeCharacteristic(tx1Characteristic);
    }

    /**
     * Same as writeTx0, on transmit characteristic 2.
     */
    public void writeTx2(byte[] txValue) {
        if (tx2Characteristic == null) {
            ClingLog.logDebugInfo(TAG, "Tx2 characteristic not initialized");
            return;
        }

        tx2Characteristic.setValue(txValue);
        writeCharacteristic(tx2Characteristic);
    }

    /**
     * Same as writeTx0, on transmit characteristic 3.
     */
    public void writeTx3(byte[] txValue) {
        if (tx3Characteristic == null) {
            ClingLog.logDebugInfo(TAG, "Tx3 characteristic not initialized");
            return;
        }

        tx3Characteristic.setValue(txValue);
        writeCharacteristic(tx3Characteristic);
    }



}
