/*
 * Implements the cluster lock manager and its lifecycle, with the ClusterContext supplied through
 * a setter. It claims messages carrying LockMessage's major id. As written, the lifecycle, message
 * and membership callbacks do no work, get, find and locks return null, and count returns 0.
 */
package com.calbedor.infra.cluster.locks;

import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Lock;
import com.calbedor.infra.cluster.LockManager;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.Startable;

import java.util.Iterator;

public class LockManagerImpl implements LockManager, Startable
{
    private ClusterContext clusterContext;

    public final ClusterContext getClusterContext()
    {
        return this.clusterContext;
    }

    public final void setClusterContext(ClusterContext clusterContext)
    {
        this.clusterContext = clusterContext;
    }

    public void start()
    {

    }

    public void close()
    {

    }

    public void prepare()
    {

    }

    public int getAcceptedMessage()
    {
        // Reading the id from LockMessage keeps the accepted id and the message's own id from
        // drifting apart.
        return LockMessage.MAJOR_MESSAGE_ID;
    }

    public void receive(ClusterMessage msg, Member sender)
    {

    }

    public void memberFailed(Member member)
    {

    }

    public void memberJoined(Member member)
    {

    }

    public void memberLeft(Member member)
    {

    }

    public Lock get(String name)
    {
        return null;
    }

    public Lock find(String name)
    {
        return null;
    }

    public Iterator locks()
    {
        return null;
    }

    public int count()
    {
        return 0;
    }

    public void forceUnlock(Lock lock)
    {

    }

}
