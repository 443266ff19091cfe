/*
 * Gives out increasing request codes from one process-wide counter.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so that no two of them replace each other.
 */
final class RequestCodeGenerator
{
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodeGenerator()
    {
    }

    static int next()
    {
        // Atomic, so two threads never get the same code; the first code is 1.
        return nextCode.getAndIncrement();
    }
}
