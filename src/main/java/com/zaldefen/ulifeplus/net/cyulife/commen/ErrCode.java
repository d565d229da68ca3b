/*
 * Integer codes for HTTP failures; CyuLifeApi uses only ERR_HTTP_CONTENT_ERR, for content that
 * parses to null.
 */
package com.zaldefen.ulifeplus.net.cyulife.commen;

public class ErrCode {

    public static final int ERR_HTTP_ILLEGAL_URL = 10001;
    public static final int ERR_HTTP_CONNECT_TIMEOUT = 10002;
    public static final int ERR_HTTP_TIMEOUT = 10003;
    public static final int ERR_HTTP_IO_ERR = 10004;
    public static final int ERR_HTTP_CONTENT_ERR = 10005;

}
