package com.yahoo.mobile.client.share.search.metrics;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Determines whether metrics may be logged: tracking is not disabled and no calls are pending.
 */
public final class ImpressionMetrics {
    private boolean disabled;

    // Number of pending public API calls
    private AtomicInteger pending = new AtomicInteger(0);

    public ImpressionMetrics() {
        reset();
    }

    /**
     * Reset counters and re-enable tracking.
     */
    public final void reset() {
        disabled = false;
        // Forcing the count to zero discards any calls still in flight, so their later decrements
        // drive it negative.
        pending.set(0);
    }

    /**
     * Disable tracking
     *
     */
    public final void disable() {
        disabled = true;
    }

    /**
     * Increment our pending API calls.
     */
    public final synchronized void increment() {
        pending.incrementAndGet();
    }

    /**
     * Decrement our pending API calls.
     */
    public final synchronized void decrement() {
        pending.decrementAndGet();
    }

    /**
     * Check if we can log now
     *
     * @return can log
     */
    public final boolean canLog() {
        // Logging needs the count at exactly zero, so a negative count blocks it just as pending
        // calls do, until reset.
        return !this.disabled && this.pending.intValue() == 0;
    }
}
