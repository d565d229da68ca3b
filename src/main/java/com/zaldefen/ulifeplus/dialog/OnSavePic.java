/*
 * Two-outcome callback: onFail with no data, onSuccess with a message.
 */
package com.zaldefen.ulifeplus.dialog;

interface OnSavePic {

    public abstract void onFail();

    public abstract void onSuccess(String msg);
}
