/*
 * Frames flow from update(), which copies them into mFrame under mLock, to onDrawFrame() on the GL
 * thread. That method uploads the three planes only when mFrameChanged is set, then draws one
 * full-screen quad. mLock guards the only state the two threads share; GL objects are touched only
 * inside the renderer callbacks. onSurfaceCreated must run before any draw, since it builds the
 * program, looks up the locations and makes the textures. It also marks a kept frame for upload
 * again after the context is recreated.
 */
package android.goscam.view.surface;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.uudom.media.GlUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws YUV420 (I420) frames on a GLFrameSurface: the three planes go into luminance textures and
 * a shader turns them into RGB. update() may be called from any thread; it keeps a copy of the
 * frame and asks the surface for a redraw.
 */
public class GlRenderer implements GLSurfaceView.Renderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    /**
     * U and V are stored around 128, so 0.5 is taken off before the usual BT.601 full-range YUV to
     * RGB weights are applied.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D tY;\n" +
            "uniform sampler2D tU;\n" +
            "uniform sampler2D tV;\n" +
            "void main() {\n" +
            "    float y = texture2D(tY, vTexCoord).r;\n" +
            "    float u = texture2D(tU, vTexCoord).r - 0.5;\n" +
            "    float v = texture2D(tV, vTexCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";
    /**
     * The four clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right, covering the whole viewport.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    // Image rows start at the top, GL texture rows at the bottom.
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final GLFrameSurface mSurface;
    private final FloatBuffer mVertices = GlUtil.createFloatBuffer(VERTICES);
    private final FloatBuffer mTexCoords = GlUtil.createFloatBuffer(TEX_COORDS);
    /**
     * One luminance texture per plane, Y, U, V. Index i is also the texture unit and sampler value
     * used in onDrawFrame.
     */
    private final int[] mTextures = new int[3];
    private int mProgram;
    private int mPositionLoc, mTexCoordLoc;
    private final int[] mSamplerLocs = new int[3];

    /**
     * Guards mFrame, its size and mFrameChanged between the caller of update() and the GL thread.
     */
    private final Object mLock = new Object();
    private byte[] mFrame;
    private int mFrameWidth, mFrameHeight;
    private boolean mFrameChanged;

    public GlRenderer(GLFrameSurface surface) {
        mSurface = surface;
    }

    /** Keeps a copy of one I420 frame of the given size and requests a redraw. */
    public void update(ByteBuffer yuv, int width, int height) {
        // An I420 frame is a full-size Y plane plus two quarter-size chroma planes. For example,
        // 640x480 gives 307200 + 2 * 76800 = 460800 bytes.
        int size = width * height * 3 / 2;
        // Bad sizes or a short buffer drop the frame silently, and no redraw is requested.
        if (width <= 0 || height <= 0 || yuv.remaining() < size) {
            return;
        }
        synchronized (mLock) {
            // The array is reused while the frame size stays the same, and reallocated only when
            // it changes.
            if (mFrame == null || mFrame.length != size) {
                mFrame = new byte[size];
            }
            // This advances yuv's position by size bytes.
            yuv.get(mFrame, 0, size);
            mFrameWidth = width;
            mFrameHeight = height;
            mFrameChanged = true;
        }
        // Called outside the lock; with RENDERMODE_WHEN_DIRTY this is the only thing that triggers
        // onDrawFrame.
        mSurface.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // From here on the surface draws only when update() calls requestRender, not continuously.
        mSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mProgram = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        String[] samplers = {"tY", "tU", "tV"};
        for (int i = 0; i < 3; i++) {
            mSamplerLocs[i] = GLES20.glGetUniformLocation(mProgram, samplers[i]);
        }
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // A new surface means new textures that hold nothing, so a frame already kept must be
        // uploaded again on the next draw.
        synchronized (mLock) {
            mFrameChanged = mFrame != null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The upload stays under the lock so update() cannot resize or rewrite mFrame while GL
        // reads it.
        synchronized (mLock) {
            if (mFrame == null) {
                return;
            }
            if (mFrameChanged) {
                // Plane offsets for 640x480: Y at 0 (307200 bytes), U at 307200 and V at 384000,
                // each 76800 bytes of 320x240.
                int w = mFrameWidth, h = mFrameHeight, ySize = w * h, cSize = ySize / 4;
                // Chroma rows of w/2 bytes need not be a multiple of 4, GL's default row
                // alignment, so rows are read unpadded.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                upload(0, ByteBuffer.wrap(mFrame, 0, ySize), w, h);
                upload(1, ByteBuffer.wrap(mFrame, ySize, cSize), w / 2, h / 2);
                upload(2, ByteBuffer.wrap(mFrame, ySize + cSize, cSize), w / 2, h / 2);
                mFrameChanged = false;
            }
        }
        GLES20.glUseProgram(mProgram);
        // Sampler tY/tU/tV is pointed at unit i, and texture i is bound to that unit.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glUniform1i(mSamplerLocs[i], i);
        }
        GLES20.glEnableVertexAttribArray(mPositionLoc);
        // A stride of 8 bytes is two floats per vertex, for both the position and the
        // texture-coordinate arrays.
        GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 8, mVertices);
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);
        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLoc);
        GLES20.glDisableVertexAttribArray(mTexCoordLoc);
    }

    private void upload(int plane, ByteBuffer data, int w, int h) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[plane]);
        // slice() gives a buffer that starts at the plane's first byte inside mFrame, so GL reads
        // only that plane.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE, data.slice());
    }
}
