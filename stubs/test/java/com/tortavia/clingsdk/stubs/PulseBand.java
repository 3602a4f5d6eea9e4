package com.tortavia.clingsdk.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in of the Pulse band (the Cling band) for the tests and the app's launcher: its radio on
 * Robolectric's Bluetooth shadows and its firmware. Within range and not connected it advertises
 * as "CLING &lt;clingId&gt;" to every running LE scan; a connection offers service FFE0 with
 * characteristics FFE1-FFE4 (notify) and FFE5-FFE8 (write). It executes the commands libClingSDK
 * (ShadowClingBleControl) writes and notifies its answers on FFE1: device info, its stored minute
 * records (dropped once the phone acknowledges them), binding to an account, configuration,
 * reminders, smart notifications and firmware upgrade.
 *
 * Everything is static: one band per application, a fresh one for each new application (test).
 * Whoever runs it hands it minute records with addMinutes and brings it into range.
 */
public final class PulseBand {
    public static final String ADDRESS = "F0:C7:7F:10:20:30";
    public static final String NAME_PREFIX = "CLING";
    public static final String FACTORY_CLING_ID = "7F3A";

    static final UUID SERVICE = uuid("FFE0");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String[] RX = {"FFE1", "FFE2", "FFE3", "FFE4"};
    static final String[] TX = {"FFE5", "FFE6", "FFE7", "FFE8"};

    // commands (byte 0 of a write), written on FFE5, firmware data on FFE6
    static final int OP_TIME = 0x01;            // epoch u32
    static final int OP_GET_INFO = 0x02;
    static final int OP_SYNC = 0x03;
    static final int OP_SYNC_ACK = 0x04;        // count u16
    static final int OP_BIND_START = 0x05;      // epoch u32
    static final int OP_BIND_FINISH = 0x06;     // user id u32, length u8, clingId
    static final int OP_UNBIND = 0x07;
    static final int OP_CONFIG_A = 0x08;        // 4 intervals u32 (ms)
    static final int OP_CONFIG_B = 0x09;        // flags u8, idle minutes u16, idle start u8, idle end u8, screen u8, screen HR u8, sleep sensitivity u8
    static final int OP_NOTIFY_MODE = 0x0A;     // on u8
    static final int OP_REMINDERS_BEGIN = 0x0B;
    static final int OP_REMINDER = 0x0C;        // index u8, hour u8, minute u8, flags u8, length u8, name
    static final int OP_REMINDERS_END = 0x0D;
    static final int OP_SMART_NOTIFICATION = 0x0E;  // type u8, length u8, text
    static final int OP_FW_BEGIN = 0x10;        // size u32, version u32, length u8, name
    static final int OP_FW_DATA = 0x11;         // length u8, bytes
    static final int OP_FW_END = 0x12;          // crc32 u32
    // answers (byte 0 of a notification) on FFE1
    static final int OP_INFO_TEXT = 0x81;       // field u8, length u8, text
    static final int OP_INFO_NUMBERS = 0x82;    // battery u8, memory u32, files u16, bond user u32, bond epoch u32, resets u16
    static final int OP_SYNC_BEGIN = 0x83;      // count u16
    static final int OP_MINUTE = 0x84;          // see minutePacket
    static final int OP_SYNC_END = 0x85;
    static final int OP_BIND_RESULT = 0x86;     // status u8: 0 bound, 1 bound to another account
    static final int OP_UNBIND_RESULT = 0x87;   // status u8
    static final int OP_FW_RESULT = 0x88;       // status u8: 0 installed, 1 corrupt, 2 no room

    static final int INFO_TOUCH = 0, INFO_SOFTWARE = 1, INFO_RADIO = 2, INFO_CLING_ID = 3, INFO_MODEL = 4;

    /** The band's state; a new one for each application. */
    private static final class Band {
        final Handler handler = new Handler(Looper.getMainLooper());
        BluetoothDevice device;
        boolean inRange;
        boolean advertising;
        BluetoothGatt gatt;
        boolean notifying;

        String touchVersion = "1.0";
        String softwareVersion = "1.0.0";
        String radioVersion = "1.0";
        String clingId = FACTORY_CLING_ID;
        String modelNumber = "P1";
        int batteryLevel = 85;
        int memoryAvailable = 256 * 1024;
        int fileAvailable = 64;
        int bondUserId;
        int bondEpoch;
        int resetCount;

        final List<MinuteData> minutes = new ArrayList<>();
        int pendingBindEpoch;
        final int[] configIntervals = new int[4];
        PERIPHERAL_DEVICE_CONFIG_CONTEXT configuration;
        boolean smartNotification;
        List<PERIPHERAL_USER_REMINDER_CONTEXT> reminders = new ArrayList<>();
        List<PERIPHERAL_USER_REMINDER_CONTEXT> stagedReminders = new ArrayList<>();
        ByteArrayOutputStream firmware;
        int firmwareSize;
        String firmwareName;
    }

