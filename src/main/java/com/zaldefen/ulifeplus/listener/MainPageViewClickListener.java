package com.zaldefen.ulifeplus.listener;

import com.zaldefen.ulifeplus.db.Account;

/**
 * 主页面 View 点击事件的回调接口
 */
public interface MainPageViewClickListener {

    /**
     * View 的点击事件回调
     */
    public void onViewClick(int pos, Account account);
}
