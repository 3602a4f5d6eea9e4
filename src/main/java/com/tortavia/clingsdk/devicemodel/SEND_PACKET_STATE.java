package com.tortavia.clingsdk.devicemodel;

/**
 * The packet being written to the peripheral: its bytes, when it was handed to the characteristic
 * and whether the write was acknowledged.
 */
public final class SEND_PACKET_STATE {
    public byte[] data;
    public long sendTime;
    public boolean sent;
}
