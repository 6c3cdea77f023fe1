package com.calbedor.infra.cluster;

import java.util.Iterator;

/**
 * LockManager
 * <br><br>
 * 对集群锁对象的管理，提供获取，查询，删除等操作
 */
public interface LockManager extends ClusterMessageListener ,MemberListener{
    /**
     * 获取集群锁，如不存在则创建
     */
    public Lock get( String lockId );

    /**
     * 按照口令查询集群锁，不存在则返回null
     */
    public Lock find( String lockId );

    /**
     * 获取所有的集群锁
     */
    public Iterator locks();

    /**
     * 获取集群锁数量
     */
    public int count();

    /**
     * 强制解锁
     */
    public void forceUnlock( Lock lock );
}
