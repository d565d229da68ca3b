/*
 * Adds the camera list to the common reply fields; the field keeps the reply's snake_case name,
 * and its getter and setter follow it.
 */
package com.zaldefen.ulifeplus.net.cyulife.model;

import java.util.List;

/**
 * Reply of query.camera: the base reply plus the cameras of the session.
 */
public class CyuLifeGetCameraListResponse extends CyuLifeBaseResponse {

    /**
     * Null rather than empty when nothing sets it.
     */
    private List<CyuLifeCamera> camera_list;

    public List<CyuLifeCamera> getCamera_list() {
        return camera_list;
    }

    public void setCamera_list(List<CyuLifeCamera> camera_list) {
        this.camera_list = camera_list;
    }
}
