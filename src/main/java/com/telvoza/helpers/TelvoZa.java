/*
 * Keeps one process-wide daily reward clock. isDailyRewardAvailable reads the stored next-reward
 * time, and rewardCollected moves it forward and saves it. Both rewardCollected and onResume
 * restart a one-second CountDownTimer that passes each tick, and then the finish, to the
 * registered observers. The nextRewardTime field is shared state, so startCountdown counts from
 * whatever the last read or write left there.
 */
package com.telvoza.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;

import com.telvoza.R;

import java.util.ArrayList;

/**
 * Daily reward clock. The time of the next reward is stored, so it holds across restarts; while
 * the countdown runs, registered observers get the time left each second, then onTimeFinish.
 */
public class TelvoZa {

    private static final String NEXT_REWARD_TIME = "nextRewardTime";

    private static TelvoZa instance;

    private final ArrayList<DRObserver> observers = new ArrayList<>();
    /**
     * Starts at 0 in a new instance, so onResume starts no timer until isDailyRewardAvailable or
     * rewardCollected has set this.
     */
    private long nextRewardTime;
    private CountDownTimer timer;

    /**
     * Created on the first call and kept for the life of the process.
     */
    public static TelvoZa getInstance() {
        if (instance == null) {
            instance = new TelvoZa();
        }
        return instance;
    }

    public boolean isDailyRewardAvailable(Context context) {
        // Also caches the stored time for startCountdown. With nothing saved it reads 0, so a
        // first run reports the reward as available.
        nextRewardTime = getPreferences(context).getLong(NEXT_REWARD_TIME, 0);
        return System.currentTimeMillis() >= nextRewardTime;
    }

    /**
     * The next reward comes millis from now.
     */
    public void rewardCollected(Context context, long millis) {
        nextRewardTime = System.currentTimeMillis() + millis;
        getPreferences(context).edit().putLong(NEXT_REWARD_TIME, nextRewardTime).apply();
        startCountdown();
    }

    public void onResume(DRObserver observer) {
        // The contains check keeps an observer that resumes twice from getting each tick twice.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        startCountdown();
    }

    public void onStop(DRObserver observer) {
        observers.remove(observer);
    }

    private void startCountdown() {
        // Cancelling first leaves at most one timer running, even when rewardCollected and
        // onResume both call this.
        if (timer != null) {
            timer.cancel();
        }
        long timeLeft = nextRewardTime - System.currentTimeMillis();
        // Once the reward time has passed there is nothing to count, so no timer starts and no
        // onTimeFinish is sent.
        if (timeLeft <= 0) {
            return;
        }
        timer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Iterating over a copy lets an observer call onStop during its callback without a
                // ConcurrentModificationException.
                for (DRObserver observer : new ArrayList<>(observers)) {
                    observer.onTimeTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                for (DRObserver observer : new ArrayList<>(observers)) {
                    observer.onTimeFinish();
                }
            }
        }.start();
    }

    private SharedPreferences getPreferences(Context context) {
        // The file is named after the app_name string, so it is separate from PreferencesManager's
        // file, which is named after the package.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }
}
