package com.calbedor.infra.cluster;

import java.util.Iterator;

/**
 * MemberManager
 * <br><br>
 * 集群成员管理器
 */
public interface MemberManager extends ClusterMessageListener{
    /**
     * 添加节点变化监听器
     */
    public void addListener(MemberListener listener);

    /**
     * 删除节点变化监听器
     */
    public void removeListener(MemberListener listener);

    /**
     * 是否拥有至少一个其他的节点
     */
    public boolean hasMember();

    /**
     * 获取集群节点迭代器
     */
    public Iterator members();

    /**
     * 获取默认节点
     */
    public Member member();

    /**
     * 获取集群节点数量
     */
    public int count();

    /**
     * 查找集群节点对象
     */
    public Member find( Member node );

    /**
     * 按名称查找集群节点对象
     */
    public Member find( String name );


}
