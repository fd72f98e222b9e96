package com.garbelia.connect.util;

/**
 * A utility class to detect when a series of asynchronous events have all completed and it's time
 * to do carry on with the subsequent execution paths.
 */
public class SimpleCounter {

    /**
     * Goal to reach and then fire the callback when detected
     */
    private final int target;
    /**
     * Count to keep track of all incoming increments
     */
    private int count;
    /**
     * Callback to be fired upon target being met
     */
    private final Runnable onTargetMet;

    /**
     * Set by conditionMet so that further increments past the target do not fire again.
     */
    private boolean hasRun;

    public SimpleCounter(int target, Runnable onTargetMet) {
        this.count = 0;
        this.hasRun = false;
        this.target = target;
        this.onTargetMet = onTargetMet;

        // A target of 0 fires in the constructor before any increment, and hasRun stays false
        // here.
        if (target == 0) {
            onTargetMet.run();
        }
    }

    /**
     * Public interface to increment the counter
     */
    public void increment() {
        synchronized (this) {
            this.count += 1;
        }
        if (this.conditionMet()) {
            this.onTargetMet.run();
        }
    }

    /**
     * Public interface to increment the counter by a certain amount
     */
    public void increment(int byAmount) {
        // Overshooting still fires. For example, with target 4 and count 3, increment(2) gives 5,
        // which is at least 4.
        synchronized (this) {
            this.count += byAmount;
        }
        if (this.conditionMet()) {
            this.onTargetMet.run();
        }
    }

    /**
     * Check if the condition has been met
     */
    private synchronized boolean conditionMet() {
        if (this.count >= this.target && !hasRun) {
            hasRun = true;
            // Report the target as met only once.
            return true;
        }
        return false;
    }
}