    private static Application owner;
    private static Band band;

    private PulseBand() {
    }

    private static synchronized Band band() {
        Application application = RuntimeEnvironment.getApplication();
        if (band == null || owner != application) {
            owner = application;
            band = new Band();
        }
        return band;
    }

    // ---- the static API for whoever runs the band ----

    /** The band starts advertising (and is found by scans) until it is connected. */
    public static void bringIntoRange() {
        Band b = band();
        b.inRange = true;
        device();
        startAdvertising();
    }

    /** The band goes away: a connection drops and scans no longer find it. */
    public static void leaveRange() {
        Band b = band();
        b.inRange = false;
        if (b.gatt != null) {
            shadowOf(b.gatt).notifyDisconnection(ADDRESS);
            linkClosed(b.gatt);
        }
    }

    /** Minute records the band has recorded and will hand over at the next sync. */
    public static void addMinutes(List<MinuteData> records) {
        band().minutes.addAll(records);
    }

    public static void addMinutes(MinuteData... records) {
        addMinutes(Arrays.asList(records));
    }

    public static int getStoredMinuteCount() {
        return band().minutes.size();
    }

    /** The band as bound to an account before: it keeps that user and advertises with clingId. */
    public static void bindTo(int userId, String clingId) {
        Band b = band();
        b.bondUserId = userId;
        b.bondEpoch = (int) (System.currentTimeMillis() / 1000);
        b.clingId = clingId;
        rename();
    }

    public static String getName() {
        return NAME_PREFIX + " " + band().clingId;
    }

    public static String getClingId() {
        return band().clingId;
    }

    public static int getBondUserId() {
        return band().bondUserId;
    }

    public static String getSoftwareVersion() {
        return band().softwareVersion;
    }

    public static void setSoftwareVersion(String version) {
        band().softwareVersion = version;
    }

    /** The reminders the band holds, in the order the phone sent them. */
    public static List<PERIPHERAL_USER_REMINDER_CONTEXT> getReminders() {
        return Collections.unmodifiableList(band().reminders);
    }

    /** The configuration last sent to the band, or null. */
    public static PERIPHERAL_DEVICE_CONFIG_CONTEXT getConfiguration() {
        return band().configuration;
    }

    public static boolean isSmartNotificationEnabled() {
        return band().smartNotification;
    }

    // ---- the radio ----

    private static BluetoothDevice device() {
        Band b = band();
        if (b.device == null) {
            b.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
            ShadowBluetoothDevice shadow = shadowOf(b.device);
            shadow.setName(getName());
            shadow.setGattConnectionInterceptor(PulseBand::connectionRequested);
        }
        return b.device;
    }

    private static void rename() {
        if (band().device != null) {
            shadowOf(band().device).setName(getName());
        }
    }

    private static void startAdvertising() {
        final Band b = band();
        if (b.advertising) {
            return;
        }
        b.advertising = true;
        b.handler.post(new Runnable() {
            @Override
            public void run() {
                if (b != band || !b.inRange || b.gatt != null) {
                    b.advertising = false;
                    return;
                }
                ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
                List<BluetoothAdapter.LeScanCallback> scans;
                try {
                    scans = new ArrayList<>(adapter.getLeScanCallbacks());
                } catch (ConcurrentModificationException e) {
                    scans = Collections.emptyList();     // a scan is starting on its thread: next time
                }
                for (BluetoothAdapter.LeScanCallback scan : scans) {
                    scan.onLeScan(b.device, -58, advertisement());
                }
                b.handler.postDelayed(this, 100);
            }
        });
    }

    private static byte[] advertisement() {
        byte[] name = getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01;                       // flags
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;                       // complete local name
        System.arraycopy(name, 0, record, 5, name.length);
        return record;
    }

