package com.elnobex.xand.aviao;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out distinct request codes, so PendingIntents made with them never replace each other.
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        // Starts at 1 and counts only within this process, so the same codes come back after a
        // restart.
        return lastCode.incrementAndGet();
    }
}
