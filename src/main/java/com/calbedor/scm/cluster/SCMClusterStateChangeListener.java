package com.calbedor.scm.cluster;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.ext.wcm.ClusterStateChangeListenerAdapter;
import com.calbedor.infra.cluster.locks.tokenevent.TokenOwnedEvent;
import com.calbedor.scm.publish.domain.SCMMCPublishTaskCacheMgr;

/**
 * Cluster状态改变的监听器
 */
public class SCMClusterStateChangeListener extends ClusterStateChangeListenerAdapter {

    /**
     * 当集群管理工具中特定的Token被当前集群结点拥有时，执行特定的逻辑<p>
     * 
     * 此处为SCMMCPublishTaskCacheMgr缓存管理类的启动
     *  
     * @param	evt	表示token被当前集群结点占有的事件
     */
	@Override
	public void doOwned(TokenOwnedEvent evt) {
        ((SCMMCPublishTaskCacheMgr) DreamFactory.createObjectById(
        		"SCMMCPublishTaskCacheMgr")).start();
	}
}
