package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

public abstract class AbstractMedAlertCountUpdateClient extends AbstractUpdateClient {
    public static String KEY_LAST_MEDALERT_CHECK = "/Controller/LastMedAlertDate";
    public static String KEY_MEDALERTHOURS = "/Controller/MedAlertHours";

    // minimum time before retry to get med alert count
    private long failureDelay = 30000L;

    public AbstractMedAlertCountUpdateClient(AbstractUpdateManager updateManager) {
        super(updateManager);
    }

    // when should the next update occur
    public long getUpdateDelay() {
        ApplicationState applicationState = controller.getApplicationState();

        long lastMedAlertCheck = applicationState.getGlobalLong(KEY_LAST_MEDALERT_CHECK);

        long updateDelay = -1;
        // An hours setting of zero or less returns -1, which keeps scheduleNextUpdate from
        // scheduling anything.
        long medAlertCheckHours = applicationState.getGlobalLong(KEY_MEDALERTHOURS);
        if (medAlertCheckHours > 0) {
            // 3600000 ms per hour
            long nextMedAlertCheck = lastMedAlertCheck + medAlertCheckHours * 3600000L;
            updateDelay = nextMedAlertCheck - System.currentTimeMillis();
            // At least 1 s, so an overdue check never passes a negative delay to Timer.schedule.
            if (updateDelay < 1000L)
                updateDelay = 1000L;
        }
        return updateDelay;
    }

    /**
     * Doubling on each call gives 60, 120, 240, 480 then 960 s; at 960000 ms it stops growing.
     */
    public long getFailureDelay() {
        // increase delay each time
        if (failureDelay < 960000L) {
            failureDelay = failureDelay * 2; // next time wait double the time.
        }
        return failureDelay;
    }

    // record timestamp of when last successful update occurred
    // called only on successful update
    public void updateTimestamp() {
        ApplicationState applicationState = controller.getApplicationState();
        long now = System.currentTimeMillis();
        applicationState.setGlobalLong(KEY_LAST_MEDALERT_CHECK, now);
    }

    public boolean startUpdate() {
        ProductCheck productCheck = new MedAlertCountCheck(controller);
        return updateManager.startUpdate(this, productCheck);
    }
}
