/*
 * Opens the device-adding flow with an "add device" title, a back button and a next button. Back
 * dismisses the dialog. Next shows SetupStep2Dialog, passing it the bundle returned by
 * getArgsAndUpdatePage(1), and then closes this dialog with dismissDelayed instead of dismiss.
 */
package com.zaldefen.ulifeplus.dialog;

import android.zaldefen.view.MarqueeTextView;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.dialog.setup.SetupDialogBase;
import com.zaldefen.ulifeplus.dialog.setup.SetupStep2Dialog;

/**
 * 首次进入添加设备，点击下一步
 */

public class SetupConfirmDialog<T extends ActivityBase> extends SetupDialogBase<T> implements View.OnClickListener {


    private MarqueeTextView mTxtTitle;
    private Button mBtn_next;
    private OnNextClickCallback mOnNextClickCallback;


    /**
     * Attaches the given arguments and shows the dialog, tagged with this class's simple name.
     */
    public static <T extends ActivityBase> SetupConfirmDialog<T> show(T activity, Bundle args) {
        SetupConfirmDialog<T> dlg = new SetupConfirmDialog<T>();
        if (dlg != null) {
            dlg.setArguments(args);
        }
        dlg.show(activity.getSupportFragmentManager(), SetupConfirmDialog.class.getSimpleName());
        return dlg;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_setup_confirm;
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mTxtTitle = (MarqueeTextView) root.findViewById(R.id.txt_device_info);
        mTxtTitle.setText(R.string.add_device);
        root.findViewById(R.id.btn_backspace).setOnClickListener(this);
        mBtn_next = (Button) root.findViewById(R.id.btn_next_step);
        mBtn_next.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_backspace: //返回
                dismiss();
                break;
            case R.id.btn_next_step://下一步
                    // The next step is shown before this dialog starts to close.
                    SetupStep2Dialog.show(getBaseActivity(), getArgsAndUpdatePage(1));
                    dismissDelayed();
                break;
        }
    }


    public interface OnNextClickCallback {
        void onNext();
    }

    public void setOnNextClick(OnNextClickCallback nextClick) {
        this.mOnNextClickCallback = nextClick;
    }

}
