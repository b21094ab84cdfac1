/*
 * Runs one ProductCheck at a time on a background thread on behalf of an update client.
 * startUpdate claims the shared updating flag, records the active client and check, and attaches a
 * tracker whose done() passes the result to updateCompleted and then clears the state with
 * endUpdate. updateCompleted sends errors to the client's retry schedule and account errors to the
 * subclass hook. On success it saves the timestamp, schedules the next run and notifies the
 * client.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

import java.util.Vector;

public abstract class AbstractUpdateManager {

    protected AbstractController controller;
    protected AbstractUpdateClient activeClient;
    protected ProductCheck activeProductCheck; // non null when we are checking products
    private Thread updateThread;

    protected Vector abstractUpdateClients ;

    protected boolean updating;

    public AbstractUpdateManager(AbstractController controller) {
        this.controller = controller;
    }

    public AbstractController getController(){
        return controller;
    }

    // is there any update running
    public boolean isUpdating() {
        return updating;
    }

    // get active client
    public AbstractUpdateClient getActiveClient() { return activeClient; }

    /**
     * Reads the field once into a local, so the null test and cancel see the same check even if
     * endUpdate clears the field between them.
     */
    public void interrupt() {
        ProductCheck productCheck = activeProductCheck;
        if(productCheck != null) {
           productCheck.cancel();
           System.out.println("AbstractUpdateManager: interrupted "+productCheck);
        }
    }

    protected boolean startUpdate(AbstractUpdateClient client, ProductCheck productCheck) {
        // False means another update holds the flag. Nothing is recorded or started, and the
        // caller must retry, as updateNow does through rescheduleFailedUpdate.
        if(!startUpdate())
            return false;

        this.activeClient = client;
        this.activeProductCheck = productCheck;
        productCheck.setProgressTracker(new ProgressTrackerAdapter() {
            public void done() {
                // done check go to next part of update
                updateCompleted(client,productCheck);
                // endUpdate runs after updateCompleted, so isUpdating stays true while the
                // client's callbacks run.
                endUpdate();
            }
        });
        updateThread = new Thread(productCheck);
        // Minimum priority keeps the check from competing with other threads for CPU.
        updateThread.setPriority(Thread.MIN_PRIORITY);
        updateThread.start();
        System.out.println("AbstractUpdateManager: started "+productCheck+" for "+client);
        return true;
    }

    protected void updateCompleted(AbstractUpdateClient client, final ProductCheck productCheck) {
        System.out.println("AbstractUpdateManager: completed "+productCheck+" for "+client);

        // hasError is tested first, so a check reporting both kinds of error follows the normal
        // retry path.
        if( productCheck.hasError()){
            client.rescheduleFailedUpdate();
        }
        else if (productCheck.hasAccountError()) {
            accountFailure(client);
        } else {
            // The timestamp must be saved before scheduleNextUpdate, because the clients'
            // getUpdateDelay computes the next delay from that saved value.
            client.updateTimestamp();
            client.scheduleNextUpdate();
            client.updateCompleted(productCheck);
        }
    }

    // failure due to account related issues
    protected abstract void accountFailure(AbstractUpdateClient client);

    /**
     * Atomic test-and-set. Only the first caller gets true, and later callers get false until
     * endUpdate.
     */
    public synchronized boolean startUpdate() {
        boolean wasUpdating = updating;
        updating = true;
        return !wasUpdating;
    }

    public synchronized void endUpdate() {
        this.updating = false;
        this.updateThread = null;
        this.activeProductCheck = null;
        this.activeClient = null;
    }

}
