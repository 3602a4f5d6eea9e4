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
 * writes on its characteristics and learns when the link closes; a descriptor write is answered
 * after the current event, as a radio does, not from inside the write. Links to other devices
 * behave as Robolectric's shadow does.
 */
@Implements(BluetoothGatt.class)
public class ShadowPulseBandGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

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
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        if (written && PulseBand.owns(gatt)) {
            PulseBand.received(gatt, characteristic.getUuid(), characteristic.getValue().clone());
        }
        return written;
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
