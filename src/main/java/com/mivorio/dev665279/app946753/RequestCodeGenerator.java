/*
 * Hands out request codes from one process-wide counter, so every PendingIntent built with one
 * gets a different code.
 */
package com.mivorio.dev665279.app946753;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so two PendingIntents that differ
 * only in their extras do not replace each other.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // The atomic increment gives concurrent callers distinct codes; the first call returns 1,
        // and the value wraps to negative after Integer.MAX_VALUE.
        return lastCode.incrementAndGet();
    }
}
