/*
 * Shared constants for the whole app: keys for preferences and intent extras, file extensions and
 * folder names, numeric codes and limits, broadcast action names and default P2P login values.
 * Fields in an interface are implicitly public, static and final, so any class can read them.
 */
package android.goscam.common;

public interface Constants {
	public final static String PREF_GLOBAL = "zaldefen_global_config";

	/**
	 * The KEY_ and EXTRA_ values are plain string keys. Data written under one key is found only
	 * by the same exact text, so changing a value orphans anything stored or sent under the old
	 * one.
	 */
	public final static String KEY_FIRST_SETUP = "first_start_up";
	public final static String KEY_LOGINED = "logined";
	public final static String KEY_LATEST_USER = "latest_logined_user";
	public final static String EXTRA_SETUP_WIFI_ONLY = "extra_setup_wifi_only";
	public final static String EXTRA_RELOADONRESUME = "reload_on_resume";
	public final static String EXTRA_ALARMRING_NUM = "extra_alarmring_num";
	public final static String EXTRA_MAC_ADDRESS = "extra_mac_addr";
	public final static String EXTRA_PASSWORD = "extra_password";
	public final static String EXTRA_DEVNAME = "extra_device_name";
	public final static String EXTRA_P2P_UID = "extra_p2p_uid";
	public final static String EXTRA_USER = "extra_user";
	public final static String EXTRA_SMARTCFG_MODULE = "extra_smartcfg_module";
	public final static String EXTRA_WIFI_SSID = "extra_wifi_ssid";
	public final static String EXTRA_WIFI_BSSID = "extra_wifi_bssid";
	public final static String EXTRA_WIFI_NAME = "extra_wifi_name";
	public final static String EXTRA_WIFI_LOCALIP = "extra_wifi_localip";
	public final static String EXTRA_WIFI_MAC_ADDRESS = "extra_wifi_mac_address";
	public final static String EXTRA_CURRENT_TAG = "current_tag";
	public final static String EXTRA_SOFTWARE = "extra_software";
	public final static String EXTRA_HARDWARE = "extra_hardware";
	public final static String EXTRA_HAS_SMARTCFG = "extra_has_smart_cfg";
	public final static String EXTRA_HAS_ETHERNETSLOT = "extra_has_ethernetslot";
	public final static String EXTRA_AUDIO_STATE = "audio_state";
	public final static String EXTRA_ABILITY = "extra_ability";
	public final static String EXTRA_PATH = "extra_path";
	public final static String EXTRA_START_PAGE = "extra_page";
	public final static String EXTRA_EVENT_TYPE = "extra_event_type";

	/**
	 * Each extension includes its leading dot, so it can be appended directly to a base file name.
	 */
	public final static String MP4 = ".mp4";
	public final static String JPEG = ".jpeg";
	public final static String JPG = ".jpg";
	public final static String PNG = ".png";
	/**
	 * Folder names are single segments with no separator. Callers join them to a parent path.
	 */
	public final static String PATH_SNAPSHOT = "snapshot";
	public final static String PATH_EVENT_LIST = "event_list";
	public final static String PATH_THUMB = "thumb";
	public final static String PATH_VIDEO_THUMB = "video-thumb";
	public final static String PATH_PIC = "picture";
	public final static String PATH_AUDIO = "audio";
	public final static String PATH_VIDEO = "video";
	public final static String PATH_TEMP = "temp";
	public final static String PATH_ALI_OSS = "oss-ali";
	public final static String DEF_ALARMRING_FILE = "alarmring_temp.aac";
	public final static String DEF_SPEAKER_FILE = "speaker_temp.aac";
	public final static String PATH_ALARM = "alarm";
	public final static String DOWNLOAD_TEMP_SP = "bak";
	public final static int QUALITY_HD_720P = 0; // 1280 * 720
	public final static int QUALITY_SD_VGA = 1; // 640 * 480

	/**
	 * These are two integer thresholds, 6 and 24. Any range checked between them is non-empty only
	 * while the first stays below the second.
	 */
	public final static int TXT_TOO_SHORT = 6;
	public final static int TXT_TOO_LONG = 24;
	/**
	 * -1 lies outside the non-negative values, so it can mark that no tag is set.
	 */
	public final static int TAG_NONE = -1;

	/**
	 * A message code; other codes handled by the same receiver must not share this value.
	 */
	public final static int MSG_TOAST = 4369;

	/**
	 * Receivers match these action names by exact string, so the sender and the receiver must use
	 * the same constant.
	 */
	public final static String ACTION_DEVICELIST_CHANGED = "action_devlist_changed";
	public final static String ACTION_ONLINE_OFFLINE = "action_online_offline";
	public final static String ACTION_THUMB_DOWNLOADED = "action_thumb_saved";

	/**
	 * Default user name and password paired for P2P login.
	 */
	public final static String DEF_P2P_USR = "admin";
	public final static String DEF_P2P_PASSWD = "zaldefen123";
}
