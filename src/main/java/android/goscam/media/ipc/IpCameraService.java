/*
 * An IntentService whose handler receives each intent and does nothing with it.
 */
package android.goscam.media.ipc;

import android.app.IntentService;
import android.content.Intent;

public class IpCameraService extends IntentService {

	public IpCameraService() {
		super("IpCameraService");
	}

	public IpCameraService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
