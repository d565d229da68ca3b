/*
 * Sends the old and new password through AncApi and closes once the change succeeds. The activity
 * listens to AncApi for its whole life and ignores every answer except ResetPasswd, which it
 * handles on the UI thread. Success toasts and finishes the screen. Failure toasts and leaves the
 * fields in place for another try.
 */
package com.zaldefen.ulifeplus.activity.um;

import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

/**
 * Changes the logged-in account's password: the old one and the new one.
 */
public class ResetPasswordActivity extends ActivityBase implements AncApi.IAncApiCallback {
    private EditText mEtOldPwd, mEtNewPwd;

    @Override
    public void preOnCreateContentView() {
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AncApi.addCallback(this);
        mEtOldPwd = (EditText) findViewById(R.id.et_old_pwd);
        mEtNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        findViewById(R.id.btn_backspace).setOnClickListener(this);
        findViewById(R.id.btn_reset_pwd).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        AncApi.removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace:
                finish();
                break;
            case R.id.btn_reset_pwd:
                String oldPwd = mEtOldPwd.getText().toString();
                String newPwd = mEtNewPwd.getText().toString();
                // Both fields must be filled. Only the new password, passed last, is held to the
                // length bounds. Neither value is trimmed.
                if (LoginActivity.checkInput(this, oldPwd, newPwd)) {
                    showLoadingAWhile();
                    AncApi.resetPassword(oldPwd, newPwd);
                }
                break;
        }
    }

    @Override
    public void onAncApiCallback(AncApi.EAncApi api, CommonRespParser resp) {
        if (api != AncApi.EAncApi.ResetPasswd) {
            return;
        }
        dbg.d(api, resp);
        // A missing response becomes -101, which falls through to the generic failure toast.
        final int dataType = resp == null ? -101 : resp.getDataType();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the screen is finishing, nothing is done, so neither the dialog nor the toast
                // is touched.
                if (isFinishing()) {
                    return;
                }
                stopLoading();
                if (dataType == 0) {
                    toast(R.string.password_reset_done);
                    finish();
                } else {
                    toast(dataType == -102 ? R.string.um_connect_timeout : R.string.password_reset_failed);
                }
            }
        });
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
    }
}
