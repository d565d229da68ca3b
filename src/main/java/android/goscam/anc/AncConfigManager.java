/*
 * Holds one process-wide configuration object that the app reaches through getInstance. On the
 * first pick it chooses a set of server hosts, domains and ports by whether the device language is
 * Chinese, and it also acts as a scratch store for values of user flows such as login, sign-up,
 * password reset and device binding. Later calls to getInstance re-check the default locale and
 * only raise a language-changed flag; the endpoints stay as first chosen until clearAll drops the
 * instance. Setters return this so calls can be chained, and setUpdateDevUid derives its stored id
 * from the current domain and device suffix.
 */
package android.goscam.anc;

import java.util.Locale;

public class AncConfigManager {

    /**
     * The single shared instance; null until the first getInstance and again after clearAll.
     */
    private static AncConfigManager mAncSvrCfgMgr;
    private String mAAAHost;
	private String mMDSHost;
	private String mAlarmHost;
	private String mANCHost;

	private String mAAADomain;
	private String mMDSDomain;
	private String mAlarmDomain;
	private String mANCDomain;

	private int mAAAPort;
	private int mMDSPort;
	private int mAlarmPort;
	private int mANCPort;

	/**
	 * Stored and returned as given; nothing in this class reads or checks it.
	 */
	private long mLoginId;
	
	/**
	 * When set to true, select takes the non-Chinese branch whatever the locale is.
	 */
	private static final boolean USE_TESTING_CFG = false;
	
	/**
	 * True only when the most recent select call saw a language different from the one already
	 * stored on an instance that had a locale.
	 */
	private boolean mIsLanguageChanged;
	
	private String mUserId;				// 用户手机号
	private String mUserName;			// 用户邮箱
	private String mPassword;			// 用户密码
	
	private String mEmail;				// 用户邮箱
	private String mChkCode;			// 用户验证码
	private String mNewPasswd;			// 用户新密码
	private String mOldPasswd;			// 用户旧密码
	
	private String mBindingDevUid;		// 绑定设备uid
	private boolean mBindingDevOwner;	// 绑定设备是否owner
	private String mUnbindingDevUid;	// 解绑设备uid
	private boolean mUnbindingDevOwner;	// 解绑设备是否owner
	
	private String mBindingDevName;		// 绑定设备名称
	private String mBindingDevMAC;		// 绑定设备MAC
	private String mBindingAuthUsr;		// 绑定验证用户名
	private String mBindingAuthPwd;		// 绑定验证密码

	private String mForgetUser;			// 忘记密码的手机号或邮箱
	private String mForgetPasswd;		// 忘记密码的新密码
	private String mForgetChkCode;		// 忘记密码的验证码
	
	private String mForgetUserId;		// 忘记密码:手机号然后进行更新设备uid

	private String mSignUpUser;			// 注册:用户名
	private String mSignUpUserId;		// 注册:手机号
	private String mSignUpEmail;		// 注册:邮箱
	private String mSignUpChkCode;		// 注册:验证码
	private String mSignUpPasswd;		// 注册:密码

	/**
	 * Set to a default in select and inserted between the AAA domain and the given id in
	 * setUpdateDevUid.
	 */
	private String mmDeviceSuf;         // 设备uid后缀

	/**
	 * Read back unchanged by getUpdateDevJson as the devName value.
	 */
	private String mUpdateDevName;
	/**
	 * Holds the prefixed id built by setUpdateDevUid, not the raw argument.
	 */
	private String mUpdateDevUid;
	
    /**
     * Each call passes the current default locale to select, so isLanguageChanged reports only on
     * the latest call. For example, a default of zh_CN, then en_US, sets the flag on the second
     * call, and a third call with en_US clears it again.
     */
    public static AncConfigManager getInstance() {
    	if (mAncSvrCfgMgr == null)
    		mAncSvrCfgMgr = new AncConfigManager(Locale.getDefault());
    	else
    		mAncSvrCfgMgr.select(Locale.getDefault());
    	return mAncSvrCfgMgr;
    }

    /**
     * The next getInstance then builds a new object, so select runs with a null stored locale and
     * picks endpoints again for the current language. All user-flow values held so far are dropped
     * with the old object.
     */
    public static void clearAll() {
        mAncSvrCfgMgr = null;
    }

    /**
     * The stored locale is still null here, so select always loads a full endpoint set.
     */
    private AncConfigManager(Locale locale) {
    	select(locale);
    }

    /**
     * Compares only the language code. Locale.CHINA and Locale.TAIWAN both give true, Locale.US
     * gives false, and a null locale gives false.
     */
    public static boolean isChinese(Locale locale) {
    	if (locale != null && locale.getLanguage() != null && locale.getLanguage().equals("zh")) return true;
    	return false;
    }

    /**
     * Region is ignored, so zh_CN and zh_TW count as the same. Returns false when either side is
     * null, which is what lets the first select go on to load endpoints.
     */
    public static boolean isTheSameLanguage(Locale l1, Locale l2) {
    	if (l1 != null && l2 != null)
    		return l1.getLanguage().equals(l2.getLanguage());
    	return false;
    }

