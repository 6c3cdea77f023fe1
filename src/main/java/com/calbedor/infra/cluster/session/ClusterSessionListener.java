package com.calbedor.infra.cluster.session;

/**
 * 集群Session监听器
 * 
 */
public interface ClusterSessionListener
{

    /**
     * 当有一个新Session创建时调用。
     * 
     * @param session
     *            新创建的Session
     */
    public void clusterSessionCreated(ClusterSession session);

    /**
     * 当有一个Session越期或失效时调用
     * 
     * @param sessionDestroyed
     *            无效的Session
     */
    public void clusterSessionDestroyed(ClusterSession sessionDestroyed);
}
