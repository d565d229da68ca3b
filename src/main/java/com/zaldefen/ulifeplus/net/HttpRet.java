/*
 * Holds one HTTP result: a status or local error code, plus the body for status 200.
 */
package com.zaldefen.ulifeplus.net;

/**
 * http 网络请求回调结果
 */
public class HttpRet {

    /**
     * 错误码
     */
    public int code;

    /**
     * 请求成功返回的数据
     */
    public String content;

    /**
     * 请求结果是否正确
     */
    public boolean isOk() {
        return code == 200;
    }
}
