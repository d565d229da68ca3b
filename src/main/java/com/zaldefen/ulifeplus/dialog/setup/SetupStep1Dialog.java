/*
 * First step of the add-device wizard. It shows a banner image scaled to the screen and one button
 * per install mode: normal, quick, LAN and scan-code. Each mode button writes its mode into mPage
 * and passes the shared setup state to SetupStep2Dialog as arguments. It then closes itself
 * through dismissDelayed. show() passes only the user, so every other field starts from the base
 * class defaults and the phone's current Wi-Fi.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.zaldefen.view.MarqueeTextView;
import android.goscam.view.ViewsUtils;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

public class SetupStep1Dialog<T extends ActivityBase> extends SetupDialogBase<T> implements View.OnClickListener {

    /**
     * Creates the dialog with only "extra_user" in its arguments and shows it, tagged with the
     * class's simple name.
     */
    public static <E extends ActivityBase> SetupStep1Dialog<E> show(
            E baseActivity, String user) {
        final Bundle args = new Bundle();
        args.putString("extra_user", user);
        SetupStep1Dialog<E> dlg = new SetupStep1Dialog<>();
        dlg.setArguments(args);
        dlg.show(baseActivity.getSupportFragmentManager(),
                SetupStep1Dialog.class.getSimpleName());
        return dlg;
    }

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color._d6cecc);
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.dialog_setup01;
    }

    private MarqueeTextView mTitleTxt;
    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        boolean isZaldefen = getResources().getBoolean(R.bool.is_zaldefen_app);
        boolean isNetciti = getResources().getBoolean(R.bool.is_netciti);
        Point p = ViewsUtils.getRealSize(getContext());
        // The shorter screen side is used so the image height does not change with orientation.
        int smallWidth = Math.min(p.x, p.y);
        final ImageView image = root.findViewById(R.id.img_setup01);
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        if (isZaldefen) {
            // Keeps a 720:484 width-to-height ratio; multiplying before dividing avoids integer
            // truncation, e.g. smallWidth 1080 gives 1080*484/720 = 726.
            imgParams.height = smallWidth * 484 / 720;
            Glide.with(getBaseActivity()).load(R.drawable.install_setup01_zaldefen).into(image);
        } else {
            // Keeps a 1187:792 ratio; e.g. smallWidth 1080 gives 855360/1187, which truncates to
            // 720.
            imgParams.height = smallWidth * 792 / 1187;
            Glide.with(getBaseActivity()).load(R.drawable.install_setup01_idexnext).into(image);
        }
        root.findViewById(R.id.btn_setup01_install).setOnClickListener(this);
        root.findViewById(R.id.btn_setup01_quickinstall).setOnClickListener(this);
        root.findViewById(R.id.btn_setup01_install_lan).setOnClickListener(this);
        root.findViewById(R.id.btn_setup01_scan_code).setOnClickListener(this);
        root.findViewById(R.id.btn_backspace).setOnClickListener(this);


        //由elife进来的，不显示快速安装
        AppLocal appLocal = (AppLocal) getBaseActivity().getApplication();
        // When AppLocal reports isFromElife, both the quick-install button and its icon are
        // hidden, so that mode cannot be chosen.
        if (appLocal.isFromElife()) {
            root.findViewById(R.id.img_setup01_icon02).setVisibility(View.GONE);
            root.findViewById(R.id.btn_setup01_quickinstall).setVisibility(View.GONE);
        }

        mTitleTxt = root.findViewById(R.id.txt_device_info);
        mTitleTxt.setText(R.string.setup01_title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The user is written before the base class saves its own fields, which also include
        // "extra_user" with the same value.
        outState.putString("extra_user", mUser);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        Bundle args;
        switch (v.getId()) {
            case R.id.btn_backspace:
                dismiss();
                break;
            case R.id.btn_setup01_install://下一步    第二页   setup02   正常安装
                // Each mode branch sets mPage first, so the Bundle given to step two carries that
                // mode under "extra_page".
                args = getArgsAndUpdatePage(PAGE_NORMAL_INSTALL);
                SetupStep2Dialog.show(getBaseActivity(), args);
                dismissDelayed();
                break;
            case R.id.btn_setup01_scan_code://扫描二维码    第二页   setup02
                // Scanning a code maps to PAGE_AMBARLLELLA_INSTALL (4), whose title is
                // setup01_intent4.
                args = getArgsAndUpdatePage(PAGE_AMBARLLELLA_INSTALL);
                SetupStep2Dialog.show(getBaseActivity(), args);
                dismissDelayed();
                break;
            case R.id.btn_setup01_install_lan://下一步   第二页  setup02   局域网安装
                args = getArgsAndUpdatePage(PAGE_LAN_INSTALL);
                SetupStep2Dialog.show(getBaseActivity(), args);
                dismissDelayed();
                break;
            case R.id.btn_setup01_quickinstall://下一步    第二页  setup02   快速安装
                args = getArgsAndUpdatePage(PAGE_QUICK_INSTALL);
                SetupStep2Dialog.show(getBaseActivity(), args);
                dismissDelayed();
                break;
        }
    }

}
