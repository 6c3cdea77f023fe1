/*
 * Base for network listeners. start runs startup and then launches the daemon thread, while close
 * stops the thread and then runs cleanup. The thread calls doListen over and over until the
 * continue flag is cleared.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.Startable;

import org.apache.log4j.Logger;

/**
 * 网络侦听
 */

public abstract class InetListener extends ClusterTaskBase implements Startable
{
private static final Logger s_logger = Logger.getLogger(InetListener.class);

public InetListener(String name)
{
    super(name);
}

/**
 * 集群模块代理获取调用.
 */
public void start()
{
    startup();
    startThread();
}

/**
 *以守护线程运行.
 */
public void run()
{
    // Any Throwable from doListen is logged and the loop goes on, so one failed listen does not
    // end the listener; only a cleared flag does.
    while(isContinue())
    {
        try{

            doListen();

        } catch(Throwable e)
        {
            s_logger.error("Unexpected InetListener exception", e);
        } // try
    } // while
}

/**
 * 集群模块代理关闭调用.
 */
public void close()
{
    stopThread();
    cleanup();
}

protected abstract void doListen();

} // class InetListener
