/*
 * Base for runnables whose run clears the stop flag, calls doWork once and then requests stop, so
 * each run makes one pass. The flag is volatile, so a requestStop from another thread is seen.
 */
package com.symeria.SoundRacerFree;

public abstract class LoopingTask implements Runnable {

    private volatile boolean stopRequested = false;
    
    private void setStopped(boolean val) {
        if (this.stopRequested != val) {
            this.stopRequested = val;
        }
    }
    
    public abstract void doWork();
     public void requestStop() {
        setStopped(true);
    }
 
    public void run() {
        setStopped(false);
        while (!stopRequested) {
            doWork();
            requestStop();
        }
    }
}
