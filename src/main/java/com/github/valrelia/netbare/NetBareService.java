package com.github.valrelia.netbare;

import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;

import com.torrorio.httpcanary.capture.Capture;

/**
 * The VPN service the capture runs in. Once started it stays in the foreground with the
 * notification its subclass builds, and the device's traffic goes through the capture engine
 * until the service is destroyed.
 */
public abstract class NetBareService extends VpnService {

	/** The id of the service's notification; the subclass updates it under the same id. */
	private static final int NOTIFICATION_ID = 1;

	private TunDevice device;

	/** The notification shown while the service runs. */
	protected abstract Notification createNotification();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, createNotification());
		if (device == null) {
			device = TunDevice.establish(this);
			Capture.getInstance().onServiceStarted();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (device != null) {
			device.close();
			device = null;
			Capture.getInstance().onServiceStopped();
		}
		stopForeground(true);
		super.onDestroy();
	}
}
