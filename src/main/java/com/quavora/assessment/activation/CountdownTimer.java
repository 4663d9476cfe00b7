package com.quavora.assessment.activation;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * A countdown driven by Handler messages and timed with elapsedRealtime, so wall-clock changes do
 * not affect it. It starts paused, and nothing runs until resume. Once cancelled or finished, it
 * cannot be resumed.
 */
public abstract class CountdownTimer {

    /**
     * Duration of the countdown in millis.
     */
    private final long millisInFuture;
    /**
     * The interval in millis that the user receives callbacks
     */
    private long countdownInterval;
    private long millisRemaining;
    private long targetTime;
    private boolean cancelled = false;
    private boolean paused = true;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the timer. That
     * thread must have one, and every callback runs on it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            synchronized (CountdownTimer.this) {
                // A message still queued when pause or cancel ran is dropped here.
                if (cancelled || paused) {
                    return;
                }
                final long millisLeft = targetTime - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    // Finishing marks the timer as cancelled, so resume cannot restart it.
                    cancelled = true;
                    handler.removeMessages(MSG);
                    onFinish();
                } else if (millisLeft < countdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    final long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + countdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += countdownInterval;

                    // Example: with an interval of 1000 and an onTick that took 2300 ms, the delay
                    // starts at -1300 and becomes 700. The ticks that fell due meanwhile are
                    // skipped, not queued.
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };

    /**
     * @param millisInFuture    The number of millis in the future from the call to
     *                          {@link #resume()} until the countdown is done and {@link #onFinish()}
     *                          is called.
     * @param countDownInterval The interval along the way to receive
     *                          {@link #onTick(long)} callbacks.
     */
    public CountdownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countDownInterval;
        millisRemaining = this.millisInFuture;
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    public synchronized final void setCountdownInterval(long interval) {
        countdownInterval = interval;
    }

    public synchronized final void cancel() {
        cancelled = true;
        handler.removeMessages(MSG);
    }

    public synchronized final void recordStartTime() {
        targetTime = SystemClock.elapsedRealtime() ;
    }

    public synchronized final void pause() {
        if (paused || cancelled) return;
        paused = true;
        millisRemaining = targetTime - SystemClock.elapsedRealtime();
        // Removing the pending message stops the ticks until resume.
        handler.removeMessages(MSG);
    }

    /**
     * Has no effect unless the timer is paused and not cancelled, and returns this for chaining.
     * The first message is sent at once, so onTick fires right away with the time that is left:
     * the full duration at the first resume, what pause saved after that.
     */
    public synchronized final CountdownTimer resume() {
        if (!cancelled && paused) {
            paused = false;
            targetTime = SystemClock.elapsedRealtime() + millisRemaining;
            handler.sendMessage(handler.obtainMessage(MSG));
        }
        return this;
    }

    private static final int MSG = 1;
}
