/*
 * Shows a QR code for sharing a device with another user, together with two tip images chosen by
 * language. onViewCreated sizes the code's image view as a square half the size of the screen's
 * shorter side and picks the tips from the current locale. onActivityCreated then reads the UID,
 * user and password, builds the sharing text with QRCodec.getSharingQRTextV1 and starts
 * QRBitmapCreater with that size. The creator reports back through onQRBitmapCreated, which shows
 * the bitmap on success. Tips are chosen again whenever the configuration changes.
 */
package com.zaldefen.ulifeplus.dialog;

import android.content.res.Configuration;
import android.goscam.qrcode.QRCodec;
import android.goscam.view.ViewsUtils;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.zaldefen.ulifeplus.dialog.setup.SetupStep4SmartCfgDialog;
import com.zaldefen.ulifeplus.utils.QRBitmapCreater;
import com.zaldefen.ulifeplus.utils.Tools;

import java.util.Locale;

/**
 * Description：分享
 */

public class SharedToFriendDialog<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener, QRBitmapCreater.QRBitmapCallback {


    private ImageView img;
    private int mWidth;
    private String mP2pid;
    private String mUser;
    private String mPassword;
    private ImageView mImgTipStep1, mImgTipStep2;

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_share_to_friend;
    }

    public static <T extends ActivityBase> SharedToFriendDialog<T> show(T activity, Bundle args) {
        
        SharedToFriendDialog<T> dlg = new SharedToFriendDialog<>();
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), SetupStep4SmartCfgDialog.class.getSimpleName());
        return dlg;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        root.findViewById(R.id.btn_backspace).setOnClickListener(this);
        img = (ImageView) root.findViewById(R.id.img_shared);

        final Point real = ViewsUtils.getRealSize(getBaseActivity());
        // On a 1080x1920 screen this gives 540, used both for the view's size and for the bitmap.
        // It runs before onActivityCreated, so the size is set before the bitmap is requested.
        mWidth = Math.min(real.x, real.y) / 2;
        final ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
        layoutParams.height = mWidth;
        layoutParams.width = mWidth;

        mImgTipStep1 = (ImageView) root.findViewById(R.id.img_shared_left);
        mImgTipStep2 = (ImageView) root.findViewById(R.id.img_shared_right);
        // Tips are first chosen from the locale in the resources' configuration.
        reloadTips(getResources().getConfiguration().locale);
    }

    private boolean isGerman(Locale locale) {
        // Matches the language-only German locale and the Germany locale; others such as de_AT are
        // not equal to either and get the English images.
        return locale != null && (locale.equals(Locale.GERMAN) || locale.equals(Locale.GERMANY));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadTips(newConfig.locale);
    }

    private void reloadTips(final Locale locale) {
        // Chinese is checked first with Tools.isChinese(), not with the passed locale, so it wins
        // over German.
        if (Tools.isChinese()) {
            mImgTipStep1.setImageResource(R.drawable.share_left);
            mImgTipStep2.setImageResource(R.drawable.share_right);
        } else if (isGerman(locale)) {
            mImgTipStep1.setImageResource(R.drawable.share_left_de);
            mImgTipStep2.setImageResource(R.drawable.share_right_de);
        } else {
            mImgTipStep1.setImageResource(R.drawable.share_left_en);
            mImgTipStep2.setImageResource(R.drawable.share_right_en);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state is read first. Arguments then fill the UID only if it is still empty, but
        // they always replace the user and password.
        if (savedInstanceState != null) {
            mP2pid = savedInstanceState.getString("extra_p2p_uid");
            mUser = savedInstanceState.getString("extra_user");
            mPassword = savedInstanceState.getString("extra_password");
        }
        if (getArguments() != null) {
            if (TextUtils.isEmpty(mP2pid))
                mP2pid = getArguments().getString("extra_p2p_uid");
            mUser = getArguments().getString("extra_user");
            mPassword = getArguments().getString("extra_password");
        }
        String qrText = QRCodec.getSharingQRTextV1(mP2pid, mUser, mPassword);
        // Empty sharing text starts no bitmap, and the image stays blank.
        if (!TextUtils.isEmpty(qrText)) {
            new QRBitmapCreater(getHandler(), qrText, mWidth, mWidth, this).execute();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace: //返回
                dismiss();
                break;
        }
    }


    @Override
    public void onQRBitmapCreated(Bitmap bmp, boolean isSuccess) {
        // On failure the image is left as it is.
        if (isSuccess) {
            img.setImageBitmap(bmp);
        }
    }

}
