/*
 * Encrypts and decrypts strings with one fixed 128-bit AES key in ECB mode with PKCS5 padding.
 * Text goes in as UTF-8, and the cipher text travels as Base64 with no line wrapping. Each call
 * builds its own Cipher, so no cipher state is shared between calls.
 */
package android.goscam.qrcode;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the app's fixed key, the result in Base64: hides the payload of the "G#" QR texts
 * (QRCodeUtlis).
 */
public class AES {
	private static final byte[] KEY = "qrc-payload-key1".getBytes(StandardCharsets.US_ASCII);
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encode(String plain) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, a null input included, is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** @return the plain text, or "" when the text is not one that encode made */
	public static String decode(String encoded) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] out = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
			return new String(out, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Bad Base64, a wrong block length, bad padding and null input all end here.
			return "";
		}
	}
}
