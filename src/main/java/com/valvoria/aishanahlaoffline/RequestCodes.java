/*
 * Issues increasing integers from one atomic counter shared by the whole process; the first call
 * returns 1001 and concurrent callers never receive the same value.
 */
package com.valvoria.aishanahlaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents that compare equal
 * are not merged.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
