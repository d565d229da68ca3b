/*
 * App-wide constants: start-screen jump timing and message code, preference keys, a default device
 * owner label, temperature and time unit suffixes, and the pages the start screen can jump to.
 */
package com.zaldefen.ulifeplus.commen;

public class Constant {
    public static final boolean START_ACTIVITY_TESTING = true;
    public static final int START_ACTIVTY_DELAY_JUMP = 1500;
    /**
     * Message what code, 0x100 = 256.
     */
    public static final int START_ACTIVTY_MSG_JUMP = 0x100;
    public static final String IS_CYU_LIFE_KEY = "is_cyu_life_app";


    public static final String LAST_LOGINED_PASSWD = "last_auth_pwd";
    public static final String HAS_REMEMBER_PWD = "has_save_pwd";

    public static final String DEFAULT_DEVICE_OWNER = "[ZALDEFEN-Ulifeplus-device]";

    public static final String CELSIUS_SUFFER = "℃";
    public static final String FAHRENHEIT_SUFFER = "℉";
    public static final String HOUR = "H";
    public static final String MINUTE = "Min";
    /**
     * @function 启动界面应该跳回的页面的用途描述
     */
    public enum START_ACTIVITY_PAGE {
        START/**启动首页面*/,
        UPDATE/**升级页面*/,
        GUIDE/**引导页*/,
        LOGIN/**登录界面*/,
        REGISTER/**注册界面*/,
        FIND_PASSWORD/**忘记密码界面*/
    }

}
