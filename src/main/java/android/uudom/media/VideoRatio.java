/*
 * Fixed set of video sizes, landscape then portrait, with UNKNOWN as fallback.
 */
package android.uudom.media;

public enum VideoRatio {

    VR_1920x1080(1920, 1080),// 全高清
    VR_1280x960(1280, 960),
    VR_1280x720(1280, 720),
    VR_720x576(720, 576),
    VR_640x480(640, 480),
    VR_640x240(640, 240),

    VR_1080x1920(1080, 1920),
    VR_720x1280(720, 1280),
    VR_576x720(576, 720),
    VR_480x640(480, 640),
    VR_240x640(240, 640),

    UNKNOWN(0, 0);

    public final float WIDTH, HEIGHT;

    VideoRatio(float w, float h) {
        WIDTH = w;
        HEIGHT = h;
    }

    /**
     * Exact float match: parse(1280, 720) gives VR_1280x720, while parse(1280, 721) gives UNKNOWN.
     */
    public static VideoRatio parse(float width, float height) {
        for (VideoRatio vr : values()) {
            if (vr.WIDTH == width && vr.HEIGHT == height) {
                return vr;
            }
        }
        return VideoRatio.UNKNOWN;
    }

}
