/*
 * Stateless static conversions between ints, shorts, longs and byte arrays. Readers do no bounds
 * check, so offset plus the width must lie inside the array. Writers return a new array sized to
 * the type.
 */
package com.tutk.IOTC;

/**
 * Byte-order helpers for the camera protocol: "_Little" is least significant byte first, "_Big"
 * most significant byte first. Readers take the offset of the first byte.
 */
public class Packet {

    public static int byteArrayToInt_Little(byte[] b, int offset) {
        // The & 0xff masks stop negative bytes from sign-extending; bytes 01 02 00 00 give 0x0201
        // = 513.
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16
            | (b[offset + 3] & 0xff) << 24;
    }

    public static int byteArrayToInt_Big(byte[] b, int offset) {
        return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16 | (b[offset + 2] & 0xff) << 8
            | (b[offset + 3] & 0xff);
    }

    public static short byteArrayToShort_Little(byte[] b, int offset) {
        // The cast keeps 16 bits, so bytes FF FF give -1.
        return (short) ((b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8);
    }

    public static long byteArrayToLong_Little(byte[] b, int offset) {
        // Masking the low half stops its sign from filling the upper 32 bits; a low int of -1
        // would otherwise set every bit.
        return (byteArrayToInt_Little(b, offset) & 0xffffffffL)
            | (long) byteArrayToInt_Little(b, offset + 4) << 32;
    }

    public static byte[] intToByteArray_Little(int v) {
        // The unsigned shift and byte cast keep one byte each; 513 gives 01 02 00 00.
        return new byte[]{(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)};
    }

    public static byte[] intToByteArray_Big(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static byte[] shortToByteArray_Little(short v) {
        return new byte[]{(byte) v, (byte) (v >>> 8)};
    }

    public static byte[] shortToByteArray_Big(short v) {
        return new byte[]{(byte) (v >>> 8), (byte) v};
    }

    public static byte[] longToByteArray_Little(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Byte i holds bits 8i to 8i+7, lowest first.
            b[i] = (byte) (v >>> (8 * i));
        }
        return b;
    }
}
