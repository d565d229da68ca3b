/*
 * A GLSurfaceView with only the two standard constructors, so it can be built in code or inflated
 * from a layout. GlRenderer later sets its render mode and requests its redraws.
 */
package android.goscam.view.surface;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL surface the single player draws decoded YUV frames on, through a GlRenderer.
 */
public class GLFrameSurface extends GLSurfaceView {
    public GLFrameSurface(Context context) {
        super(context);
    }

    public GLFrameSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
