package com.calbedor.infra.cluster;

import com.calbedor.infra.cluster.debug.DebugMessage;

/**
 * DebugManager
 * 诊断管理器
 */
public interface DebugManager extends ClusterMessageListener{
    /**
     * 构造本地调试信息
     */
    public DebugMessage buildDebugMessage();

    /**
     * 构造远程成员调试信息
     */
    public DebugMessage buildDebugMessage(Member member);
}
