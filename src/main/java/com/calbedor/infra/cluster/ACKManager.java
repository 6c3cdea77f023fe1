/*
 * Declares a registry of ACK objects that also listens for cluster messages and member changes.
 */
package com.calbedor.infra.cluster;

import java.util.Iterator;

public interface ACKManager extends ClusterMessageListener, MemberListener
{
    /**
     * 返回ACK的数量
     */
    int count();

    /**
     * 强制地ACK已经完成的任务
     * 
     * @param ack
     */
    void forceACK(ACK ack);

    /**
     * 得到所有ACK对象
     */
    Iterator acks();
}
