package com.tortavia.clingsdk.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in of the Pulse band's side of a GATT link: Robolectric's BluetoothGatt shadow, with the
 * band (PulseBand) at the far end of a link to its address. The band receives what the phone
 * writes on its characteristics and learns when the link closes; a write is answered after the
 * current event, as a radio does, not from inside the write, and a characteristic write made while
 * the last one is unanswered is refused, as Android's BluetoothGatt refuses it. Links to other
 * devices behave as Robolectric's shadow does.
 */
@Implements(BluetoothGatt.class)
public class ShadowPulseBandGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;
    private boolean writing;

    @Implementation(minSdk = 26)
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (!PulseBand.owns(gatt)) {
            return super.writeDescriptor(descriptor);
        }
        PulseBand.descriptorWritten(gatt, descriptor);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    ShadowPulseBandGatt.super.writeDescriptor(descriptor);
                }
            }
        });
        return true;
    }

    @Implementation(minSdk = 26)
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!PulseBand.owns(gatt)) {
            return super.writeCharacteristic(characteristic);
        }
        if (writing) {
            return false;
        }
        writing = true;
        PulseBand.received(gatt, characteristic.getUuid(), characteristic.getValue().clone());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                writing = false;
                if (isConnected()) {
                    ShadowPulseBandGatt.super.writeCharacteristic(characteristic);
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        if (PulseBand.owns(gatt)) {
            PulseBand.linkClosed(gatt);
        }
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        if (PulseBand.owns(gatt)) {
            PulseBand.linkClosed(gatt);
        }
    }
}
