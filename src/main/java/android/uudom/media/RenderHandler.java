/*
 * Forwards each message to RenderThread.handleRenderMessage through a weak reference, so the
 * handler does not keep the thread reachable. Once the thread is collected, messages are logged
 * and dropped.
 */
package android.uudom.media;

import android.goscam.dbg.dbg;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class RenderHandler extends Handler {
	private WeakReference<RenderThread> mWeakRenderThread;

	RenderHandler(RenderThread rt) {
		mWeakRenderThread = new WeakReference<RenderThread>(rt);
	}

	@Override
	public void handleMessage(Message msg) {

		RenderThread renderThread = mWeakRenderThread.get();
		if (renderThread == null) {
			dbg.w("RenderHandler.handleMessage: weak ref is null");
			return;
		}

		renderThread.handleRenderMessage(msg);
	}
}
