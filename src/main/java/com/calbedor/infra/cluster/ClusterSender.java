package com.calbedor.infra.cluster;

/**
 * ClusterSender
 * 集群消息发送器
 */
public interface ClusterSender extends ClusterTransporter,Runnable,Startable{
}
