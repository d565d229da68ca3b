/*
 * Runs log in, sign-up and password recovery on one screen of three panels; showPage keeps exactly
 * one visible and records it in mPage. Each button checks its fields, shows the self-closing
 * loading dialog and calls AncApi. Answers come back through onAncApiCallback, which is registered
 * for the activity's whole life. It drops calls this screen doesn't make, moves to the UI thread,
 * and handleAncResult picks the toast or next step from dataType. A good login saves the session
 * and replaces this screen with MainActivity. A good sign-up or reset returns to the login panel
 * with the account filled in.
 */
package com.zaldefen.ulifeplus.activity.um;

import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.common.Constants;
import android.goscam.dbg.dbg;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.commen.Constant;
import com.zaldefen.ulifeplus.commen.Constant.START_ACTIVITY_PAGE;
import com.zaldefen.ulifeplus.utils.SPUtils;

/**
 * Account pages of the user manager: log in, sign up and find a forgotten password. extra_page
 * picks the page (REGISTER, FIND_PASSWORD, else LOGIN), extra_user fills in the account.
 */
public class LoginActivity extends ActivityBase implements AncApi.IAncApiCallback {
    /**
     * The visible panel. onBackPressed reads it to decide between going back to login and leaving.
     */
    private START_ACTIVITY_PAGE mPage;
    private View mPnlLogin, mPnlRegister, mPnlFindPwd;
    private EditText mEtLoginUser, mEtLoginPwd, mEtRegisterUser, mEtRegisterEmail, mEtRegisterPwd,
            mEtFindUser, mEtFindCode, mEtFindPwd;
    private CheckBox mCbRememberPwd;
    // The account and password of the login or sign-up being answered.
    private String mUserSent, mPwdSent;

    @Override
    public void preOnCreateContentView() {
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added in onCreate and removed in onDestroy, so answers are still delivered while the
        // screen is in the background.
        AncApi.addCallback(this);

        mPnlLogin = findViewById(R.id.pnl_login);
        mPnlRegister = findViewById(R.id.pnl_register);
        mPnlFindPwd = findViewById(R.id.pnl_find_pwd);
        mEtLoginUser = (EditText) findViewById(R.id.et_login_user);
        mEtLoginPwd = (EditText) findViewById(R.id.et_login_pwd);
        mCbRememberPwd = (CheckBox) findViewById(R.id.cb_remember_pwd);
        mEtRegisterUser = (EditText) findViewById(R.id.et_register_user);
        mEtRegisterEmail = (EditText) findViewById(R.id.et_register_email);
        mEtRegisterPwd = (EditText) findViewById(R.id.et_register_pwd);
        mEtFindUser = (EditText) findViewById(R.id.et_find_user);
        mEtFindCode = (EditText) findViewById(R.id.et_find_code);
        mEtFindPwd = (EditText) findViewById(R.id.et_find_pwd);
        // All seven views send their clicks to onClick, which branches on the view id.
        int[] clickables = {R.id.btn_backspace, R.id.btn_login, R.id.txt_to_register, R.id.txt_to_find_pwd,
                R.id.btn_register, R.id.btn_get_code, R.id.btn_find_pwd};
        for (int id : clickables) {
            findViewById(id).setOnClickListener(this);
        }

        mEtLoginUser.setText(getIntent().getStringExtra(Constants.EXTRA_USER));
        // The flag defaults to false, so the stored password is filled in only after a login that
        // ticked the box.
        if ((Boolean) SPUtils.getValue(Constant.HAS_REMEMBER_PWD, false)) {
            mCbRememberPwd.setChecked(true);
            mEtLoginPwd.setText((String) SPUtils.getValue(Constant.LAST_LOGINED_PASSWD, ""));
        }

        String page = getIntent().getStringExtra(Constants.EXTRA_START_PAGE);
        // The extra is compared with the enum's name, for example "REGISTER". A missing or unknown
        // value opens the login panel.
        if (START_ACTIVITY_PAGE.REGISTER.name().equals(page)) {
            showPage(START_ACTIVITY_PAGE.REGISTER);
        } else if (START_ACTIVITY_PAGE.FIND_PASSWORD.name().equals(page)) {
            showPage(START_ACTIVITY_PAGE.FIND_PASSWORD);
        } else {
            showPage(START_ACTIVITY_PAGE.LOGIN);
        }
    }

