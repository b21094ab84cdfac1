package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEManager;

public abstract class AbstractCMEUpdateClient extends AbstractUpdateClient
{
	// duration to wait before updating
	final static long UPDATE_DELAY = 5L * 60 * 1000;

	public AbstractCMEUpdateClient(AbstractUpdateManager updateManager)
	{
		super(updateManager);
	}

	/**
	 * Starts a CME info check only when something needs submitting; otherwise returns true, so no
	 * failure retry is scheduled.
	 */
	public boolean startUpdate()
	{
		CMEManager cmeManager = controller.getCmeManager();
		if(cmeManager.needsSubmitting()){
			ProductCheck productCheck= new CMEInfoCheck(controller);
		  return updateManager.startUpdate(this,productCheck);
		}
	  return true;
	}

	// when should the next update occur
	public long getUpdateDelay()
	{
		// 5 * 60 * 1000 = 300000 ms, also used as the failure retry delay.
		return UPDATE_DELAY;
	}

	// record timestamp of when last successful update occurred
	// called only on successful update
	public void updateTimestamp()
	{
	}

	// when should failed update be retried
	public long getFailureDelay()
	{
		return UPDATE_DELAY;
	}



}
