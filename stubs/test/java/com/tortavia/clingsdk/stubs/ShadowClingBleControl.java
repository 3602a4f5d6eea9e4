/*
 * Turns each cws* call into commands for the band and each band notification into calls on the
 * service, with all of it sharing the one Library record that library() returns. Every command
 * passes through sendOn, which sends nothing and returns false until cwsPeripheralConnect marks
 * the link up, and again once cwsInit, cwsDeinit or cwsPeripheralDisconnect clears it; in that
 * state, binding and unbinding return -1. Device info is gathered in a separate loading record,
 * and it only becomes what cwsGetDeviceInfo and cwsGetBondAccountUserID read when the numbers
 * packet completes it. Sync progress counts minute records against the count given when a sync
 * begins. cwsUpdatePeripheralFirmware returns -1 when no band is linked or when
 * cwsSetFirmwareParams has set no firmware name since the last upload.
 */
package com.tortavia.clingsdk.stubs;

import android.app.Application;

import com.tortavia.clingsdk.bleservice.ClingBleControl;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stand-in of libClingSDK, the native library behind ClingBleControl's cws* methods, as a
 * Robolectric shadow (its package is instrumented in robolectric.properties). It speaks the Pulse
 * band's protocol (PulseBand): commands go to the band as 22-byte packets (characteristic FFE5 or
 * FFE6, then the 20-byte payload) through ClingCommunicatorService.nativeSendPacket, and what the
 * band notifies comes in through cwsQueuePacket. What it learns is handed to the SDK through the
 * service's other native* methods, the way the library calls them through JNI: device info
 * loaded, each minute record and the sync progress, binding, unbinding and firmware results.
 *
 * Its state (link, last device info, sync count, reminders and firmware being sent) is fresh for
 * each application.
 */
@Implements(ClingBleControl.class)
public class ShadowClingBleControl {

    private static final class Library {
        boolean linked;
        PERIPHERAL_DEVICE_INFO_CONTEXT loading = newInfo();
        PERIPHERAL_DEVICE_INFO_CONTEXT info = newInfo();
        int syncCount;
        int syncReceived;
        final List<PERIPHERAL_USER_REMINDER_CONTEXT> reminders = new ArrayList<>();
        final List<Boolean> remindersEnabled = new ArrayList<>();
        byte[] firmwareName;
        int firmwareVersion;
    }

    private static Application owner;
    private static Library library;

    private static synchronized Library library() {
        Application application = RuntimeEnvironment.getApplication();
        if (library == null || owner != application) {
            owner = application;
            library = new Library();
        }
        return library;
    }

    /** There is no native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void cwsInit() {
        Library l = library();
        l.linked = false;
        l.syncCount = 0;
        l.syncReceived = 0;
    }

    @Implementation
    protected void cwsDeinit() {
        library().linked = false;
    }

    /** The band's characteristics are ready: the library sets the band's clock. */
    @Implementation
    protected void cwsPeripheralConnect() {
        library().linked = true;
        send(PulseBand.Packet.make(PulseBand.OP_TIME).u32(System.currentTimeMillis() / 1000));
    }

    @Implementation
    protected void cwsPeripheralDisconnect() {
        library().linked = false;
    }

    @Implementation
    protected void cwsLoadDeviceInfo() {
        library().loading = newInfo();
        send(PulseBand.Packet.make(PulseBand.OP_GET_INFO));
    }

