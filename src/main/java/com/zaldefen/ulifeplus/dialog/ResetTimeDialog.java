/*
 * Shows a time-setting screen with a back button and a time reset button. Back dismisses the
 * dialog. Reset calls the callback given through setOnResetClickCallback and then dismisses. If no
 * callback has been set, the reset button does nothing and the dialog stays open.
 */
package com.zaldefen.ulifeplus.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;

/**
 * Description：时间重置对话框
 */
public class ResetTimeDialog<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener {


    private Button mBtn_time_reset;
    private TextView mTxtTitle;
    private OnResetClickCallback mOnResetClickCallback;


    /**
     * Attaches the given arguments and shows the dialog, tagged with this class's simple name.
     */
    public static <T extends ActivityBase> ResetTimeDialog<T> show(T activity, Bundle args) {
        ResetTimeDialog<T> dlg = new ResetTimeDialog<T>();
        if (dlg != null) {
            dlg.setArguments(args);
        }
        dlg.show(activity.getSupportFragmentManager(), ResetTimeDialog.class.getSimpleName());
        return dlg;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_time_reset;
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mBtn_time_reset = (Button) root.findViewById(R.id.btn_resettime);
        root.findViewById(R.id.btn_backspace).setOnClickListener(this);
        mTxtTitle = (TextView) root.findViewById(R.id.txt_device_info);
        mTxtTitle.setText(getString(R.string.time_setting));
        mBtn_time_reset.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_backspace: //返回
                dismiss();
                break;
            case R.id.btn_resettime: //时间重置
                // Dismissal sits inside the null check, so without a callback the tap is ignored.
                if (mOnResetClickCallback!=null){
                    mOnResetClickCallback.onReset();
                    dismiss();
                }
                break;
        }
    }


    public interface OnResetClickCallback {
        void onReset();
    }

    /**
     * The callback is read only when the button is clicked, so it can be set after show as long as
     * that happens before the tap.
     */
    public void setOnResetClickCallback(OnResetClickCallback resetClick) {
        this.mOnResetClickCallback = resetClick;
    }
}
