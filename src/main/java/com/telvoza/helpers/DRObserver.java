package com.telvoza.helpers;

/**
 * Told by TelvoZa of the daily reward countdown while registered through onResume.
 */
public interface DRObserver {

    /**
     * timeLeft is milliseconds until the next reward, sent about once a second.
     */
    void onTimeTick(long timeLeft);

    void onTimeFinish();
}
