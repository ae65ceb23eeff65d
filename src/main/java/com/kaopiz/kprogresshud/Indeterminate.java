package com.kaopiz.kprogresshud;

/**
 * An animation that shows that a task is running.
 */
public interface Indeterminate {
    /**
     * @param scale 1 for the normal speed, 2 for twice as fast
     */
    void setAnimationSpeed(float scale);
}