    private static void connectionRequested(final BluetoothGatt gatt) {
        final Band b = band();
        if (!b.inRange || b.gatt != null) {
            return;                             // nobody answers
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String rx : RX) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(rx),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        for (String tx : TX) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(tx),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(characteristic);
        }
        b.gatt = gatt;
        b.notifying = false;
        b.handler.post(new Runnable() {
            @Override
            public void run() {
                if (b.gatt == gatt) {
                    shadowOf(gatt).notifyConnection(ADDRESS);
                }
            }
        });
    }

    static boolean owns(BluetoothGatt gatt) {
        return gatt.getDevice() != null && ADDRESS.equals(gatt.getDevice().getAddress());
    }

    /** The phone wrote a client configuration descriptor. */
    static void descriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        Band b = band();
        if (b.gatt == gatt && descriptor.getCharacteristic().getUuid().equals(uuid(RX[0]))) {
            b.notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    static void linkClosed(BluetoothGatt gatt) {
        Band b = band();
        if (b.gatt == gatt) {
            b.gatt = null;
            b.notifying = false;
            if (b.inRange) {
                startAdvertising();
            }
        }
    }

    /** Sends a notification on FFE1, the way the radio does: after the current event. */
    private static void notifyPhone(final byte[] payload) {
        final Band b = band();
        final BluetoothGatt gatt = b.gatt;
        if (gatt == null || !b.notifying) {
            return;
        }
        b.handler.post(new Runnable() {
            @Override
            public void run() {
                ShadowBluetoothGatt shadow = shadowOf(gatt);
                if (b.gatt != gatt || !shadow.isConnected()) {
                    return;
                }
                BluetoothGattCharacteristic rx0 = gatt.getService(SERVICE).getCharacteristic(uuid(RX[0]));
                rx0.setValue(payload);
                BluetoothGattCallback callback = shadow.getGattCallback();
                callback.onCharacteristicChanged(gatt, rx0);
            }
        });
    }

    // ---- the firmware: what the band does with each write ----

    static void received(BluetoothGatt gatt, UUID characteristic, byte[] value) {
        Band b = band();
        if (b.gatt != gatt || value == null || value.length == 0) {
            return;
        }
        Packet in = new Packet(value, 1);
        switch (value[0] & 0xff) {
            case OP_GET_INFO:
                sendInfo(b);
                break;
            case OP_SYNC:
                notifyPhone(Packet.make(OP_SYNC_BEGIN).u16(b.minutes.size()).bytes());
                for (MinuteData minute : b.minutes) {
                    notifyPhone(minutePacket(minute));
                }
                notifyPhone(Packet.make(OP_SYNC_END).bytes());
                break;
            case OP_SYNC_ACK:
                int count = Math.min(in.u16(), b.minutes.size());
                b.minutes.subList(0, count).clear();
                break;
            case OP_BIND_START:
                b.pendingBindEpoch = (int) in.u32();
                break;
            case OP_BIND_FINISH:
                int userId = (int) in.u32();
                String clingId = in.text();
                if (b.bondUserId != 0 && b.bondUserId != userId) {
                    notifyPhone(Packet.make(OP_BIND_RESULT).u8(1).bytes());
                } else {
                    b.bondUserId = userId;
                    b.bondEpoch = b.pendingBindEpoch;
                    b.clingId = clingId;
                    rename();
                    notifyPhone(Packet.make(OP_BIND_RESULT).u8(0).bytes());
                }
                break;
            case OP_UNBIND:
                b.bondUserId = 0;
                b.bondEpoch = 0;
                b.clingId = FACTORY_CLING_ID;
                rename();
                notifyPhone(Packet.make(OP_UNBIND_RESULT).u8(0).bytes());
                break;
            case OP_CONFIG_A:
                for (int i = 0; i < 4; i++) {
                    b.configIntervals[i] = (int) in.u32();
                }
                break;
            case OP_CONFIG_B:
                b.configuration = configuration(b.configIntervals, in);
                break;
            case OP_NOTIFY_MODE:
                b.smartNotification = in.u8() != 0;
                break;
            case OP_REMINDERS_BEGIN:
                b.stagedReminders = new ArrayList<>();
                break;
            case OP_REMINDER:
                b.stagedReminders.add(reminder(in));
                break;
            case OP_REMINDERS_END:
                b.reminders = b.stagedReminders;
                break;
            case OP_FW_BEGIN:
                b.firmwareSize = (int) in.u32();
                in.u32();
                b.firmwareName = in.text();
                b.firmware = new ByteArrayOutputStream();
                break;
            case OP_FW_DATA:
                if (b.firmware != null) {
                    int length = in.u8();
                    b.firmware.write(value, 2, length);
                }
                break;
            case OP_FW_END:
                finishFirmware(b, in.u32());
                break;
            default:
                break;
        }
    }

    private static void sendInfo(Band b) {
        String[] texts = {b.touchVersion, b.softwareVersion, b.radioVersion, b.clingId, b.modelNumber};
        for (int field = 0; field < texts.length; field++) {
            notifyPhone(Packet.make(OP_INFO_TEXT).u8(field).text(texts[field]).bytes());
        }
        notifyPhone(Packet.make(OP_INFO_NUMBERS).u8(b.batteryLevel).u32(b.memoryAvailable)
                .u16(b.fileAvailable).u32(b.bondUserId).u32(b.bondEpoch).u16(b.resetCount).bytes());
    }

    /** epoch u32, walking u16, running u16, distance u16, calories u16, sleep state u8, heart rate
     *  u8, skin temperature x10 u16, skin touch u8, activity type u8, uv u8. */
    private static byte[] minutePacket(MinuteData m) {
        return Packet.make(OP_MINUTE).u32(m.minuteTimeStamp).u16(m.wSteps).u16(m.rSteps)
                .u16(m.distance).u16(m.calories).u8(m.sleepState).u8(m.heartRate)
                .u16((int) Math.round(m.skinTemperature * 10)).u8(m.skin_touch).u8(m.acttype).u8(m.uv).bytes();
    }

    private static PERIPHERAL_DEVICE_CONFIG_CONTEXT configuration(int[] intervals, Packet in) {
        PERIPHERAL_DEVICE_CONFIG_CONTEXT c = new PERIPHERAL_DEVICE_CONFIG_CONTEXT();
        c.PPGDayIntervalMilliSec = intervals[0];
        c.PPGNightIntervalMilliSec = intervals[1];
        c.SkinTempDayIntervalMilliSec = intervals[2];
        c.SkinTempNightIntervalMilliSec = intervals[3];
        int flags = in.u8();
        c.bUIScreenActivateWristFlip = (flags & 0x01) != 0;
        c.bUIScreenActivatePressHold1s = (flags & 0x02) != 0;
        c.bUIScreenActivatePressHold3s = (flags & 0x04) != 0;
        c.bUIScreenTapping = (flags & 0x08) != 0;
        c.bUINavigationTapping = (flags & 0x10) != 0;
        c.bUINavigationWristShaking = (flags & 0x20) != 0;
        c.bReminderOffWeekends = (flags & 0x40) != 0;
        c.idleAlertTimeInMinutes = in.u16();
        c.idleAlertTimeStart = in.u8();
        c.idleAlertTimeEnd = in.u8();
        c.screenOnTimeGeneral = in.u8();
        c.screenOnTimeHeartRate = in.u8();
        c.sleepSensitivity = in.u8();
        return c;
    }

    private static PERIPHERAL_USER_REMINDER_CONTEXT reminder(Packet in) {
        PERIPHERAL_USER_REMINDER_CONTEXT r = new PERIPHERAL_USER_REMINDER_CONTEXT();
        in.u8();                                // index: the band keeps them in the order sent
        r.hour = in.u8();
        r.minute = in.u8();
        int flags = in.u8();
        r.bRepeatDaily = (flags & 0x01) != 0;
        r.isOclockAlarm = (flags & 0x02) != 0;
        r.name = in.text();
        return r;
    }

    private static void finishFirmware(Band b, long crc) {
        int status;
        if (b.firmware == null) {
            return;
        }
        byte[] image = b.firmware.toByteArray();
        CRC32 check = new CRC32();
        check.update(image);
        if (image.length > b.memoryAvailable) {
            status = 2;
        } else if (image.length != b.firmwareSize || check.getValue() != crc) {
            status = 1;
        } else {
            status = 0;
            b.softwareVersion = b.firmwareName;
        }
        b.firmware = null;
        notifyPhone(Packet.make(OP_FW_RESULT).u8(status).bytes());
    }

    static UUID uuid(String shortUuid) {
        return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", shortUuid.toLowerCase()));
    }

    /**
     * A 20-byte payload written or read field by field, big-endian; a text is a length byte and
     * its UTF-8 bytes.
     */
    static final class Packet {
        final byte[] data;
        int pos;

        Packet(byte[] data, int pos) {
            this.data = data;
            this.pos = pos;
        }

        static Packet make(int op) {
            Packet p = new Packet(new byte[20], 1);
            p.data[0] = (byte) op;
            return p;
        }

        Packet u8(int v) {
            data[pos++] = (byte) v;
            return this;
        }

        Packet u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Packet u32(long v) {
            return u16((int) (v >> 16)).u16((int) v);
        }

        Packet text(String s) {
            byte[] bytes = (s != null ? s : "").getBytes(StandardCharsets.UTF_8);
            int length = Math.min(bytes.length, data.length - pos - 1);
            u8(length);
            System.arraycopy(bytes, 0, data, pos, length);
            pos += length;
            return this;
        }

        int u8() {
            return data[pos++] & 0xff;
        }

        int u16() {
            return (u8() << 8) | u8();
        }

        long u32() {
            return ((long) u16() << 16) | u16();
        }

        String text() {
            int length = Math.min(u8(), data.length - pos);
            String s = new String(data, pos, length, StandardCharsets.UTF_8);
            pos += length;
            return s;
        }

        byte[] bytes() {
            return data;
        }
    }
}
