package com.freevideomaker.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands for the maker's request library (com.freevideomaker): a new id for each request sent,
 * made of the time and a counter.
 */
public class RequestIdGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static String generate() {
        return System.currentTimeMillis() + "" + (counter.incrementAndGet() % 10000);
    }
}
