/*
 * Base class for the add-device setup dialogs, holding the state that passes from one step to the
 * next: user, device name and uid, the phone's Wi-Fi SSID, BSSID, IP, MAC and password, capability
 * flags and the install mode in mPage. onActivityCreated fills these fields in three passes: saved
 * instance state first, then fragment arguments only where a field is still empty, then defaults
 * and the phone's current Wi-Fi connection. Subclasses move to the next step through the getArgs
 * methods. Each of these optionally changes a field, then writes the fields into a Bundle that
 * becomes the next dialog's arguments. mPage also picks the title returned by getTitleResource.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.goscam.dbg.dbg;
import android.goscam.utils.WifiAdmin;
import android.goscam.utils.WifiUtils;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;

public abstract class SetupDialogBase<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener {

    protected static final boolean TESTING_UID = false;  /**非调试传入vsdk测试uid,传false*/
    private static final boolean INPUT_TESTING_VALS = false;

    protected String mUser = null;
    protected String mDevName = null;
    protected String mP2PUid = null;
    protected String mSSID = null;
    protected String mBSSID = null;
    protected String mPhoneMac = null;
    protected String mPassword = null;
    /**
     * -1 means the IP has not been set yet; onActivityCreated checks for this value to decide
     * whether to take the IP from the arguments.
     */
    protected int mLocalIp = -1;

    protected boolean mHasEthernetSlot;
    protected boolean mHasSmartConfig;   /**是否具有smartConfig模块*/
    protected int mSmartCfgModule;

    /**
     * The install mode the dialog was opened with; onActivityCreated copies it into mPage, which
     * the getArgs methods may later change.
     */
    protected int mIntentFromPage = 1;/**1正常安装, 3快速安装,  2局域网安装4专业安装*/
    protected int mPage = 1;/**当前页面状态**/
    protected boolean mForSetupWifiPurpose = false; /**是否仅设置局域网*/

    protected static final int PAGE_NORMAL_INSTALL = 1;
    protected static final int PAGE_QUICK_INSTALL = 3;
    protected static final int PAGE_LAN_INSTALL = 2;
    protected static final int PAGE_AMBARLLELLA_INSTALL = 4;
    protected static final int PAGE_ZLINK_INSTALL = 5;
    /**获取标题*/
    @StringRes
    protected int getTitleResource(){
        // Pages without a case, such as PAGE_ZLINK_INSTALL (5), keep the generic add-device title.
        int titleRes = R.string.add_device;
        switch (mPage) {
            case PAGE_LAN_INSTALL:
                titleRes = R.string.setup01_intent3;
                break;
            case PAGE_NORMAL_INSTALL:
                titleRes = R.string.setup01_intent1;
                break;
            case PAGE_QUICK_INSTALL:
                titleRes = R.string.setup01_intent2;
                break;
            case PAGE_AMBARLLELLA_INSTALL:
                titleRes = R.string.setup01_intent4;
                break;
        }
        return titleRes;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set when restoring, so the boolean flags below are not overwritten by the arguments; a
        // boolean has no empty value that could show it is unset.
        boolean isRecover = false;
        if (savedInstanceState != null) {
            isRecover = true;
            // The saved "extra_page" holds mPage, not mIntentFromPage, so a recreated dialog
            // resumes in the page it had reached.
            mIntentFromPage = savedInstanceState.getInt("extra_page", PAGE_NORMAL_INSTALL);
            mSmartCfgModule = savedInstanceState.getInt("extra_smartcfg_module", 0);
            mUser = savedInstanceState.getString("extra_user");
            mP2PUid = savedInstanceState.getString("extra_p2p_uid");
            mDevName = savedInstanceState.getString("extra_device_name");
            mSSID = savedInstanceState.getString("extra_wifi_name");
            mBSSID = savedInstanceState.getString("extra_wifi_bssid");
            // Bundle.getInt returns 0 for a missing key, so a restored IP is never -1 and the
            // arguments will not replace it.
            mLocalIp = savedInstanceState.getInt("extra_wifi_localip");
            mPhoneMac = savedInstanceState.getString("extra_mac_addr");
            mPassword = savedInstanceState.getString("extra_password");
            mHasEthernetSlot = savedInstanceState.getBoolean("extra_has_ethernetslot", false);
            mHasSmartConfig = savedInstanceState.getBoolean("extra_has_smart_cfg", false);
            mForSetupWifiPurpose = savedInstanceState.getBoolean("extra_setup_wifi_only", false);
            dbg.i(getClass().getSimpleName(), "recover:", mUser, mDevName, mP2PUid, mSSID, "mHasSmartConfig=" + mHasSmartConfig,
                "mHasEthernetSlot=" + mHasEthernetSlot, "mForSetupWifiPurpose=" + mForSetupWifiPurpose);
        }
        if (getArguments() != null) {
            // The page and smart-config module always come from the arguments when arguments
            // exist, even over restored values.
            mIntentFromPage = getArguments().getInt("extra_page", PAGE_NORMAL_INSTALL);
            mSmartCfgModule = getArguments().getInt("extra_smartcfg_module", 0);
            // String fields are filled from the arguments only when still empty, so values
            // restored from saved state take priority.
            if (TextUtils.isEmpty(mUser))
                mUser = getArguments().getString("extra_user");
            if (TextUtils.isEmpty(mP2PUid))
                mP2PUid = getArguments().getString("extra_p2p_uid");
            if (TextUtils.isEmpty(mDevName))
                mDevName = getArguments().getString("extra_device_name");
            if (TextUtils.isEmpty(mSSID))
                mSSID = getArguments().getString("extra_wifi_name");
            if (TextUtils.isEmpty(mPassword))
                mPassword = getArguments().getString("extra_password");
            if (TextUtils.isEmpty(mBSSID))
                mBSSID = getArguments().getString("extra_wifi_bssid");
            if (mLocalIp == -1)
                mLocalIp = getArguments().getInt("extra_wifi_localip");
            if (TextUtils.isEmpty(mPhoneMac))
                mPhoneMac = getArguments().getString("extra_mac_addr");
            if (!isRecover) {
                mHasEthernetSlot = getArguments().getBoolean("extra_has_ethernetslot", false);
                mHasSmartConfig = getArguments().getBoolean("extra_has_smart_cfg", false);
                mForSetupWifiPurpose = getArguments().getBoolean("extra_setup_wifi_only", false);
            }
            dbg.i(getClass().getSimpleName(), "args:", mUser, mDevName, mP2PUid, mSSID, "mHasSmartConfig=" + mHasSmartConfig,
                "mHasEthernetSlot=" + mHasEthernetSlot, "mForSetupWifiPurpose=" + mForSetupWifiPurpose);
        }
        // Whichever source won above decides the current page, for example 2 (LAN install) when
        // the arguments say so.
        mPage = mIntentFromPage;
        // A negative module number is clamped to 0, which is also the default when no source
        // provides one.
        if (mSmartCfgModule < 0)
            mSmartCfgModule = 0;
        if (TextUtils.isEmpty(mUser))
            mUser = "defaultuser";
        if (TextUtils.isEmpty(mDevName))
            mDevName = getString(R.string.def_device_name);
        // With no SSID from either source, the phone's current connection is used, and its BSSID,
        // IP and MAC replace any earlier values. Android reports the SSID in double quotes, which
        // are removed here.
        if (TextUtils.isEmpty(mSSID)) {
            WifiAdmin mWifiAdmin = new WifiAdmin(getContext());
            if (mWifiAdmin.getWifiInfo() != null) {
                mSSID = mWifiAdmin.getWifiInfo().getSSID();
                mSSID = WifiUtils.removeDoubleQuotes(mSSID);//将双引号去掉
                mBSSID = mWifiAdmin.getBSSID();
                mLocalIp = mWifiAdmin.getIPAddress();
                mPhoneMac = mWifiAdmin.getMacAddress();
                mPhoneMac = mWifiAdmin.getMacAddress();
            }
        }
        // After this, mPassword is never null, so later code can use it as a string without a null
        // check.
        if (mPassword == null)
            mPassword = "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving mPage under "extra_page" means onActivityCreated reads it back as mIntentFromPage
        // after recreation.
        outState.putInt("extra_page", mPage);
        outState.putInt("extra_smartcfg_module", mSmartCfgModule);
        outState.putString("extra_user", mUser);
        outState.putString("extra_p2p_uid", mP2PUid);
        outState.putString("extra_wifi_name", mSSID);
        outState.putString("extra_wifi_bssid", mBSSID);
        outState.putInt("extra_wifi_localip", mLocalIp);
        outState.putString("extra_password", mPassword);
        outState.putString("extra_mac_addr", mPhoneMac);
        outState.putBoolean("extra_has_ethernetslot", mHasEthernetSlot);
        outState.putBoolean("extra_has_smart_cfg", mHasSmartConfig);
        outState.putBoolean("extra_setup_wifi_only", mForSetupWifiPurpose);
        super.onSaveInstanceState(outState);
    }

    /**获取成员变量参数*/
    public Bundle getArgsSetup() {
        // When this dialog has arguments, their own Bundle is updated and returned, so the changes
        // also show up in getArguments(); otherwise a new Bundle is created.
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putInt("extra_page", mPage);
        args.putInt("extra_smartcfg_module", mSmartCfgModule);
        args.putString("extra_user", mUser);
        args.putString("extra_p2p_uid", mP2PUid);
        args.putString("extra_device_name", mDevName);
        args.putString("extra_wifi_name", mSSID);
        args.putString("extra_wifi_bssid", mBSSID);
        args.putInt("extra_wifi_localip", mLocalIp);
        args.putString("extra_mac_addr", mPhoneMac);
        args.putString("extra_password", mPassword);
        args.putBoolean("extra_has_smart_cfg", mHasSmartConfig);
        args.putBoolean("extra_has_ethernetslot", mHasEthernetSlot);
        return args;
    }

    /**获取bundle并且更新页面状态
     * @param updatePage 更新页面状态
     * */
    public Bundle getArgsAndUpdatePage(int updatePage) {
        // For example, getArgsAndUpdatePage(PAGE_LAN_INSTALL) sets mPage to 2. The next dialog
        // then reads "extra_page" as 2 and shows the setup01_intent3 title.
        mPage = updatePage;
        return getArgsSetup();
    }

    /**获取bundle并且更新设备信息
     * @param uid   设备uid
     * @param devName 设备名
     * */
    public Bundle getArgumentsAndUpdateDevInfo(String uid, String devName) {
        // The new uid and name are stored in the fields before the Bundle is built, so they also
        // remain the current values in this dialog.
        mP2PUid = uid;
        mDevName = devName;
        return getArgsSetup();
    }

    /**获取bundle并且更新wifi信息*/
    public Bundle getArgsAndUpdateWifiInfo(String ssid, String psw) {
        // The SSID and password given here replace whatever the constructor chain or the Wi-Fi
        // lookup set.
        mSSID = ssid;
        mPassword = psw;
        return getArgsSetup();
    }

}
