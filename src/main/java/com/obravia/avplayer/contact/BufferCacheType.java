/*
 * Only one kind exists, RecordCache with code 0; getValue returns that code unchanged.
 */
package com.obravia.avplayer.contact;

/**
 * Which buffer of the native player a size applies to; the value is the code passed to the native
 * layer.
 */
public enum BufferCacheType {
    RecordCache(0);

    private int value;

    BufferCacheType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
