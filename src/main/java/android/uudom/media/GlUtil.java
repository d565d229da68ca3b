/*
 * Helpers used by GlRenderer and GLProgram. createFloatBuffer makes vertex arrays that GL can
 * read, and createProgram compiles both shaders through loadShader and links them. Errors are
 * logged through dbg and never thrown, so callers see 0 for a failed shader or program.
 */
package android.uudom.media;

import android.goscam.dbg.dbg;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small OpenGL ES 2 helpers.
 */
public class GlUtil {
    public static final float[] IDENTITY_MATRIX = new float[16];

    static {
        // Filled once when the class loads, so IDENTITY_MATRIX is already set up before any use.
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    private static final int SIZEOF_FLOAT = 4;

    private GlUtil() {
    }

    /** A direct, native-order buffer holding the given floats, positioned at 0. */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Direct and native-ordered, because GL reads the floats from native memory; four bytes
        // per float.
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * SIZEOF_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        // GL reads from the buffer's position, so it is rewound after the put.
        fb.position(0);
        return fb;
    }

    /** Compiles and links the two shaders; returns 0 on failure. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // When the link fails the program is deleted and 0 is returned, so callers only need to
        // check for 0.
        if (status[0] != GLES20.GL_TRUE) {
            dbg.e("link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 means the compile failed; the log is printed before the shader is deleted.
        if (compiled[0] == 0) {
            dbg.e("shader " + type + " failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static void checkGlError(String op) {
        // Only logs the error, as hexadecimal; it does not throw or return it.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            dbg.e(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
