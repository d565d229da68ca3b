/*
 * Receives network up and down notices; reconnect gets the active network's type.
 */
package android.goscam.app;

public interface OnIPCConnectedChangeCallback {
	public void doIPCReconnect(int type);

	public void doIPCDisconnect();
}
