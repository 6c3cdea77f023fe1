/*
 * Base for cluster background tasks that run on one daemon thread. It holds the task name, the
 * cluster context and a volatile continue flag that the subclass's run loop polls. startThread
 * creates and starts the thread, and stopThread clears the flag and interrupts the thread.
 * Subclasses supply startup and cleanup, which callers such as InetListener invoke around these
 * two.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.ClusterConfig;

public abstract class ClusterTaskBase implements Runnable
{

/**
 * 任务名
 */
private String name;
private Thread thread;
private ClusterContextImpl context;

/**
 * Volatile so that a clear made by stopThread or suicide on another thread is seen by the running
 * loop.
 */
private volatile boolean zContinue = true;


public ClusterTaskBase(String name)
{
    this.name = name;
}

public final String getName() {
    return name;
}
public final void setName(String name) {
    this.name = name;
}

public final ClusterContextImpl getContext() {
    return context;
}
public final void setContext(ClusterContextImpl context) {
    this.context = context;
}

public final ClusterConfig getConfig()
{
    return getContext().getConfig();
}

public final boolean isContinue()
{
    return zContinue;
}

protected void startThread()
{
    // The flag is set before the running check, so even a rejected second start leaves it true.
    zContinue = true;
    
    if(thread != null)
    {
        throw new IllegalStateException("ClusterTaskBase is running" + this);
    } // if
    
    // A daemon thread does not keep the JVM alive. The thread field is never cleared, so calling
    // startThread again on the same instance, even after stopThread, throws IllegalStateException.
    thread = new Thread(this, name);
    thread.setDaemon(true);
    thread.start();
}

protected void stopThread()
{
    zContinue = false;
    
    if(thread == null)
    {
        throw new IllegalStateException("ClusterTaskBase not running" + this);
    } // if
    
    // The interrupt wakes a thread blocked in sleep or wait, so it can see the cleared flag
    // without waiting for the block to end.
    thread.interrupt();
    
}

/**
 * 自杀
 */
protected void suicide()
{
    // Only clears the flag, with no interrupt, so the loop ends after the current iteration
    // returns.
    zContinue = false;
}

protected abstract void startup();

protected abstract void cleanup();


} // class ClusterTaskBase
