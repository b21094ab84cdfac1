/*
 * ProductCheck that verifies account information. run() resets the check, reports one progress
 * step, calls verifyAccount(false) and signals completion. validateAccount instead calls
 * verifyAccount() on the calling thread and runs the success or failure callback.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

public class AccountCheck extends ProductCheck {
    public AccountCheck(AbstractController controller) {
        super(controller);
    }

    public void validateAccount(final Runnable actionSuccess, final Runnable actionFailure) {
        if (super.verifyAccount() == true) {
            actionSuccess.run();
        }
        else {
            actionFailure.run();
        }
    }

    public void run() {
        clear();
        if (progressTracker != null) {
            progressTracker.start("Verifying account info...");
            // Reports the incremented progressValue as a step out of 2.
            progressTracker.update(0, 2, ++progressValue);
        }

        verifyAccount(false);

        // done() is what triggers the tracker, such as the manager's completion handling.
        done();
    }
}
