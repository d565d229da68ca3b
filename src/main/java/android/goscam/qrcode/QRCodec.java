/*
 * newRecognizedQRC tries the text against three forms in order: raw UID, factory code, then the
 * "G#" texts that QRCodeUtlis reads. It wraps the first match in a QRCodec that holds the UID and
 * a capability bit set. The has/is getters read those bits. The rawIDTo methods set one bit, so a
 * raw UID, which starts with none, can be given the setup method the user picks. The two static
 * getters go the other way and build texts through QRCodeUtlis.SmartQRC.
 */
package android.goscam.qrcode;

import android.app.Application;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the QR texts the add-camera wizard scans, and makes the texts the app shows.
 * <ul>
 * <li>Raw UID: 20 letters or digits. {@link #szDevID} is the whole text, capability 0.</li>
 * <li>Factory code, printed on the camera: {@code UID;capability}, the capability in decimal. Its
 * bits: {@link #CAP_ETHERNET} ethernet slot, {@link #CAP_SMART_WIFI} smart Wi-Fi,
 * {@link #CAP_QR_WIFI} Wi-Fi set from a QR code the camera scans, {@link #CAP_ELIFE} Elife camera;
 * bits 8-15 the smart-config module.</li>
 * <li>"G#" texts of {@link QRCodeUtlis}: the Wi-Fi code the camera scans, and the sharing code.</li>
 * </ul>
 */
public class QRCodec {
	public static final int CAP_ETHERNET = 0x1;
	public static final int CAP_SMART_WIFI = 0x2;
	public static final int CAP_QR_WIFI = 0x4;
	public static final int CAP_ELIFE = 0x8;

	private static final Pattern RAW_UID = Pattern.compile("[A-Za-z0-9]{20}");
	/**
	 * At most 9 digits, so parseInt cannot overflow: 999999999 is below 2147483647.
	 */
	private static final Pattern FACTORY = Pattern.compile("([A-Za-z0-9]{20});(\\d{1,9})");

	public String szDevID;
	public int capability;
	private boolean mFactory;
	private boolean mSharing;

	private QRCodec(String devId, int capability) {
		this.szDevID = devId;
		this.capability = capability;
	}

	/** @return the code read from the text, or null if it is none of the known forms */
	public static QRCodec newRecognizedQRC(String text) {
		if (TextUtils.isEmpty(text))
			return null;
		// The whole text is the UID; the factory pattern needs a ';', so it could not also match
		// here.
		if (RAW_UID.matcher(text).matches())
			return new QRCodec(text, 0);
		Matcher m = FACTORY.matcher(text);
		if (m.matches()) {
			// Example: a capability of 770 is 0x302, meaning smart Wi-Fi (0x2) with smart-config
			// module 3.
			QRCodec qrc = new QRCodec(m.group(1), Integer.parseInt(m.group(2)));
			qrc.mFactory = true;
			return qrc;
		}
		QRCodeUtlis.SmartQRC smart = QRCodeUtlis.recognize(text);
		// A "G#" text without a UID is rejected like an unknown one.
		if (smart == null || TextUtils.isEmpty(smart.ipcUid))
			return null;
		QRCodec qrc = new QRCodec(smart.ipcUid, 0);
		// Any action other than IPC_SHARED, such as the Wi-Fi code's NONE, reads as not sharing.
		qrc.mSharing = smart.action == QRCodeUtlis.QRCAction.IPC_SHARED;
		return qrc;
	}

	public boolean hasEthernetSlot() {
		return (capability & CAP_ETHERNET) != 0;
	}

	public boolean hasSmartWifi() {
		return (capability & CAP_SMART_WIFI) != 0;
	}

	public boolean hasScanQrConWifi() {
		return (capability & CAP_QR_WIFI) != 0;
	}

	public boolean isElife() {
		return (capability & CAP_ELIFE) != 0;
	}

	public boolean isFactoryProduction() {
		return mFactory;
	}

	public boolean isIPCSharing() {
		return mSharing;
	}

	public int getSmartWifiModule() {
		// Shifts off the low byte and masks the next: 0x0302 gives 3.
		return (capability >> 8) & 0xff;
	}

	public void rawIDToWiFiConfig() {
		// The bit is ORed in, so a repeat call or a code that already has it changes nothing, and
		// the other bits stay.
		capability |= CAP_SMART_WIFI;
	}

	public void rawIDToLanConfig() {
		capability |= CAP_ETHERNET;
	}

	public void rawIDToQRConfig() {
		capability |= CAP_QR_WIFI;
	}

	/** The text the camera scans to join the Wi-Fi; null for an empty UID. */
	public static String getSmartCfgQRTextV1(String uid, String ssid, String pwd) {
		if (TextUtils.isEmpty(uid))
			return null;
		// Wraps the UID and Wi-Fi details with action NONE; the returned text is whatever
		// SmartQRC.getEncryptedContent produces.
		return QRCodeUtlis.SmartQRC.getEncryptedContent(
				new QRCodeUtlis.SmartQRC(QRCodeUtlis.QRCAction.NONE, uid, ssid, pwd));
	}

	/** The text another phone scans to add a shared camera; null for an empty UID. */
	public static String getSharingQRTextV1(String uid, String user, String pwd) {
		if (TextUtils.isEmpty(uid))
			return null;
		return QRCodeUtlis.SmartQRC.getEncryptedContent(
				new QRCodeUtlis.SmartQRC(QRCodeUtlis.QRCAction.IPC_SHARED, uid, null, null));
	}

	/** Nothing to check: the codec is plain Java. */
	public static void checkValidApp(Application app) {
	}

	@Override
	public String toString() {
		return "QRCodec{" + szDevID + ", cap=" + capability + ", factory=" + mFactory + ", sharing=" + mSharing + "}";
	}
}
