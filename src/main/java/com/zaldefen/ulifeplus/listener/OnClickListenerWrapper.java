/*
 * Forwards clicks to a wrapped View.OnClickListener; a null listener makes clicks do nothing
 * instead of failing, and wrap is a shorter form of the constructor.
 */
package com.zaldefen.ulifeplus.listener;

import android.view.View;

/**
 * OnClickListener 的包装类
 */
public final class OnClickListenerWrapper implements View.OnClickListener {

    private final View.OnClickListener mL;

    /**
     * 包装 View.OnClickListener
     */
    public static OnClickListenerWrapper wrap(View.OnClickListener l) {
        return new OnClickListenerWrapper(l);
    }

    public OnClickListenerWrapper(View.OnClickListener l) {
        mL = l;
    }

    @Override
    public void onClick(View v) {
        if (mL != null) {
            mL.onClick(v);
        }
    }
}