    @Implementation
    protected void cwsGetDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT output) {
        PERIPHERAL_DEVICE_INFO_CONTEXT info = library().info;
        output.setDevInfo(info);
        output.mac = info.mac;
        output.valid_mac = info.valid_mac;
    }

    /** The account the band was bound to when its info was last read (or bound since). */
    @Implementation
    protected long cwsGetBondAccountUserID() {
        return library().info.bondUserID;
    }

    @Implementation
    protected int cwsStartBinding(PERIPHERAL_STREAMING_DATA sd) {
        return send(PulseBand.Packet.make(PulseBand.OP_BIND_START).u32(sd.epoch)) ? 0 : -1;
    }

    /** strBinding is "memberId:clingId". */
    @Implementation
    protected int cwsFinishBinding(String strBinding) {
        String[] parts = strBinding.split(":");
        if (parts.length != 2) {
            return -2;
        }
        return send(PulseBand.Packet.make(PulseBand.OP_BIND_FINISH).u32(Long.parseLong(parts[0])).text(parts[1])) ? 0 : -1;
    }

    @Implementation
    protected int cwsUnbindPeripheral() {
        return send(PulseBand.Packet.make(PulseBand.OP_UNBIND)) ? 0 : -1;
    }

    /** withSync asks the band for its stored minute records. */
    @Implementation
    protected void cwsSendEmptyCmd(int typeIndex, boolean withSync) {
        if (withSync) {
            send(PulseBand.Packet.make(PulseBand.OP_SYNC));
        }
    }

    @Implementation
    protected void cwsConfigureDevice(PERIPHERAL_DEVICE_CONFIG_CONTEXT device) {
        send(PulseBand.Packet.make(PulseBand.OP_CONFIG_A).u32(device.PPGDayIntervalMilliSec)
                .u32(device.PPGNightIntervalMilliSec).u32(device.SkinTempDayIntervalMilliSec)
                .u32(device.SkinTempNightIntervalMilliSec));
        int flags = (device.bUIScreenActivateWristFlip ? 0x01 : 0) | (device.bUIScreenActivatePressHold1s ? 0x02 : 0)
                | (device.bUIScreenActivatePressHold3s ? 0x04 : 0) | (device.bUIScreenTapping ? 0x08 : 0)
                | (device.bUINavigationTapping ? 0x10 : 0) | (device.bUINavigationWristShaking ? 0x20 : 0)
                | (device.bReminderOffWeekends ? 0x40 : 0);
        send(PulseBand.Packet.make(PulseBand.OP_CONFIG_B).u8(flags).u16(device.idleAlertTimeInMinutes)
                .u8(device.idleAlertTimeStart).u8(device.idleAlertTimeEnd).u8(device.screenOnTimeGeneral)
                .u8(device.screenOnTimeHeartRate).u8(device.sleepSensitivity));
    }

    @Implementation
    protected void cwsSetSmartNotificationMode(boolean bEnable) {
        send(PulseBand.Packet.make(PulseBand.OP_NOTIFY_MODE).u8(bEnable ? 1 : 0));
    }

    @Implementation
    protected void cwsTrySmartNotificationWithContent(boolean bEnable, int nCmd, int nValue1, int nValue2,
                                                      String strPhone, String strMsg) {
        if (bEnable) {
            send(PulseBand.Packet.make(PulseBand.OP_SMART_NOTIFICATION).u8(nCmd).text(strPhone + ": " + strMsg));
        }
    }

    @Implementation
    protected void cwsClearUserReminders() {
        library().reminders.clear();
        library().remindersEnabled.clear();
    }

    @Implementation
    protected void cwsSetUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT ur, int nIndex, boolean bEnable) {
        Library l = library();
        while (l.reminders.size() <= nIndex) {
            l.reminders.add(null);
            l.remindersEnabled.add(false);
        }
        l.reminders.set(nIndex, ur);
        l.remindersEnabled.set(nIndex, bEnable);
    }

    /** Sends the reminders set since cwsClearUserReminders; the band replaces its own with them. */
    @Implementation
    protected void cwsSendUserReminder() {
        Library l = library();
        if (!send(PulseBand.Packet.make(PulseBand.OP_REMINDERS_BEGIN))) {
            return;
        }
        for (int i = 0; i < l.reminders.size(); i++) {
            PERIPHERAL_USER_REMINDER_CONTEXT r = l.reminders.get(i);
            if (r != null && l.remindersEnabled.get(i)) {
                int flags = (r.bRepeatDaily ? 0x01 : 0) | (r.isOclockAlarm ? 0x02 : 0);
                send(PulseBand.Packet.make(PulseBand.OP_REMINDER).u8(i).u8(r.hour).u8(r.minute).u8(flags).text(r.name));
            }
        }
        send(PulseBand.Packet.make(PulseBand.OP_REMINDERS_END));
    }

    @Implementation
    protected int cwsSetFirmwareParams(byte[] pFwName, int nFwVersion) {
        Library l = library();
        if (!l.linked) {
            return -1;
        }
        l.firmwareName = pFwName;
        l.firmwareVersion = nFwVersion;
        return 0;
    }

    /**
     * Sends the image to the band (FFE6, 18 bytes a packet) with the progress, then its CRC-32;
     * the band's verdict follows.
     */
    @Implementation
    protected int cwsUpdatePeripheralFirmware(byte[] pFileIndexs, int nLen) {
        Library l = library();
        if (!l.linked || l.firmwareName == null) {
            return -1;
        }
        send(PulseBand.Packet.make(PulseBand.OP_FW_BEGIN).u32(nLen).u32(l.firmwareVersion)
                .text(new String(l.firmwareName, StandardCharsets.UTF_8)));
        int lastPercent = -1;
        for (int offset = 0; offset < nLen; offset += 18) {
            int length = Math.min(18, nLen - offset);
            PulseBand.Packet data = PulseBand.Packet.make(PulseBand.OP_FW_DATA).u8(length);
            System.arraycopy(pFileIndexs, offset, data.data, data.pos, length);
            sendOn(0xE6, data);
            int percent = (offset + length) * 100 / nLen;
            if (percent != lastPercent) {
                lastPercent = percent;
                upcall("nativeFirmwareUpgradeProgress", ClassParameter.from(double.class, (offset + length) / (double) nLen));
            }
        }
        CRC32 crc = new CRC32();
        crc.update(pFileIndexs, 0, nLen);
        send(PulseBand.Packet.make(PulseBand.OP_FW_END).u32(crc.getValue()));
        l.firmwareName = null;
        return 0;
    }

    /** A notification of the band: 2 bytes naming the Rx characteristic, then the payload. */
    @Implementation
    protected void cwsQueuePacket(byte[] pacBytes, int pacLen) {
        if (pacLen < 3 || (pacBytes[0] & 0xff) != 0xFF || (pacBytes[1] & 0xff) < 0xE1 || (pacBytes[1] & 0xff) > 0xE4) {
            return;
        }
        Library l = library();
        byte[] payload = new byte[pacLen - 2];
        System.arraycopy(pacBytes, 2, payload, 0, payload.length);
        PulseBand.Packet in = new PulseBand.Packet(payload, 1);
        switch (payload[0] & 0xff) {
            case PulseBand.OP_INFO_TEXT:
                int field = in.u8();
                String text = in.text();
                if (field == PulseBand.INFO_TOUCH) {
                    l.loading.touchVersion = text;
                } else if (field == PulseBand.INFO_SOFTWARE) {
                    l.loading.softwareVersion = text;
                } else if (field == PulseBand.INFO_RADIO) {
                    l.loading.radioVersion = text;
                } else if (field == PulseBand.INFO_CLING_ID) {
                    l.loading.clingId = text;
                } else if (field == PulseBand.INFO_MODEL) {
                    l.loading.modelNumber = text;
                }
                break;
            case PulseBand.OP_INFO_NUMBERS:
                l.loading.batteryLevel = in.u8();
                l.loading.memoryAvailable = (int) in.u32();
                l.loading.fileAvailable = in.u16();
                l.loading.bondUserID = (int) in.u32();
                l.loading.bondEpoch = (int) in.u32();
                l.loading.resetCount = in.u16();
                l.info = l.loading;
                l.loading = newInfo();
                upcall("nativeDeviceInfoLoaded");
                break;
            case PulseBand.OP_SYNC_BEGIN:
                l.syncCount = in.u16();
                l.syncReceived = 0;
                break;
            case PulseBand.OP_MINUTE:
                upcall("nativeMinuteData", ClassParameter.from(PERIPHERAL_STREAMING_DATA.class, minute(in)));
                l.syncReceived++;
                upcall("nativeSyncProgress", ClassParameter.from(float.class, (float) l.syncReceived / l.syncCount));
                break;
            case PulseBand.OP_SYNC_END:
                if (l.syncCount == 0) {
                    upcall("nativeSyncProgress", ClassParameter.from(float.class, 1.0f));
                }
                send(PulseBand.Packet.make(PulseBand.OP_SYNC_ACK).u16(l.syncReceived));
                break;
            case PulseBand.OP_BIND_RESULT:
                upcall("nativeBindingFinished", ClassParameter.from(int.class, in.u8()));
                break;
            case PulseBand.OP_UNBIND_RESULT:
                int status = in.u8();
                if (status == 0) {
                    l.info.bondUserID = 0;
                }
                upcall("nativeUnbindingFinished", ClassParameter.from(int.class, status));
                break;
            case PulseBand.OP_FW_RESULT:
                upcall("nativeFirmwareUpgradeFinished", ClassParameter.from(int.class, in.u8()));
                break;
            default:
                break;
        }
    }

    private static PERIPHERAL_STREAMING_DATA minute(PulseBand.Packet in) {
        PERIPHERAL_STREAMING_DATA sd = new PERIPHERAL_STREAMING_DATA();
        sd.epoch = in.u32();
        sd.walking = in.u16();
        sd.running = in.u16();
        sd.distance = in.u16();
        sd.calories = in.u16();
        sd.sleepState = in.u8();
        sd.sleepSeconds = (sd.sleepState >= 2 && sd.sleepState <= 4) ? 60 : 0;
        sd.heartRate = in.u8();
        sd.skinTemperature = in.u16() / 10.0;
        sd.skinTouch = in.u8();
        sd.acttype = in.u8();
        sd.uv = in.u8();
        return sd;
    }

    private static PERIPHERAL_DEVICE_INFO_CONTEXT newInfo() {
        PERIPHERAL_DEVICE_INFO_CONTEXT info = new PERIPHERAL_DEVICE_INFO_CONTEXT();
        info.touchVersion = "";
        info.softwareVersion = "";
        info.radioVersion = "";
        info.clingId = "";
        info.modelNumber = "";
        return info;
    }

    private static boolean send(PulseBand.Packet payload) {
        return sendOn(0xE5, payload);
    }

    /** Hands a command for the band to the BLE service; nothing goes out while no band is linked. */
    private static boolean sendOn(int characteristic, PulseBand.Packet payload) {
        if (!library().linked) {
            return false;
        }
        byte[] packet = new byte[22];
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) characteristic;
        System.arraycopy(payload.bytes(), 0, packet, 2, 20);
        upcall("nativeSendPacket", ClassParameter.from(byte[].class, packet), ClassParameter.from(int.class, packet.length));
        return true;
    }

    private static void upcall(String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callStaticMethod(ClingCommunicatorService.class, method, parameters);
    }
}
