package com.calbedor.infra.cluster.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 无界的先进先出队列，供多个线程共享：put不阻塞，poll最多等待指定的毫秒数。
 * iterator返回调用时队列内容的副本，遍历时不影响队列。
 */
public class LinkedQueue
{
    private final LinkedList list = new LinkedList();

    public void put(Object x)
    {
        synchronized (list)
        {
            list.addLast(x);
            // One notify is enough because each put adds exactly one element, which only one
            // poller can take.
            list.notify();
        }
    }

    /**
     * 取出队首元素，队列为空时最多等待msecs毫秒
     * @return 队首元素，超时或线程被中断时返回null
     */
    public Object poll(long msecs)
    {
        synchronized (list)
        {
            long waitTime = msecs;
            long start = System.currentTimeMillis();
            while (list.isEmpty())
            {
                // With msecs of 0 or less, an empty queue returns null at once without waiting.
                if (waitTime <= 0) return null;
                try
                {
                    list.wait(waitTime);
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored so the caller can still see it. Null here
                    // looks the same as a timeout.
                    Thread.currentThread().interrupt();
                    return null;
                }
                // The remaining time is measured from start, so early wake-ups never extend the
                // wait. For example, msecs 1000 woken after 300 waits 700 more.
                waitTime = msecs - (System.currentTimeMillis() - start);
            }
            return list.removeFirst();
        }
    }

    public int size()
    {
        synchronized (list)
        {
            return list.size();
        }
    }

    public Iterator iterator()
    {
        synchronized (list)
        {
            // The copy is taken under the lock, so later puts and polls never touch an iterator
            // already handed out.
            return new LinkedList(list).iterator();
        }
    }
}
