/*
 * Plain bean holding ret and msg; CyuLifeGetCameraListResponse extends it with the camera list.
 */
package com.zaldefen.ulifeplus.net.cyulife.model;

/**
 * Common reply of the camera service: ret 0 is success, otherwise msg tells why.
 */
public class CyuLifeBaseResponse {

    /**
     * Defaults to 0, which reads as success when nothing sets it.
     */
    private int ret;
    private String msg;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
