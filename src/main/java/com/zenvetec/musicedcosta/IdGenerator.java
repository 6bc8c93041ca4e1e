package com.zenvetec.musicedcosta;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique while the process lives. */
public class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
