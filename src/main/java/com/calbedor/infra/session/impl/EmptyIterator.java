package com.calbedor.infra.session.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 没有元素的Iterator，共享一个实例
 */
public final class EmptyIterator implements Iterator
{
    public static final Iterator INSTANCE = new EmptyIterator();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private EmptyIterator()
    {
    }

    public boolean hasNext()
    {
        return false;
    }

    public Object next()
    {
        throw new NoSuchElementException();
    }

    public void remove()
    {
        // next() never returns an element, so remove() has nothing to remove.
        throw new IllegalStateException();
    }
}
