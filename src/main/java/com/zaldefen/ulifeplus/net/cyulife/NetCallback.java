/*
 * Passed to HttpUtils.doPostAsync; onResult receives the raw HttpRet.
 */
package com.zaldefen.ulifeplus.net.cyulife;

import com.zaldefen.ulifeplus.net.HttpRet;

public interface NetCallback {

    public void onResult(HttpRet ret);
}
