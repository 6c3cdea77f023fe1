/*
 * Receives a ClusterMessage together with the Member that sent it.
 */
package com.calbedor.infra.cluster;

/**
 * ClusterMessageListener
 * 集群消息监听器
 */
public interface ClusterMessageListener{
    public int getAcceptedMessage();

    public void receive(ClusterMessage data, Member sender);
}
