/*
 * Hand-off queue between a listener thread, which puts filled packets in, and the receiver threads
 * that share it and take them out.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.util.LinkedQueue;

import org.apache.log4j.Logger;

/**
 * UDP 数据封包队列实现类。
 * 所有的UDP接收侦听线程共享同一个队列实例。
 * UDP的消息接收线程从这个队列中获取封包。
 */
public final class DatagramPacketQueue {
  /**
   * log4j记录器
   */
  private static final Logger s_logger = Logger.getLogger(DatagramPacketQueue.class);

  /**
   * 队列实例
   */
  private final LinkedQueue queue = new LinkedQueue();

  /**
   * 队列缓冲的长度限制。
   */
  private int limit;

  public DatagramPacketQueue(int limit) {
    this.limit = limit;
  }

  /**
   * 返回队列缓冲的长度限制
   * @return int
   */
  public final int getLimit() {
    return limit;
  }

  /**
   * 设置队列缓冲的长度限制
   * @param limit int
   */
  public final void setLimit(int limit) {
    this.limit = limit;
  }

  /**
   * 这是一个重要函数，从UDP消息接收队列中获取CDP对象
   * 消息接收线程调用
   */
  public final DatagramPacketPool.CDP get() {
    // A null result tells ReceiverByUDP that the queue is drained, which ends its drain loop for
    // that call.
    return (DatagramPacketPool.CDP) queue.poll(20L);
  }

  /**
   * 把CDP对象放到队列中。
   * 接收侦听Listener调用
   */
  public final void put(DatagramPacketPool.CDP cdp) {
    // A limit of zero or less means no bound. With limit 4096 and 4096 packets already queued, the
    // new packet is dropped and only its sender address is logged.
    if (limit <= 0 || queue.size() < limit) {
      queue.put(cdp);
    }
    else {
    //缓冲溢出
      s_logger.fatal("Queue overflow, drop packet:" + cdp.getDatePacket().getAddress());
    }
  }

  /**
   * 返回队列中的封包数量
   */
  public final int size() {
    return queue.size();
  }

}
