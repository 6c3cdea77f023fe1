package com.calbedor.infra.cluster;

/**
 * Extension
 * 扩展
 */
public interface Extension{
    /**
     * 获取拓展标识符
     */
    public String getExtensionId();
    /**
     * 在集群上进行调用
     */
    public Object callByCluster(Object param, Member sender );
}
