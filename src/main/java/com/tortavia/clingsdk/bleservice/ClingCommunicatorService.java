package com.tortavia.clingsdk.bleservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.tortavia.clingsdk.OnClingSdkListener;
import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.base.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.base.DateUtils;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;

/**
 * The SDK's BLE service and its bridge to libClingSDK (ClingBleControl). What the band notifies
 * goes into the library with cwsQueuePacket; the packets the library makes for the band, and what
 * it reads from the band, come back through the native* methods below, which the library calls
 * through JNI.
 *
 * The band session runs here: once the band's characteristics are ready the library takes over
 * the link; a band being registered is first bound to the signed-in account; then its device info
 * is read and its minute data synced.
 */
public class ClingCommunicatorService extends BaseBleService {

    /**
     * cwsSendEmptyCmd type that carries no command of its own, only the sync.
     */
    private static final int CMD_NONE = 0;

    private static ClingCommunicatorService runningService = null;

    private OnClingSdkListener listener = null;
    private BluetoothDevice registeringDevice = null;
    private boolean autoConnect = true;
    private boolean sessionUp = false;
    private boolean syncPending = false;

    public ClingCommunicatorService() {
        binder = new CommunicatorBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // a new service starts with no link and no scan
        mConnectionState = STATE_DISCONNECTED;
        mScanning = false;
        mBluetoothGatt = null;
        characteristicsReady = false;
        runningService = this;
        ClingBleControl.getInstance().cwsInit();
        initialize();
    }

    @Override
    public void onDestroy() {
        autoConnect = false;
        stopDeviceLeScan();
        stopAutoConnecting();
        disconnectBleDevice();
        closeGatt();
        ClingBleControl.getInstance().cwsDeinit();
        runningService = null;
        super.onDestroy();
    }

    /**
     * The SDK's listener; its calls reach the app on the main thread.
     */
    public void setSdkListener(OnClingSdkListener sdkListener) {
        listener = sdkListener;
    }

    /**
     * Connects to the band and binds it to the signed-in account once its characteristics are
     * ready. A band connected before is let go first.
     */
    public void registerDevice(BluetoothDevice device) {
        registeringDevice = device;
        autoConnect = true;
        stopDeviceLeScan();
        if (isBleConnected()) {
            disconnectBleDevice();      // onGattClosed connects the band being registered
        } else {
            connectBleDevice(device.getAddress());
        }
    }

    /**
     * Unbinds the connected band from the account; with no band connected there is nothing to
     * undo on a band.
     */
    public void deregisterDevice() {
        registeringDevice = null;
        if (!sessionUp) {
            listener.onDeregisterDeviceFinished();
            return;
        }
        int result = ClingBleControl.getInstance().cwsUnbindPeripheral();
        if (result != 0) {
            listener.onDeregisterDeviceFailed("Unable to unbind the band (" + result + ")");
        }
    }

    /**
     * With reconnect false the band stays away until it is scanned or registered again.
     */
    public void disconnectDevice(boolean reconnect) {
        autoConnect = reconnect;
        if (!reconnect) {
            stopAutoConnecting();
        }
        disconnectBleDevice();
    }

    @Override
    protected void onLeDeviceFound() {
        ArrayList<BluetoothDeviceInfo> devices;
        synchronized (mFoundDeviceInfo) {
            devices = new ArrayList<BluetoothDeviceInfo>(mFoundDeviceInfo);
        }
        listener.onBleScanUpdated(devices);
    }

    @Override
    void onServicesReady() {
        ClingBleControl ble = ClingBleControl.getInstance();
        ble.cwsPeripheralConnect();
        sessionUp = true;
        syncPending = true;
        if (registeringDevice != null && registeringDevice.getAddress().equals(bluetoothAddress)) {
            startBinding();
        } else {
            ble.cwsLoadDeviceInfo();
        }
    }

    /**
     * For a new listener: a band connected already has its device info read and its minute data
     * synced again. False when no band is connected.
     */
    public boolean resumeSession() {
        if (sessionUp) {
            syncPending = true;
            ClingBleControl.getInstance().cwsLoadDeviceInfo();
        }
        return sessionUp;
    }

    @Override
    void onGattClosed() {
        if (sessionUp) {
            sessionUp = false;
            ClingBleControl.getInstance().cwsPeripheralDisconnect();
        }
        if (registeringDevice != null) {
            connectBleDevice(registeringDevice.getAddress());
        }
    }

    @Override
    protected void startReconnectingThread() {
        // not after disconnectDevice(false) or a failed registration, nor while registering
        if (autoConnect && registeringDevice == null) {
            super.startReconnectingThread();
        }
    }

