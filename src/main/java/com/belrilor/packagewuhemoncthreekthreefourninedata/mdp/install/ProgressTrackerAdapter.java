package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ProgressTracker;

/**
 * Provides a default implementation of the ProgressTracker interface.
 */
public class ProgressTrackerAdapter implements ProgressTracker {

    /**
     * Initializes the progress tracker with a title.
     *
     * @param title : title of the operation being tracked
     */
    @Override
    public void start(String title) {
    }
    
    /**
     * Sets the current value of the progress indicator.
     *
     * @param value : current value of the progress indicator
     */
    @Override
    public void update(int value) {
    }

    /**
     * Sets the range and value of the progress indicator.
     *
     * @param min : minimum value for the progress indicator
     * @param max : maximum value for the progress indicator
     * @param value : current value of the progress indicator
     */
    @Override
    public void update(int min, int max, int value) {
    }

    /**
     * Indicates that an operation has finished.
     */
    @Override
    public void done() {
    }

    /**
     * Displays a warning message; the operation continues.
     *
     * @param message : warning message to display
     */
    @Override
    public void warning(String message) {
    }

    /**
     * Displays an error; the operation fails.
     *
     * @param message : error message to display
     */
    @Override
    public void error(String message) {
    }
}
