/*
 * Runs a FreeProductCheck through the update manager every 84 days. The interval is counted from a
 * timestamp kept in ApplicationState under KEY_LASTFREEUPDATECHECK, which updateTimestamp
 * refreshes after each success.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

// free product updates
public abstract class AbstractFreeUpdateClient extends AbstractUpdateClient {
	public static String KEY_LASTFREEUPDATECHECK = "/Controller/LastFreeUpdateDate";

	public AbstractFreeUpdateClient(AbstractUpdateManager updateManager) {
		super(updateManager);
	}

	// when should the next update occur
	public long getUpdateDelay() {
		ApplicationState applicationState = controller.getApplicationState();
		

		long lastFreeUpdateCheck = applicationState.getGlobalLong(KEY_LASTFREEUPDATECHECK);

		long updateCheckDays = 84;

		// 86400000 ms per day
		long nextFreeUpdateCheck = lastFreeUpdateCheck + updateCheckDays * 86400000L;
		// If the last check was 80 days ago, this gives 4 days, or 345600000 ms. A check that is
		// already overdue gives a negative value.
		long delay = nextFreeUpdateCheck - System.currentTimeMillis();
		// The 10 s floor makes an overdue check run soon, and it never turns negative, so it is
		// always scheduled.
		if (delay < 10000L)
			delay = 10000L;
		return delay;
	}

	// record timestamp of when last successful update occurred
	// called only on successful update
	public void updateTimestamp() {
		ApplicationState applicationState = controller.getApplicationState();
		long now = System.currentTimeMillis();
		applicationState.setGlobalLong(KEY_LASTFREEUPDATECHECK, now);
	}


	public boolean startUpdate() {
		ProductCheck productCheck = new FreeProductCheck(controller);
		// Returns false when the manager is already running another update.
		return updateManager.startUpdate(this, productCheck);
	}
}
