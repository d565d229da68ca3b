/*
 * Packs an action code and camera/Wi-Fi strings into QR text and reads them back. The text is "G#"
 * plus AES.encode output, whose plain bytes hold a 4-byte action code and then length-type-content
 * items. getEncryptedContent writes that form from a SmartQRC. recognize strips the prefix and
 * hands the rest to the String constructor, which decodes it and passes the bytes to the
 * byte-array constructor, which walks the items into fields.
 */
package android.goscam.qrcode;

import android.text.TextUtils;

import com.tutk.IOTC.Packet;

public class QRCodeUtlis {

	public enum QRCAction {
		NONE(1048576),
		IPC_SHARED(1048577);
		public final int CODE;
		QRCAction(int c) {
			this.CODE = c;
		}
		/**
		 * Every other code maps to NONE.
		 */
		public static QRCAction parse(int code) {
			switch (code) {
			case 1048577:return IPC_SHARED;
			default: return NONE;
			}
		}
	}
	
	public enum QRCArgType {
		UNKNOWN(2097152),
		/** 二维码中携带IPC的UID字段 */
		IPC_UID(2097153),
		/** 二维码中携带IPC的WIFI_SSID字段 */
		WIFI_SSID(2097154),
		/** 二维码中携带IPC的WIFI_PASSWD字段 */
		WIFI_PASSWD(2097155);
		public final int CODE;
		QRCArgType(int c) {
			this.CODE = c;
		}
		public static QRCArgType parse(int code) {
			switch (code) {
			case 2097153: return IPC_UID;
			case 2097154: return WIFI_SSID;
			case 2097155: return WIFI_PASSWD;
			default: return UNKNOWN;
			}
		}
	}
	
	public static class SmartQRC {
		/**
		 * Parsing reads at most this many items; any bytes after the fifth item are ignored.
		 */
		private final static int MAX_ARGS_COUNT = 5;
		/**
		 * Per-item header size: a 4-byte length plus a 4-byte type code, both ahead of the
		 * content.
		 */
		private final static int DEFAULT_ITEM_LENGTH = 8;
		
		public QRCAction action = QRCAction.NONE;
		public String ipcUid = null;
		public String wifiSSID = null;
		public String wifiPasswd = null;
		
		SmartQRC(QRCAction action, String ipcUid, String wifiSSID, String wifiPasswd){
			this.action = action;
			this.ipcUid = ipcUid;
			this.wifiPasswd = wifiPasswd;
			this.wifiSSID = wifiSSID;
		}
		/**
		 * Input under 4 bytes leaves every field at its default.
		 */
		SmartQRC(byte[] data){
			if(data != null && data.length >= 4){
				this.action = QRCAction.parse(Packet.byteArrayToInt_Little(data, 0));
				
				int posOfSum = 4;
				int[] argSizes = new int[MAX_ARGS_COUNT];
				QRCArgType[] argTypes = new QRCArgType[argSizes.length];
				String[] argContent = new String[argSizes.length];
				for (int i = 0; i < argSizes.length; i++) {
					// Each check stops the walk when the next field would run past the end, so a
					// truncated payload keeps only the items completed before it; an item cut off
					// after its type keeps that type with null content.
					if(data.length < posOfSum +4) break;
					argSizes[i] = Packet.byteArrayToInt_Little(data, posOfSum);
					posOfSum += 4;
					if(data.length < posOfSum +4) break;
					int typeCode = Packet.byteArrayToInt_Little(data, posOfSum);
					posOfSum += 4;
					argTypes[i] = QRCArgType.parse(typeCode);
					if(data.length < posOfSum +argSizes[i]) break;
					argContent[i] = new String(data, posOfSum, argSizes[i]);
					posOfSum += argSizes[i]; 
				}
				// Items are applied in order, so a repeated type takes the later value, and a
				// truncated item of a known type sets its field to null.
				for (int i = 0; i < argTypes.length; i++) {
					if(argTypes[i] != null && argTypes[i] != QRCArgType.UNKNOWN){
						switch (argTypes[i]) {
						case IPC_UID:
							this.ipcUid = argContent[i];
							break;
						case WIFI_SSID:
							this.wifiSSID = argContent[i];
							break;
						case WIFI_PASSWD:
							this.wifiPasswd = argContent[i];
							break;
						default:
							break;
						}
					}
				}
			}
		}
		SmartQRC(String aesEncryptStr){
			this(AES.decode(aesEncryptStr).getBytes());
		}
		
		/**
		 * Empty or null strings are omitted rather than written as zero-length items; present ones
		 * are written in the order uid, ssid, password.
		 */
		public static String getEncryptedContent(SmartQRC content){
			// Starts with 4 bytes for the action code. Example: uid "ABC" and ssid "home" with no
			// password give 4 + (8+3) + (8+4) = 27 bytes.
			int size = 4;
			
			byte[] uid = !TextUtils.isEmpty(content.ipcUid) 
					? content.ipcUid.getBytes() 
					: null;
			if(!TextUtils.isEmpty(content.ipcUid)) {
				size += DEFAULT_ITEM_LENGTH +uid.length;
			}
			byte[] ssid = !TextUtils.isEmpty(content.wifiSSID) 
					? content.wifiSSID.getBytes() 
					: null;
			if(!TextUtils.isEmpty(content.wifiSSID)) {
				size += DEFAULT_ITEM_LENGTH +ssid.length;
			}
			byte[] passwd = !TextUtils.isEmpty(content.wifiPasswd) 
					? content.wifiPasswd.getBytes() 
					: null;
			if(!TextUtils.isEmpty(content.wifiPasswd)) {
				size += DEFAULT_ITEM_LENGTH +passwd.length;
			}
			
			byte[] data = new byte[size];
			
			int dataPos = 0;
			System.arraycopy(Packet.intToByteArray_Little(content.action.CODE), 0, data, dataPos, 4);
			dataPos += 4;
			if(uid != null){
				dataPos = arrayCopyItem(data, dataPos, uid, QRCArgType.IPC_UID.CODE);
			}
			if(ssid != null){
				dataPos = arrayCopyItem(data, dataPos, ssid, QRCArgType.WIFI_SSID.CODE);
			}
			if(passwd != null){
				dataPos = arrayCopyItem(data, dataPos, passwd, QRCArgType.WIFI_PASSWD.CODE);
			}
			
			// new String(data) uses the platform default charset before AES.encode; the prefix is
			// what recognize looks for.
			String encryStr = "G#" +AES.encode(new String(data));
			return encryStr;
		}
		
		/**
		 * Writes length, type code and content at dstPos and returns the position just after them,
		 * so calls can be chained.
		 */
		private static int arrayCopyItem(byte[] dstArray, int dstPos, byte[] srcItem, int argTypeCode){
			System.arraycopy(Packet.intToByteArray_Little(srcItem.length), 0, dstArray, dstPos, 4);
			dstPos += 4;
			System.arraycopy(Packet.intToByteArray_Little(argTypeCode), 0, dstArray, dstPos, 4);
			dstPos += 4;
			System.arraycopy(srcItem, 0, dstArray, dstPos, srcItem.length);
			dstPos += srcItem.length;
			return dstPos;
		}
		
		
	}
	
	/**
	 * Returns null for empty text or text lacking the "G#" prefix.
	 */
	public static SmartQRC recognize(String qrText){
		if(!TextUtils.isEmpty(qrText) && qrText.startsWith("G#")){
			return new SmartQRC(qrText.substring(2));
		}
		return null;
	}
	
	
}
