/*
 * Builds its content in the constructor with the given theme and sends both buttons through one
 * onClick that switches on the view id. With no callback set, pressing confirm does nothing at
 * all.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zaldefen.ulifeplus.R;

/**
 * The last confirmation before a device reset. Yes hands over to the callback and leaves the
 * dialog open, so its owner closes it when the camera answers; Cancel closes it.
 */
public class ResetDeviceFinalDialog extends Dialog implements View.OnClickListener {
    /**
     * Null until setOnDoneClickCallback is called; calling it again replaces the earlier callback.
     */
    private OnDoneClickCallback mOnDoneClickCallback;

    public ResetDeviceFinalDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_reset_device_final);
        findViewById(R.id.btn_dlg_confirm).setOnClickListener(this);
        findViewById(R.id.btn_dlg_cancel).setOnClickListener(this);
    }

    public void setOnDoneClickCallback(OnDoneClickCallback callback) {
        mOnDoneClickCallback = callback;
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view falls through the switch with no effect.
        switch (v.getId()) {
            case R.id.btn_dlg_confirm:
                if (mOnDoneClickCallback != null) {
                    mOnDoneClickCallback.onYes();
                }
                break;
            case R.id.btn_dlg_cancel:
                dismiss();
                break;
        }
    }

    public interface OnDoneClickCallback {
        void onYes();
    }
}
