package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One periodic update kind; holds at most one pending TimerTask and cancels it before any
 * reschedule.
 */
public abstract class AbstractUpdateClient {
	protected AbstractUpdateManager updateManager;
	protected AbstractController controller;
	protected TimerTask timerTask;

	// failure scheduled to try again in 30 minutes.
	public static final int FAILURE_RETRY_TIME = 30 * 60 * 1000; // 30 minutes

	/**
	 * @param m
	 *            update manager
	 */
	public AbstractUpdateClient(AbstractUpdateManager m) {
		updateManager = m;
		controller = m.getController();
	}

	// when should schedule for next time
	// return negative value if to never schedule.
	public abstract long getUpdateDelay();

	// record timestamp of when last successful update occurred
	// called only on successful update
	public abstract void updateTimestamp();


	// when should failed update be retried
	public long getFailureDelay() {
		// 30 * 60 * 1000 = 1800000 ms.
		return FAILURE_RETRY_TIME;
	}

	/**
	 * start a product check to check for related update
	 * 
	 * @return true if update started successfully. false if failed to start
	 *         update.
	 */
	protected abstract boolean startUpdate();

	// called after a successful update
	protected abstract void updateCompleted(ProductCheck productCheck);


	// Start the update now.
	public void updateNow(){
		// Cancelled first so a pending timer cannot start a second run after this one.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		// False means the manager was busy or the check did not start; retry follows the failure
		// schedule.
		if(!startUpdate()){
			rescheduleFailedUpdate();
		}
	}
	// -------------------------------
	// timer scheduling
	// -------------------------------

	public void scheduleNextUpdate() {

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		long updateDelay = getUpdateDelay();
		// Negative means never schedule; zero runs as soon as the timer thread is free.
		if (updateDelay >= 0) {
			timerTask = new TimerTask() {
				public void run() {
					updateNow();
				}
			};

			Timer timer = controller.getTimer();
			// Runs on the controller's shared Timer thread, so updateNow is called from there.
			timer.schedule(timerTask, updateDelay);
		}
	}

	/**
	 * failed to update follow failure retry schedule.
	 */
	public void rescheduleFailedUpdate() {
		System.out.println("AbstractUpdateClient: rescheduleFailedUpdate for " + this);
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		{ // schedule
			timerTask = new TimerTask() {
				public void run() {
					// If another update is still running when the retry fires, wait another
					// failure delay; otherwise return to the normal schedule, which recomputes the
					// delay from the stored timestamp.
					if(updateManager.isUpdating()){
						// wait again.
						rescheduleFailedUpdate();
					}
					else {
						scheduleNextUpdate();
					}
				}};

		   Timer timer = controller.getTimer();
		   timer.schedule(timerTask, getFailureDelay());
		}
	}


}
