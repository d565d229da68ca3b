/*
 * The dialog is the only thing shown. The result is set on three paths: a pick, the back key, and
 * the dialog being destroyed in any other way. A lifecycle callback watches for that last case, so
 * closing the dialog always ends the activity too.
 */
package com.zaldefen.ulifeplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.DevicePickerDialog;
import com.zaldefen.ulifeplus.utils.SPUtils;

/**
 * Picks a camera for a slot of the four-camera view. It shows DevicePickerDialog with the
 * intent's extra_from_uid, extra_uid_whitelist and extra_dev_idx; a pick returns RESULT_OK with
 * the picked uid in extra_from_uid and the slot in extra_dev_idx. Back, or closing the dialog,
 * returns RESULT_CANCELED.
 */
public class DevicePickerActivity extends ActivityBase implements DevicePickerDialog.OnDevicePickerListener {

    @Override
    public void preOnCreateContentView() {
        // Opened without extra_user: the list is the last logged-in user's.
        if (TextUtils.isEmpty(mUser)) {
            // With no saved user, AppLocal.USER_TEST is used.
            mUser = (String) SPUtils.getValue("latest_logined_user", AppLocal.USER_TEST);
        }
    }

    @Override
    public int getLayoutResource() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The false registers the callback for fragments added directly to this manager, not
        // nested ones.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                // isFinishing excludes a pick or back, which have already set their result.
                // isChangingConfigurations excludes a rotation, after which the dialog is
                // restored.
                if (f instanceof DevicePickerDialog && !isFinishing() && !isChangingConfigurations()) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }, false);
        // Only on first creation: after a recreation the fragment manager restores the dialog, and
        // showing it again would give two.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            DevicePickerDialog.show(this, intent.getStringExtra("extra_from_uid"),
                    intent.getStringArrayExtra("extra_uid_whitelist"), intent.getIntExtra("extra_dev_idx", -1), this);
        }
    }

    @Override
    public void onDevicePicked(String fromUid, int currentIdx, Device picked) {
        Intent data = new Intent();
        // The picked uid goes back under the same key that brought the origin uid in; the fromUid
        // argument is not returned.
        data.putExtra("extra_from_uid", picked.uid);
        data.putExtra("extra_dev_idx", currentIdx);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so that back always ends in RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
    }
}