    @Override
    protected void onDestroy() {
        AncApi.removeCallback(this);
        super.onDestroy();
    }

    private void showPage(START_ACTIVITY_PAGE page) {
        mPage = page;
        mPnlLogin.setVisibility(page == START_ACTIVITY_PAGE.LOGIN ? View.VISIBLE : View.GONE);
        mPnlRegister.setVisibility(page == START_ACTIVITY_PAGE.REGISTER ? View.VISIBLE : View.GONE);
        mPnlFindPwd.setVisibility(page == START_ACTIVITY_PAGE.FIND_PASSWORD ? View.VISIBLE : View.GONE);
        // The login page is the root: it has no way back.
        findViewById(R.id.btn_backspace).setVisibility(page == START_ACTIVITY_PAGE.LOGIN ? View.GONE : View.VISIBLE);
        // The title follows the panel; any page other than register or find-password gets the
        // login title.
        int title = page == START_ACTIVITY_PAGE.REGISTER ? R.string.um_register
                : page == START_ACTIVITY_PAGE.FIND_PASSWORD ? R.string.um_find_password : R.string.um_login;
        ((TextView) findViewById(R.id.txt_maintitle)).setText(title);
    }

    @Override
    public void onBackPressed() {
        // From sign-up or recovery, Back goes to the login panel. Only from login does it reach
        // ActivityBase, which notifies back listeners and closes the screen.
        if (mPage != START_ACTIVITY_PAGE.LOGIN) {
            showPage(START_ACTIVITY_PAGE.LOGIN);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace:
                // The on-screen back button takes the same path as the Back key.
                onBackPressed();
                break;
            case R.id.txt_to_register:
                showPage(START_ACTIVITY_PAGE.REGISTER);
                break;
            case R.id.txt_to_find_pwd:
                showPage(START_ACTIVITY_PAGE.FIND_PASSWORD);
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_register:
                register();
                break;
            case R.id.btn_get_code:
                getCode();
                break;
            case R.id.btn_find_pwd:
                findPassword();
                break;
        }
    }

    /**
     * Account names and codes are trimmed. Passwords are read untrimmed elsewhere, so spaces in
     * them count.
     */
    private static String textOf(EditText et) {
        return et.getText().toString().trim();
    }

