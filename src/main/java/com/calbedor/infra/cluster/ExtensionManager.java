/*
 * Registry of Extension objects keyed by string id that also listens for cluster messages and can
 * be started and closed. It holds a ClusterContext set from outside.
 */
package com.calbedor.infra.cluster;

import java.io.Serializable;

/**
 * ExtensionManager
 * 拓展管理器
 */
public interface ExtensionManager extends ClusterMessageListener,Startable{

    public ClusterContext getClusterContext();

    public void setClusterContext(ClusterContext cc);
    /**
     * 判断对象是否存在
     */
    public boolean hasExtension( String lockId );

    /**
     * 获取拓展
     */
    public Extension getExtension( String extensionId );

    /**
     * 增加拓展
     */
    public Extension addExtension( Extension extension );

    /**
     * 删除拓展
     */
    public boolean removeExtension( Extension extension );

    /**
     * The three overloads differ only in who receives the parameter: no explicit target, one
     * Member, or an array of Members.
     */
    public void sendToCluster( String extensionId, Serializable param );
    public void sendToCluster( String extensionId, Serializable param, Member target );
    public void sendToCluster( String extensionId, Serializable param, Member[] targets );
}
