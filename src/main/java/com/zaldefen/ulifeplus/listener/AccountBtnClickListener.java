package com.zaldefen.ulifeplus.listener;

/**
 * 按钮点击的回调接口
 */
public interface AccountBtnClickListener {
    /**
     * 按钮点击
     */
    public void onClickView(int pos, String uid, String deviceName);
}