    /**
     * Toasts um_input_empty for an empty value, um_password_length for a password (the last value)
     * shorter than Constants.TXT_TOO_SHORT or longer than Constants.TXT_TOO_LONG.
     */
    static boolean checkInput(ActivityBase activity, String... values) {
        // Values are checked in the order given, and the first empty one stops with a single
        // toast. The length check is skipped in that case.
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                activity.toast(R.string.um_input_empty);
                return false;
            }
        }
        // Only the last value's length is checked, and both bounds count as valid. For (user,
        // email, pwd), only pwd is measured.
        int len = values[values.length - 1].length();
        if (len < Constants.TXT_TOO_SHORT || len > Constants.TXT_TOO_LONG) {
            activity.toast(R.string.um_password_length);
            return false;
        }
        return true;
    }

    private void login() {
        String user = textOf(mEtLoginUser);
        String pwd = mEtLoginPwd.getText().toString();
        // Login checks only that both fields are filled, not the password length rule.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
            toast(R.string.um_input_empty);
            return;
        }
        // The sent values are kept so onLogined saves the account and password that were actually
        // sent, even if the fields change while waiting.
        mUserSent = user;
        mPwdSent = pwd;
        showLoadingAWhile();
        AncApi.login(user, pwd);
    }

    private void register() {
        String user = textOf(mEtRegisterUser);
        String email = textOf(mEtRegisterEmail);
        String pwd = mEtRegisterPwd.getText().toString();
        if (checkInput(this, user, email, pwd)) {
            // mPwdSent is not set here, and a good sign-up clears the password field, so the user
            // must type it to log in.
            mUserSent = user;
            showLoadingAWhile();
            AncApi.signUp(user, email, pwd);
        }
    }

    private void getCode() {
        String user = textOf(mEtFindUser);
        if (TextUtils.isEmpty(user)) {
            toast(R.string.um_input_empty);
            return;
        }
        showLoadingAWhile();
        // The result is only toasted, so mUserSent is left unchanged.
        AncApi.forgetPasswdGetCode(user);
    }

    private void findPassword() {
        String user = textOf(mEtFindUser);
        String code = textOf(mEtFindCode);
        String pwd = mEtFindPwd.getText().toString();
        if (checkInput(this, user, code, pwd)) {
            mUserSent = user;
            showLoadingAWhile();
            // The arguments go in the order user, new password, code, which is not the order the
            // fields were read.
            AncApi.forgetPasswd(user, pwd, code);
        }
    }

    @Override
    public void onAncApiCallback(final AncApi.EAncApi api, CommonRespParser resp) {
        // Answers for other AncApi calls are ignored here, before any logging.
        if (api != AncApi.EAncApi.Login && api != AncApi.EAncApi.SignUp
                && api != AncApi.EAncApi.ForgetGetCode && api != AncApi.EAncApi.ForgetPasswd) {
            return;
        }
        dbg.d(api, resp);
        // A missing response gets -101. handleAncResult treats it as a plain failure because it is
        // neither 0 nor -102.
        final int dataType = resp == null ? -101 : resp.getDataType();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the screen is already finishing, for example after a login opened the main
                // screen, the dialog and views are left alone.
                if (!isFinishing()) {
                    stopLoading();
                    handleAncResult(api, dataType);
                }
            }
        });
    }

    private void handleAncResult(AncApi.EAncApi api, int dataType) {
        switch (api) {
            case Login:
                if (dataType == 0) {
                    onLogined();
                } else {
                    // -102 shows the timeout message; every other non-zero value shows the generic
                    // login failure.
                    toast(dataType == -102 ? R.string.um_connect_timeout : R.string.um_login_failed);
                }
                break;
            case SignUp:
                if (dataType == 0) {
                    toast(R.string.um_register_done);
                    mEtLoginUser.setText(mUserSent);
                    // The password field is cleared so the login panel doesn't carry over the
                    // sign-up password.
                    mEtLoginPwd.setText(null);
                    showPage(START_ACTIVITY_PAGE.LOGIN);
                } else {
                    toast(dataType == -102 ? R.string.um_connect_timeout : R.string.um_register_failed);
                }
                break;
            case ForgetGetCode:
                // Unlike the other calls, any failure here, including -102, gets the same
                // code_failed toast.
                toast(dataType == 0 ? R.string.um_code_sent : R.string.um_code_failed);
                break;
            case ForgetPasswd:
                // AncApi's own answer when no code was fetched has status 0: the result is in dataType.
                if (dataType == 0) {
                    toast(R.string.um_find_password_done);
                    mEtLoginUser.setText(mUserSent);
                    mEtLoginPwd.setText(null);
                    showPage(START_ACTIVITY_PAGE.LOGIN);
                } else {
                    toast(dataType == -102 ? R.string.um_connect_timeout : R.string.um_find_password_failed);
                }
                break;
            default:
                break;
        }
    }

    /** Saves the login (read at the next start and by the main screen) and opens the main screen. */
    private void onLogined() {
        // The password is stored only when the box is ticked; otherwise "" overwrites any earlier
        // saved password. The static AppLocal.isLogined flag and the application's mLoginedUser
        // are set before MainActivity starts. finish keeps Back on the main screen from returning
        // here.
        boolean remember = mCbRememberPwd.isChecked();
        SPUtils.setValue(Constants.KEY_LOGINED, true);
        SPUtils.setValue(Constants.KEY_LATEST_USER, mUserSent);
        SPUtils.setValue(Constant.HAS_REMEMBER_PWD, remember);
        SPUtils.setValue(Constant.LAST_LOGINED_PASSWD, remember ? mPwdSent : "");
        AppLocal.isLogined = true;
        mAppLocal.mLoginedUser = mUserSent;

        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(Constants.EXTRA_USER, mUserSent);
        startActivity(i);
        finish();
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
    }
}
