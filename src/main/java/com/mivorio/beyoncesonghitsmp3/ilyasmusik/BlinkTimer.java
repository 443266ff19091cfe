/*
 * Keeps one self-reposting Runnable on a main-looper Handler, so the action always runs on the
 * main thread, whichever thread calls start() or stop().
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop(); the screens
 * toggle a label with it to make it blink.
 */
final class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable action)
    {
        // Each tick runs the action and only then schedules itself again, so the real period is
        // 500 ms plus however long the action takes.
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starts the ticks, or starts them over when they are already running.
     */
    void start()
    {
        // Removing first keeps a single chain of ticks, so a second start() cannot double the
        // rate; the first action comes one interval after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop()
    {
        handler.removeCallbacks(tick);
    }
}
