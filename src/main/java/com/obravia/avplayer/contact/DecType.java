/*
 * Numeric codes for decoded output formats exchanged with the native layer. getValue gives the
 * code to send, and getType maps a received code back to its constant.
 */
package com.obravia.avplayer.contact;

public enum DecType {
    YUV420(0),
    RGB_32(1),
    RGB_24(2),
    RGB_16(3),
    AUDIO(4);

    private int value;

    DecType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Any code outside 0 to 4 yields null, and that null reaches decode listeners as the type.
     */
    public static DecType getType(int type) {
        DecType decType = null;
        switch (type) {
        case 0:
            decType = YUV420;
            break;
        case 1:
            decType = RGB_32;
            break;
        case 2:
            decType = RGB_24;
            break;
        case 3:
            decType = RGB_16;
            break;
        case 4:
            decType = AUDIO;
            break;
        }
        return decType;
    }
}
