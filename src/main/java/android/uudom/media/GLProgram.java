/*
 * Attribute and uniform locations are looked up once in the constructor; draw then sets every
 * uniform and attribute on each call and unbinds afterwards. Snapshot requests arrive from any
 * thread through drawNewImage into a lock-free queue. The render thread drains that queue after
 * each draw with nextSnapshotTask and hands each task to saveSnapshot, which reads back the
 * current framebuffer. createTextureObject makes the external texture that the decoder's
 * SurfaceTexture fills.
 */
package android.uudom.media;

import android.goscam.dbg.dbg;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * GL program that draws a sprite with the decoder's external texture (or a plain colour when it
 * has none), and saves the drawn frame for queued snapshots. Must be made and used on the thread
 * that owns the EGL context.
 */
public class GLProgram {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * uTextured is 0 or 1, so mix() picks either the flat uColor or the texture sample, not a
     * blend.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform vec4 uColor;\n" +
            "uniform float uTextured;\n" +
            "void main() {\n" +
            "    gl_FragColor = mix(uColor, texture2D(sTexture, vTextureCoord), uTextured);\n" +
            "}\n";

    private final int mProgram;
    private final int muMVPMatrixLoc, muTexMatrixLoc, maPositionLoc, maTextureCoordLoc, muColorLoc, muTexturedLoc;
    /**
     * Concurrent, because tasks are added from the UI thread and polled on the render thread.
     */
    private final ConcurrentLinkedQueue<SnapshotOptions> mSnapshotTasks = new ConcurrentLinkedQueue<SnapshotOptions>();

    /**
     * Needs a current EGL context; GlUtil.createProgram returns 0 when compiling or linking fails.
     */
    public GLProgram() {
        mProgram = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        muColorLoc = GLES20.glGetUniformLocation(mProgram, "uColor");
        muTexturedLoc = GLES20.glGetUniformLocation(mProgram, "uTextured");
    }

    /** A new external texture for a SurfaceTexture. */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // External textures use the GL_TEXTURE_EXTERNAL_OES target, matching the
        // samplerExternalOES in the fragment shader.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void draw(float[] mvpMatrix, float[] color, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
            int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer, int textureId,
            int texStride) {
        GLES20.glUseProgram(mProgram);
        // A textureId of -1 means no texture: nothing is bound and the shader outputs color.
        boolean textured = textureId != -1;
        if (textured) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        }
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        // texMatrix is uploaded even when untextured, so callers must still pass a 16-float array.
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glUniform4fv(muColorLoc, 1, color, 0);
        GLES20.glUniform1f(muTexturedLoc, textured ? 1f : 0f);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        // Leaves no external texture and no program bound for GL calls made after this one.
        if (textured) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }
        GLES20.glUseProgram(0);
    }

    /**
     * Queues a snapshot of the next drawn frame; null only marks a plain new image and queues
     * nothing.
     */
    public void drawNewImage(SnapshotOptions options) {
        if (options != null) {
            mSnapshotTasks.add(options);
        }
    }

    public void clearSnapshotTasks() {
        mSnapshotTasks.clear();
    }

    /** The next queued snapshot, or null. */
    SnapshotOptions nextSnapshotTask() {
        return mSnapshotTasks.poll();
    }

    /**
     * Reads the frame just drawn and writes it, scaled to the task's size, as a JPEG to the
     * task's file. False when it could not be written.
     */
    boolean saveSnapshot(SnapshotOptions task) {
        // The surface size is what gets read back, and task.width/height are what it is scaled to.
        int w = task.surfaceWidth, h = task.surfaceHeight;
        if (w <= 0 || h <= 0 || task.file == null) {
            return false;
        }
        // Four bytes per RGBA pixel; for example, 1280x720 needs 3,686,400 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        buf.rewind();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // GL's RGBA byte order matches how ARGB_8888 pixels are laid out in memory, so the bytes
        // are copied as they are.
        bmp.copyPixelsFromBuffer(buf);
        // GL rows start at the bottom: flip while scaling to the video size.
        android.graphics.Matrix flip = new android.graphics.Matrix();
        // Worked example: a 1080x1920 surface and a 1280x720 video give scales of about 1.185 and
        // -0.375; the negative y flips the image. A zero target size keeps the surface size on
        // that axis.
        flip.postScale(task.width > 0 ? (float) task.width / w : 1f, task.height > 0 ? -(float) task.height / h : -1f);
        Bitmap out = Bitmap.createBitmap(bmp, 0, 0, w, h, flip, true);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(task.file));
            // JPEG at quality 90; the result is compress()'s own success flag.
            return out.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        } catch (IOException e) {
            dbg.e(e);
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ignored) {
                }
            }
            // Both bitmaps are recycled on every path, including after a failed write.
            bmp.recycle();
            out.recycle();
        }
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
    }
}
