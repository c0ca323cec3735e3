package com.fenletor.common;

/**
 * A Runnable for self-rescheduling work. stop() called while stoppableRun() is executing (for
 * example from another thread) makes the next run() a no-op, so a repost made by that execution
 * does not continue the cycle. stop() called while it is not executing clears that mark, so the
 * same instance can be posted again after stop() and removeCallbacks().
 */
public abstract class StoppableRunnable implements Runnable {
    private volatile boolean running = false;
    private volatile boolean stopped = false;

    public abstract void stoppableRun();

    @Override
    public void run() {
        if (stopped) {
            stopped = false;
            return;
        }
        running = true;
        try {
            stoppableRun();
        } finally {
            running = false;
        }
    }

    public void stop() {
        stopped = running;
    }
}
