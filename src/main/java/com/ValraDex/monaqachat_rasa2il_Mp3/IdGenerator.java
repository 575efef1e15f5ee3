/*
 * Hands out increasing ints from one shared atomic counter, so callers on different threads never
 * get the same code within one run.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a fresh one on each call. The count starts from the clock, so
 * codes also differ from those of PendingIntents an earlier run of the app left behind.
 */
public final class IdGenerator {

    /**
     * Seeded with the seconds since 1970, cast to an int.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
