/*
 * Receiver whose hooks have empty bodies: doReceive, startup and cleanup do nothing, the byte
 * count is 0, and both the remote member and the statistic are null.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.Statistic;
import com.calbedor.infra.cluster.impl.ClusterReceiverBase;

/**
 * NIO 消息接收处理实现类。
 */
public class ReceiverByNIO extends ClusterReceiverBase {
  /**
   * 构造函数。
   */
  public ReceiverByNIO(String name) {
    super(name);
  }

  /**
   * 线程主循环调用的核心接收逻辑实现。
   * 被重复调用
   */
  protected void doReceive() {
  }

  /**
   * 返回接收的总字节数
   */
  protected long getReadBytes() {
    return 0;
  }

  /**
   * 返回远程成员
   */
  public Member getRemoteMember() {
    return null;
  }

  /**
   * 返回统计对象
   */
  public Statistic getStatistic() {
    return null;
  }

  /**
   * 初始化
   */
  protected void startup() {
  }

  /**
   * 线程终止前的清理工作。
   */
  protected void cleanup() {
  }

}
