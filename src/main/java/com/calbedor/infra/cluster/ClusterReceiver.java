package com.calbedor.infra.cluster;

/**
 * ClusterReceiver
 * 集群消息处理器
 */
public interface ClusterReceiver extends ClusterTransporter,Runnable,Startable{
}
