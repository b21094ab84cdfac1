/*
 * Runs a SubscriptionCheck through the update manager every KEY_UPDATEDAYS days after the time
 * saved under KEY_LASTUPDATECHECK. Both settings live in ApplicationState.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

public abstract class AbstractProductUpdateClient extends AbstractUpdateClient
{
	public static String KEY_LASTUPDATECHECK = "/Controller/LastUpdateDate";
	public static String KEY_UPDATEDAYS = "/Controller/UpdateDays";

	public AbstractProductUpdateClient(AbstractUpdateManager updateManager)
	{
		super(updateManager);
	}

	// when should the next update occur
	public long getUpdateDelay()
	{
		ApplicationState applicationState = controller.getApplicationState();

		long lastUpdateCheck = applicationState.getGlobalLong(KEY_LASTUPDATECHECK);

		// -1 stays when no interval is set. AbstractUpdateClient.scheduleNextUpdate schedules
		// nothing for a negative delay.
		long updateDelay = -1;
		long updateCheckDays = applicationState.getGlobalLong(KEY_UPDATEDAYS);
		// Zero or negative days disables periodic checks.
		if (updateCheckDays > 0) {
		    // 86400000 ms per day
		    long nextUpdateCheck = lastUpdateCheck + updateCheckDays * 86400000L;
		    // With 7 days and a last check 5 days ago, this is 2 days, or 172800000 ms.
		    updateDelay = nextUpdateCheck - System.currentTimeMillis();
		    // Overdue checks are pushed at least 6 s ahead instead of firing at once.
		    if (updateDelay < 6000L)
			    updateDelay = 6000L;
		}
		return updateDelay;
	}

	// record timestamp of when last successful update occurred
	// called only on successful update
	public void updateTimestamp()
	{
		ApplicationState applicationState = controller.getApplicationState();
		long now = System.currentTimeMillis();
		applicationState.setGlobalLong(KEY_LASTUPDATECHECK, now);
	}


	public boolean startUpdate()
	{
		ProductCheck productCheck = new SubscriptionCheck(controller);
		return updateManager.startUpdate(this,productCheck);
	}

	/**
	 * Records now as if a check had succeeded, without running one. The rescheduled check is then
	 * a full interval away.
	 */
	public void skipUpdate()
	{
		ApplicationState applicationState = controller.getApplicationState();
		long now = System.currentTimeMillis();
		applicationState.setGlobalLong(KEY_LASTUPDATECHECK, now);
		scheduleNextUpdate();
	}

}
