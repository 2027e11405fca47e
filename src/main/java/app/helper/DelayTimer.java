/*
 * Holds one process-wide flag that a background Timer sets 2000 ms after start. hasFired reports
 * the flag, and cancel stops the timer and clears it.
 */
package app.helper;

import java.util.Timer;
import java.util.TimerTask;

public class DelayTimer {
    private static final DelayTimer INSTANCE = new DelayTimer();
    /**
     * Volatile because the Timer thread writes it while other threads read it.
     */
    private volatile boolean fired;
    private Timer timer;
    private TimerTask task;

    private DelayTimer() {
    }

    public static DelayTimer getInstance() {
        return INSTANCE;
    }

    public boolean hasFired() {
        return fired;
    }

    public void start() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                fired = true;
            }
        };

        timer.schedule(task, 2000);
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }

        fired = false;
    }
}