    /**
     * Hands what the band notified on an Rx characteristic to the library, behind the
     * characteristic's 16-bit UUID.
     */
    @Override
    public void responseForCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        int shortUuid = Integer.parseInt(characteristic.getUuid().toString().substring(4, 8), 16);
        byte[] packet = new byte[value.length + 2];
        packet[0] = (byte) (shortUuid >> 8);
        packet[1] = (byte) shortUuid;
        System.arraycopy(value, 0, packet, 2, value.length);
        ClingBleControl.getInstance().cwsQueuePacket(packet, packet.length);
    }

    /**
     * The band takes the account as "memberId:clingId"; the clingId is the access token's tail,
     * which isDeviceBound then finds in the band's name.
     */
    private void startBinding() {
        String clingId = ClingSharedPreferenceUtil.getInstance().getAccessTokenTail();
        int memberId = ClingDataManager.getInstance().getUserProfile().mMemberId;
        if (clingId == null || memberId <= 0) {
            bindingFailed("Sign in before registering a band");
            return;
        }
        ClingBleControl ble = ClingBleControl.getInstance();
        PERIPHERAL_STREAMING_DATA bindTime = new PERIPHERAL_STREAMING_DATA();
        bindTime.epoch = DateUtils.getCurrentSeconds();
        int result = ble.cwsStartBinding(bindTime);
        if (result == 0) {
            result = ble.cwsFinishBinding(memberId + ":" + clingId);
        }
        if (result != 0) {
            bindingFailed("Unable to register the band (" + result + ")");
        }
    }

    private void bindingFailed(String reason) {
        registeringDevice = null;
        listener.onRegisterDeviceFailed(reason);
        disconnectDevice(false);
    }

    // Called by libClingSDK through JNI.

    /**
     * A packet for the band: 2 bytes naming the Tx characteristic, then 20 bytes of payload.
     */
    private static void nativeSendPacket(byte[] packet, int length) {
        runningService.sendPackets(packet, length);
    }

    private static void nativeDeviceInfoLoaded() {
        ClingCommunicatorService service = runningService;
        PERIPHERAL_DEVICE_INFO_CONTEXT info = new PERIPHERAL_DEVICE_INFO_CONTEXT();
        ClingBleControl.getInstance().cwsGetDeviceInfo(info);
        ClingDataManager.getInstance().getDeviceInfoContext().setDevInfo(info);
        service.listener.onDeviceInfoReceived(info);
        if (service.syncPending) {
            service.syncPending = false;
            ClingBleControl.getInstance().cwsSendEmptyCmd(CMD_NONE, true);
        }
    }

    private static void nativeMinuteData(PERIPHERAL_STREAMING_DATA sd) {
        MinuteData minute = new MinuteData(sd.epoch, sd.walking, sd.running, (int) sd.distance,
                sd.sleepSeconds, sd.sleepState, (int) sd.calories, sd.skinTemperature, sd.heartRate,
                (sd.skinTouch != 0) ? 1 : 0, sd.skinTouch, sd.acttype, sd.uv);
        ClingDatabase database = ClingDatabase.getInstance();
        database.insertMinute(database.getWritableDatabase(), minute);
        runningService.listener.onDataSyncingMinuteData(minute);
    }

    private static void nativeSyncProgress(float progress) {
        runningService.listener.onDataSyncingProgress(progress);
        if (progress >= 1.0f) {
            runningService.listener.onDataSyncedFromDevice();
        }
    }

    /**
     * result 0: bound; 1: the band is bound to another account; other: the band refused.
     */
    private static void nativeBindingFinished(int result) {
        ClingCommunicatorService service = runningService;
        if (result == 0) {
            service.registeringDevice = null;
            ClingBleControl.getInstance().cwsLoadDeviceInfo();
        } else if (result == 1) {
            service.bindingFailed("The band is registered to another account");
        } else {
            service.bindingFailed("The band refused to register (" + result + ")");
        }
    }

    private static void nativeUnbindingFinished(int result) {
        ClingCommunicatorService service = runningService;
        if (result == 0) {
            service.listener.onDeregisterDeviceFinished();
            service.disconnectDevice(false);
        } else {
            service.listener.onDeregisterDeviceFailed("Unable to unbind the band (" + result + ")");
        }
    }

    private static void nativeFirmwareUpgradeProgress(double progress) {
        runningService.listener.onFirmwareUpgradeProgress(progress);
    }

    private static void nativeFirmwareUpgradeFinished(int result) {
        if (result == 0) {
            runningService.listener.onFirmwareUpgradeSucceeded();
            ClingBleControl.getInstance().cwsLoadDeviceInfo();
        } else {
            runningService.listener.onFirmwareUpgradeFailed(result);
        }
    }
}
