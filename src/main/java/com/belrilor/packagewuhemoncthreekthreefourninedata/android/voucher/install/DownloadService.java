/*
 * Downloads the reader package through WebConnector and installs it with a PackageInstaller
 * session, on a worker thread started by onStartCommand. The session's status PendingIntent
 * targets this same service, so a later start can carry the installer's result. When that intent
 * holds an EXTRA_INTENT, it is the installer's confirmation activity, and the service launches it.
 * Each start stops the service by its own startId once its work is done.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.IBinder;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches the reader package from the OTA server (Controller's OTA server setting + /ota/) and
 * hands it to the system installer. The installer reports back to this service; when it needs
 * the user's confirmation, the service starts the installer's confirmation screen.
 */
public class DownloadService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent, or one without EXTRA_INTENT, is a plain start and leads to a fresh
		// download.
		Intent confirm = intent == null ? null : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (confirm != null) {
			// A service has no activity task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(confirm);
			stopSelf(startId);
		} else {
			// Network and file work run off the main thread, and stopSelf(startId) runs after
			// downloadReader returns, whether or not the install went through.
			new Thread(new Runnable() {
				public void run() {
					downloadReader();
					stopSelf(startId);
				}
			}).start();
		}
		// The service is not recreated after being killed, so an interrupted download does not
		// resume.
		return START_NOT_STICKY;
	}

	private void downloadReader() {
		InputStream in = null;
		try {
			in = WebConnector.get(Controller.getController().getGlobalValue(Controller.KEY_OMNIO_OTA_SERVER, null) + Controller.OTA_URL);
			// A null stream means the OTA server could not be reached, and no session is created.
			if (in == null) {
				System.out.println("DownloadService: cannot reach the OTA server");
				return;
			}
			PackageInstaller installer = getPackageManager().getPackageInstaller();
			int sessionId = installer.createSession(
					new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			PackageInstaller.Session session = installer.openSession(sessionId);
			// The whole download goes into one session entry; a length of -1 means the size is not
			// known in advance.
			OutputStream out = session.openWrite("reader.apk", 0, -1);
			byte[] buffer = new byte[8192];
			for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
				out.write(buffer, 0, len);
			}
			// fsync forces the written bytes to storage before the stream is closed and the
			// session committed.
			session.fsync(out);
			out.close();
			// The session id serves as request code, so status intents of different sessions stay
			// apart. FLAG_MUTABLE lets the installer add its status extras, including the
			// EXTRA_INTENT that onStartCommand reads.
			PendingIntent status = PendingIntent.getService(this, sessionId, new Intent(this, DownloadService.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			session.commit(status.getIntentSender());
			session.close();
		} catch (Exception e) {
			System.out.println("DownloadService: " + e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