    private void select(Locale locale) {
    	// Reset first so that a same-language call leaves the flag false.
    	mIsLanguageChanged = false;
    	if (isTheSameLanguage(mLocale, locale)) return;
    	
    	// With a locale already stored, a language change only records the new locale and raises
    	// the flag. Hosts, domains, ports and the suffix keep their first values.
    	if (mLocale != null) {
	    	mLocale = locale;
	    	mIsLanguageChanged = true;
    		return;
    	}
    	// Reached only on the first select of an instance, when no locale was stored yet.
    	mLocale = locale;

    	// Any language other than Chinese, a null locale included, takes the first branch.
    	boolean isUSA = !isChinese(locale);
    	if (USE_TESTING_CFG) isUSA = true;
    	if (isUSA) {
    		// USA
			this.mAAAHost = "203.0.113.1";
			this.mMDSHost = "203.0.113.2";
			this.mAlarmHost = "203.0.113.3";
			this.mANCHost = "203.0.113.3";
			
			this.mAAADomain = "900101";
			this.mMDSDomain = "000000";
			this.mAlarmDomain = "000000";
			this.mANCDomain = "000000";
			
            this.mAAAPort = 20001;
            this.mMDSPort = 33333;
            this.mAlarmPort = 666;
            this.mANCPort = 11111;
		} else {
    		// PRC
			this.mAAAHost = "203.0.113.4";
			this.mMDSHost = "203.0.113.5";
			this.mAlarmHost = "203.0.113.6";
			this.mANCHost = "203.0.113.6";
			
			this.mAAADomain = "010101";
			this.mMDSDomain = "000000";
			this.mAlarmDomain = "000000";
			this.mANCDomain = "000000";
			
			// Both branches use the same four ports; only the hosts and the AAA domain differ.
			this.mAAAPort = 20001;
            this.mMDSPort = 33333;
            this.mAlarmPort = 666;
            this.mANCPort = 11111;
		}
		// Runs for either branch, so the suffix is reset only when endpoints are loaded, and a
		// value set with setmDeviceSuf before a clearAll is lost.
		this.mmDeviceSuf = "0000";
    }
    
    public String getAAAHost() {
        return mAAAHost;
    }

    public String getMDSHost() {
        return mMDSHost;
    }

    public String getAlarmHost() {
        return mAlarmHost;
    }

    public String getANCHost() {
        return mANCHost;
    }

    public String getAAADomain() {
        return mAAADomain;
    }

    public String getMDSDomain() {
        return mMDSDomain;
    }

    public String getAlarmDomain() {
        return mAlarmDomain;
    }

    public String getANCDomain() {
        return mANCDomain;
    }

	public long getLoginId() {
		return mLoginId;
	}

	public AncConfigManager setLoginId(long loginId) {
		this.mLoginId = loginId;
		return this;
	}

	public int getAAAPort() {
		return mAAAPort;
	}

	public int getMDSPort() {
		return mMDSPort;
	}

	public int getAlarmPort() {
		return mAlarmPort;
	}

	public int getANCPort() {
		return mANCPort;
	}

	public boolean isLanguageChanged() {
		return mIsLanguageChanged;
	}

	public AncConfigManager setUserId(String userId) {
		this.mUserId = userId;
		return this;
	}
	
	public String getUserId() {
		return mUserId;
	}

	public AncConfigManager setPassword(String password) {
		this.mPassword = password;
		return this;
	}
	
	public String getPassword() {
		return mPassword;
	}

	public String getUserName() {
		return mUserName;
	}

	public AncConfigManager setUserName(String userName) {
		this.mUserName = userName;
		return this;
	}

	public String getEmail() {
		return mEmail;
	}
	
	public AncConfigManager setEmail(String email) {
		this.mEmail = email;
		return this;
	}

	public String getChkCode() {
		return mChkCode;
	}
	
	public AncConfigManager setChkCode(String chkCode) {
		this.mChkCode = chkCode;
		return this;
	}

	public String getNewPasswd() {
		return mNewPasswd;
	}
	
	public AncConfigManager setNewPasswd(String newPasswd) {
		this.mNewPasswd = newPasswd;
		return this;
	}

	public String getOldPasswd() {
		return mOldPasswd;
	}
	
	public AncConfigManager setOldPasswd(String oldPasswd) {
		this.mOldPasswd = oldPasswd;
		return this;
	}

	public String getBindingDevUid() {
		return mBindingDevUid;
	}
	
	public AncConfigManager setBindingDevUid(String bindingDevUid) {
		this.mBindingDevUid = bindingDevUid;
		return this;
	}

	public boolean isBindingDevOwner() {
		return mBindingDevOwner;
	}
	
	public AncConfigManager setBindingDevOwner(boolean bindingDevOwner) {
		this.mBindingDevOwner = bindingDevOwner;
		return this;
	}

	public String getUnbindingDevUid() {
		return mUnbindingDevUid;
	}
	
