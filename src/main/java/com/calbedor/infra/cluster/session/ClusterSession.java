/*
 * Lets a session report and change whether it is the primary copy in the cluster.
 */
package com.calbedor.infra.cluster.session;

/**
 * 集群Session需要具备的方法,Session默认不实现此接口，由子类负责实现接口
 */
public interface ClusterSession
{

    /**
     * 此Session是否Primary session
     */
    public boolean isPrimarySession();

    public void setPrimarySession(boolean isPrimarySession);
}
