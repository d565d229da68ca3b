/*
 * Every write and read moves one shared cursor by the field's size, so fields must be written or
 * read in exactly the order the layout gives them. A body is built with the no-argument
 * constructor and taken with bytes(). Received data is read by wrapping it in the other
 * constructor. Integers and doubles go through Packet's little-endian conversions.
 */
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes and reads an IO control body as AVIOCTRLDEFs lays it out: little-endian fields packed in
 * order (int 4 bytes, byte/char 1, double 8) and zero-padded fixed-size text fields. Reading past
 * the end of the data gives zeros.
 */
final class IOCtrlBuf {
    /**
     * When writing, a zeroed 1024-byte buffer; when reading, the given array itself, which is not
     * copied.
     */
    private final byte[] buf;
    /**
     * Offset of the next field. Reads move it even past the end, so every later read also gives
     * zeros.
     */
    private int pos;

    /** For writing; a body never exceeds 1024 bytes. */
    IOCtrlBuf() {
        buf = new byte[1024];
    }

    IOCtrlBuf(byte[] data) {
        // Null data is read as empty, so every field comes back as zero and nothing throws.
        buf = data != null ? data : new byte[0];
    }

    IOCtrlBuf i(int v) {
        // Writers do no bounds check: going past 1024 bytes throws an index exception.
        System.arraycopy(Packet.intToByteArray_Little(v), 0, buf, pos, 4);
        pos += 4;
        return this;
    }

    IOCtrlBuf b(int v) {
        // Only the low 8 bits are kept; for example 0x1FF writes 0xFF.
        buf[pos++] = (byte) v;
        return this;
    }

    IOCtrlBuf d(double v) {
        // The double's IEEE 754 bit pattern is written as a little-endian long.
        System.arraycopy(Packet.longToByteArray_Little(Double.doubleToLongBits(v)), 0, buf, pos, 8);
        pos += 8;
        return this;
    }

    /** Text in a field of n bytes, zero-padded (a text of n bytes has no terminating zero). */
    IOCtrlBuf s(String v, int n) {
        byte[] b = v == null ? new byte[0] : v.getBytes(StandardCharsets.UTF_8);
        // A longer text is cut at n bytes, possibly inside a UTF-8 sequence. The cursor always
        // moves by n, so "ab" in a 4-byte field gives 61 62 00 00 and the next field still starts
        // 4 bytes on.
        System.arraycopy(b, 0, buf, pos, Math.min(b.length, n));
        pos += n;
        return this;
    }

    IOCtrlBuf raw(byte[] v, int n) {
        // v must not be null. Unwritten bytes keep the buffer's zeros.
        System.arraycopy(v, 0, buf, pos, Math.min(v.length, n));
        pos += n;
        return this;
    }

    /** The body written so far; an empty body is 4 zero bytes. */
    byte[] bytes() {
        // Never shorter than 4 bytes: pos 0 gives 4 zero bytes, pos 10 gives 10 bytes.
        return Arrays.copyOf(buf, Math.max(pos, 4));
    }

    int i() {
        // A field that does not fit whole reads as 0, even if some of its bytes are present. With
        // 6 bytes at pos 4 the result is 0.
        int v = pos + 4 <= buf.length ? Packet.byteArrayToInt_Little(buf, pos) : 0;
        pos += 4;
        return v;
    }

    byte b() {
        byte v = pos < buf.length ? buf[pos] : 0;
        pos++;
        return v;
    }

    double d() {
        double v = pos + 8 <= buf.length
            ? Double.longBitsToDouble(Packet.byteArrayToLong_Little(buf, pos)) : 0;
        pos += 8;
        return v;
    }

    /** A copy of the next n bytes. */
    byte[] raw(int n) {
        byte[] v = new byte[n];
        if (pos < buf.length) {
            // A field cut by the end keeps the bytes that remain and zero for the rest; with 3
            // bytes left and n 8, the first 3 are copied.
            System.arraycopy(buf, pos, v, 0, Math.min(n, buf.length - pos));
        }
        pos += n;
        return v;
    }

    char[] chars(int n) {
        byte[] b = raw(n);
        char[] v = new char[n];
        for (int k = 0; k < n; k++) {
            // Each byte becomes the char 0–255 of the same value, with no charset decoding.
            v[k] = (char) (b[k] & 0xff);
        }
        return v;
    }

    /** The text of a field of n bytes, up to its first zero. */
    String s(int n) {
        byte[] b = raw(n);
        int len = 0;
        // A field with no zero gives all n bytes as text.
        while (len < n && b[len] != 0) {
            len++;
        }
        return new String(b, 0, len, StandardCharsets.UTF_8);
    }
}
