package com.calbedor.infra.cluster.util;

/**
 * 原子计数器，即JDK的java.util.concurrent.atomic.AtomicInteger
 */
public class AtomicInteger extends java.util.concurrent.atomic.AtomicInteger
{
    /**
     * There is no no-argument constructor, so callers must always give the starting value.
     */
    public AtomicInteger(int initialValue)
    {
        super(initialValue);
    }
}