	public AncConfigManager setUnbindingDevUid(String unbindingDevUid) {
		this.mUnbindingDevUid = unbindingDevUid;
		return this;
	}

	public boolean isUnbindingDevOwner() {
		return mUnbindingDevOwner;
	}
	
	public AncConfigManager setUnbindingDevOwner(boolean unbindingDevOwner) {
		this.mUnbindingDevOwner = unbindingDevOwner;
		return this;
	}

	public String getBindingDevName() {
		return mBindingDevName;
	}
	
	public AncConfigManager setBindingDevName(String bindingDevName) {
		this.mBindingDevName = bindingDevName;
		return this;
	}

	public String getBindingDevMAC() {
		return mBindingDevMAC;
	}
	
	public AncConfigManager setBindingDevMAC(String bindingDevMAC) {
		this.mBindingDevMAC = bindingDevMAC;
		return this;
	}

	public String getBindingAuthUsr() {
		return mBindingAuthUsr;
	}
	
	public AncConfigManager setBindingAuthUsr(String bindingAuthUsr) {
		this.mBindingAuthUsr = bindingAuthUsr;
		return this;
	}

	public String getBindingAuthPwd() {
		return mBindingAuthPwd;
	}
	
	public AncConfigManager setBindingAuthPwd(String bindingAuthPwd) {
		this.mBindingAuthPwd = bindingAuthPwd;
		return this;
	}

	public String getForgetUser() {
		return mForgetUser;
	}
	
	public AncConfigManager setForgetUser(String forgetUser) {
		this.mForgetUser = forgetUser;
		return this;
	}

	public String getForgetPasswd() {
		return mForgetPasswd;
	}
	
	public AncConfigManager setForgetPasswd(String forgetPasswd) {
		this.mForgetPasswd = forgetPasswd;
		return this;
	}

	public String getForgetChkCode() {
		return mForgetChkCode;
	}
	
	public AncConfigManager setForgetChkCode(String forgetChkCode) {
		this.mForgetChkCode = forgetChkCode;
		return this;
	}

	public String getmDeviceSuf() { return mmDeviceSuf; }

	public void setmDeviceSuf(String mmDeviceSuf) {
		this.mmDeviceSuf = mmDeviceSuf;
	}

	public String getUpdateDevName() {
		return mUpdateDevName;
	}

	public AncConfigManager setUpdateDevName(String updateDevName) {
		this.mUpdateDevName = updateDevName;
		return this;
	}

	public String getUpdateDevUid() {
		return mUpdateDevUid;
	}

	public AncConfigManager setUpdateDevUid(String updateDevUid) {
		// The prefix is read at call time, so setmDeviceSuf has to be called before this to take
		// effect. For example, with AAA domain D, suffix S and an argument of 12345, the stored id
		// is D followed by S followed by 12345. A null argument gives the text null at the end.
		this.mUpdateDevUid = mAAADomain + mmDeviceSuf + updateDevUid;
		return this;
	}

	/**
	 * Backslashes and double quotes in the values are escaped. A null field becomes the text null
	 * inside the quotes. Set the uid and name before calling.
	 */
	public String getUpdateDevJson() {
		// Each %s receives an escaped value, and a null one becomes the literal text null inside
		// the quotes.
		String format = "{\"devId\":\"%s\",\"devName\":\"%s\"}";
		return String.format(format, escapeJson(mUpdateDevUid), escapeJson(mUpdateDevName));
	}

	private static String escapeJson(String s) {
		// Backslashes are replaced before quotes; in the other order the backslash added before
		// each quote would be doubled. For example, a"b becomes a\"b, and a\b becomes a\\b.
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public String getForgetUserId() {
		return mForgetUserId;
	}
	
	public AncConfigManager setForgetUserId(String forgetUserId) {
		this.mForgetUserId = forgetUserId;
		return this;
	}

	public String getSignUpUser() {
		return mSignUpUser;
	}

	public AncConfigManager setSignUpUser(String mSignUpUser) {
		this.mSignUpUser = mSignUpUser;
		return this;
	}

	public String getSignUpUserId() {
		return mSignUpUserId;
	}

	public AncConfigManager setSignUpUserId(String mSignUpUserId) {
		this.mSignUpUserId = mSignUpUserId;
		return this;
	}

	public String getSignUpEmail() {
		return mSignUpEmail;
	}

	public AncConfigManager setSignUpEmail(String mSignUpEmail) {
		this.mSignUpEmail = mSignUpEmail;
		return this;
	}

	public String getSignUpChkCode() {
		return mSignUpChkCode;
	}

	public AncConfigManager setSignUpChkCode(String mSignUpChkCode) {
		this.mSignUpChkCode = mSignUpChkCode;
		return this;
	}

	public String getSignUpPasswd() {
		return mSignUpPasswd;
	}

	public AncConfigManager setSignUpPasswd(String mSignUpPasswd) {
		this.mSignUpPasswd = mSignUpPasswd;
		return this;
	}

	/**
	 * Last locale passed to select; null only before the first one, which is what makes the first
	 * select load endpoints.
	 */
	private Locale mLocale;
}
