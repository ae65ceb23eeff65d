package com.kaopiz.kprogresshud;

/**
 * A gauge that shows how much of a task is done.
 */
public interface Determinate {
    void setMax(int max);

    /**
     * Progress is measured against the value last passed to setMax.
     */
    void setProgress(int progress);
}
