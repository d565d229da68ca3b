/*
 * Builds the user settings page: it shows the app's version name and the user name, then shows or
 * hides the contact, about, FAQ, find-password and logout entries. Resource flags and the AppLocal
 * checks decide which entries are visible. Clicks on the clickable entries reach onClick, which
 * passes only the view id to the listener set through setViewClickListener.
 */
package com.zaldefen.ulifeplus.fragment;

import android.content.pm.PackageManager;
import android.zaldefen.view.CommonItemView;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.FragmentBase;
import com.zaldefen.ulifeplus.listener.MainPageViewClickListener;
import com.zaldefen.ulifeplus.utils.Tools;

public class UserSettingsFragment extends FragmentBase<ActivityBase> {
    private MainPageViewClickListener mViewClickListener;

    public static UserSettingsFragment newInstance(Bundle arguments) {
        UserSettingsFragment fragment = new UserSettingsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.fragment_usrsettings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);

        TextView txtUserName = (TextView) view.findViewById(R.id.txt_usrname);

        View aboutUs = view.findViewById(R.id.item_about);
        aboutUs.setOnClickListener(this);

        CommonItemView itemVersion = (CommonItemView) view.findViewById(R.id.item_version);

        String versionName = null;
        try {
            String pkName = getActivity().getPackageName();
            // If the package lookup fails, versionName stays null and the version item gets a null
            // description.
            versionName = getActivity().getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        itemVersion.setDescription(versionName);

        // 联系我们
        boolean hasUsInfo = getResources().getBoolean(R.bool.has_us_info);
        boolean isChinese = Tools.isChinese();
        View contactUs = view.findViewById(R.id.item_contact_us);

        // Contact is shown when has_us_info is set, or else for a Chinese locale under
        // AppLocal.isCyuLifeSingle(); otherwise both contact and about are hidden.
        if (hasUsInfo) {
            contactUs.setVisibility(View.VISIBLE);
        } else if (isChinese && AppLocal.isCyuLifeSingle()) {// cyulife需要
            contactUs.setVisibility(View.VISIBLE);
        } else {
            // 我们没有设置 联系我们 的信息
            contactUs.setVisibility(View.GONE);
            aboutUs.setVisibility(View.GONE);// 关于我们这一栏一起隐藏
        }
        contactUs.setOnClickListener(this);

        // 常见问题
        View faqItem = view.findViewById(R.id.item_common_problems);
        boolean hasFaq = getResources().getBoolean(R.bool.has_faq);

        // The listener is set even when the item is then hidden.
        faqItem.setOnClickListener(this);

        if (!hasFaq) {
            faqItem.setVisibility(View.GONE);
        }
        // findpwd
        view.findViewById(R.id.item_find_pwd).setOnClickListener(this);
        Button btnLogout = (Button) view.findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(this);

        // With user management, the name is set only when getUser_2() is non-empty; without it,
        // the name is cleared and find-password and logout are hidden.
        if (hasUserManager) {
            if (!TextUtils.isEmpty(getBaseActivity().getUser_2())) {
                txtUserName.setText(getBaseActivity().getUser_2());
            }
        } else {
            view.findViewById(R.id.item_find_pwd).setVisibility(View.GONE);
            txtUserName.setText(null);
            btnLogout.setVisibility(View.GONE);
        }

        // Runs last, so it overrides the earlier choices: for isFromElife the name, find-password
        // and logout are hidden, and contact and about are shown whatever the flags said.
        if (mAppLocal.isFromElife()) {
            txtUserName.setVisibility(View.GONE);
            view.findViewById(R.id.item_find_pwd).setVisibility(View.GONE);
            view.findViewById(R.id.btn_logout).setVisibility(View.GONE);
            contactUs.setVisibility(View.VISIBLE);
            aboutUs.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        // Clicks that arrive while the fragment is finishing are dropped.
        if (isFinishing())
            return;
        int id = v.getId();
        if (mViewClickListener != null) {
            mViewClickListener.onViewClick(id, null);
        }
    }

    public void setViewClickListener(MainPageViewClickListener l) {
        mViewClickListener = l;
    }

}
