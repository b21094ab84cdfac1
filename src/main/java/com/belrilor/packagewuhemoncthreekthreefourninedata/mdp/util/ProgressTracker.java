package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

/**
 * Receives the progress, warnings and errors of a long operation.
 */
public interface ProgressTracker {
    void start(String title);

    void update(int value);

    void update(int min, int max, int value);

    void done();

    void warning(String message);

    void error(String message);
}
