/*
 * Holds one static hook, checkValidApp, whose body is empty, so calling it with any Application,
 * null included, has no effect.
 */
package android.goscam.media;

import android.app.Application;

/**
 * The AAC decoder library's entry point. Decoding itself goes through FaadCodec; the library has
 * nothing to set up for the application in Java.
 */
public class AACDecoder {
    public static void checkValidApp(Application app) {
    }
}
