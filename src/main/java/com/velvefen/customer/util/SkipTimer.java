/*
 * Adds nothing to CountDownTimer: users supply onTick and onFinish, and both arguments are in
 * milliseconds.
 */
package com.velvefen.customer.util;

import android.os.CountDownTimer;

// The splash ad's countdown: onTick every interval with the time left, then onFinish
public abstract class SkipTimer extends CountDownTimer {
    public SkipTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
