/*
 * Holds the state of one named cluster lock (its extra object, state, state time, holding member
 * and a trace throwable) and exposes each through an accessor. The lock and tryLock overloads pass
 * their calls to the two-argument forms, filling a missing extra with null and a missing wait with
 * 0.
 */
package com.calbedor.infra.cluster.locks;

import com.calbedor.infra.cluster.Lock;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.StreamReader;
import com.calbedor.infra.cluster.StreamType;
import com.calbedor.infra.cluster.StreamWriter;

import java.io.IOException;

public class LockImpl implements Lock
{
    private String name;

    private Object extra;

    private State state;

    private long times;

    private Member locker;

    public Throwable tracer;

    /**
     * The lock's name serves as its stream GUID.
     */
    public String _guid()
    {
        return this.name;
    }

    public StreamType _type()
    {
        return null;
    }

    public void _load(StreamReader is) throws IOException
    {

    }

    public void _save(StreamWriter os) throws IOException
    {

    }

    public void lock()
    {
        this.lock(null);
    }

    public void lock(Object extra)
    {

    }

    public void unlock()
    {

    }

    public boolean tryLock()
    {

        return this.tryLock(0, null);
    }

    public boolean tryLock(long wait)
    {
        return this.tryLock(wait, null);
    }

    /**
     * As written it returns false for every wait and extra, and so do the shorter overloads that
     * delegate here.
     */
    public boolean tryLock(long wait, Object extra)
    {
        return false;
    }

    public Object extra()
    {
        return this.extra;
    }

    public State state()
    {
        return this.state;
    }

    public long stateTime()
    {
        return this.times;
    }

    public Member locker()
    {
        return this.locker;
    }

    public Throwable tracer()
    {
        return this.tracer;
    }

}
