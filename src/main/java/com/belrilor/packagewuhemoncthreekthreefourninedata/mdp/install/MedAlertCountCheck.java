/*
 * Clears the previous results, posts the request for the stored account, and advances the tracker
 * by its one step even when the request fails. A refused account leaves the stored count
 * unchanged, while connection or parse failures are reported through showError.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

import nanoxml.XMLElement;

/**
 * Retrieves the number of MedAlerts waiting for the account (MedAlertCountRequest; the reply
 * holds errorlevel and count) and stores it under KEY_MEDALERTCOUNT.
 */
public class MedAlertCountCheck extends ProductCheck {
    public static final String KEY_MEDALERTCOUNT = "/Controller/MedAlertCount";

    public MedAlertCountCheck(AbstractController controller) {
        super(controller);
    }

    public void run() {
        // clear() resets progressValue to 0, so the update below shows 0 of 1.
        clear();
        if (progressTracker != null) {
            progressTracker.start("Retrieving MedAlert count...");
            progressTracker.update(0, 1, progressValue);
        }
        try {
            XMLElement reply = postAccountRequest("MedAlertCountRequest");
            // Null means the server refused the account; postAccountRequest has already set
            // accountError.
            if (reply != null) {
                // A missing count element gives null, whose trim() throws and lands in the catch
                // below.
                int count = Integer.parseInt(getChildContent(reply, "count").trim());
                ApplicationState state = controller.getApplicationState();
                state.setGlobalInt(KEY_MEDALERTCOUNT, count);
                state.save();
            }
        }
        catch (Exception e) {
            showError("Cannot retrieve the MedAlert count: ", e);
        }
        if (progressTracker != null) {
            progressTracker.update(++progressValue);
        }
        done();
    }
}
