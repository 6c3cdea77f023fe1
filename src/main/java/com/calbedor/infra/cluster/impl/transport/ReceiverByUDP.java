/*
 * Receiver thread body for UDP and multicast. Several instances drain one shared packet queue,
 * decode each packet into a message, and dispatch it with no remote member. It also totals
 * received bytes in an int part that spills into a long when it would overflow.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.impl.ClusterReceiverBase;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;

/**
 * UDP 消息接收实现类。
 * UDP的接收线程使用一个或者多个ReceiverByUDP的实例共同完成。
 */
public class ReceiverByUDP extends ClusterReceiverBase {
  /**
   * log4j记录器
   */
  private static final Logger s_logger = Logger.getLogger(ReceiverByUDP.class);

  /**
   * 消息接收流量的方法不是很理想
   */
  private long readBytes;

  /**
   * 用来保留流量的逻辑。
   */
  private int readBytesHalf;

  /**
   * UDP数据包的缓冲队列。
   */
  private DatagramPacketQueue dataPacketQueue;

  /**
   * 构造函数，实际上只是为了调用构造机制的明晰性。
   * @param name String
   * @param dataPacketQueue DatagramPacketQueue
   */
  protected ReceiverByUDP(String name, DatagramPacketQueue dataPacketQueue) {
    super(name);

    //记录缓冲队列池。
    this.dataPacketQueue = dataPacketQueue;
  }

  /**
   * 构造函数，实际上只是为了调用构造机制的明晰性。
   * @param dataPacketQueue DatagramPacketQueue
   */
  public ReceiverByUDP(DatagramPacketQueue dataPacketQueue) {
    this("ReceiverByUDP", dataPacketQueue);
  }

  /**
   * 线程主循环调用的核心接收逻辑实现，被重复调用。
   * 队列从ListenerByUDP传递进来，该方法多线程共享执行。
   */
  protected void doReceive() {
    //获取一个CDP
    DatagramPacketPool.CDP cdp = null;

    //如果获取了UDP数据封包，
    //简单的优化方式，是为了循环时不用再调用一次赋值语句。
    while ( (cdp = this.dataPacketQueue.get()) != null) {
      try {
        this.doReceive(cdp.getDatePacket());
      }
      finally {
        // Resetting in finally frees the pool slot even if decoding or dispatch throws.
        cdp.reuse();
      }
    }
  }

  /**
   * 核心处理逻辑，封装一下是为了使用局部变量，省略外围访问代价。
   * @param datePacket DatagramPacket
   */
  private final void doReceive(final DatagramPacket datePacket) {
    byte[] buffer = datePacket.getData();
    // The header is read from the start of the buffer. Pooled packets keep offset 0, so the header
    // position matches the offset given to stuffBody below.
    int offset = datePacket.getOffset();
    int length = datePacket.getLength();
    // Counts the datagram length that receive set, not the size of the buffer.
    this.incSendBytes(length);

    //根据头部的消息类型标识获取一个消息实例。
    ClusterMessage message = this.getMessageFromHeader(buffer);

    if (message == null) {
      return;
    }

    //设置源地址和端口号。
    message.setSourceAddress(datePacket.getAddress());
    message.setSourcePort(datePacket.getPort());

//展开消息体。
    message.stuffBody(buffer, offset);

    if (s_logger.isDebugEnabled()) {
      s_logger.debug("UDP receive:" + message);
    }
    //分发消息，分送器最终用消息的processReceive多态方法处理，多谢GOF
    this.dispatch(message, null);
  }

  /**
   * 返回接收的总字节数
   */
  protected long getReadBytes() {
    // The sum is taken in long arithmetic: the long part plus the int part not yet moved into it.
    return readBytes + readBytesHalf;
  }

  /**
   * 累计接收的字节数，int部分溢出时转存到long中。
   * @param value int
   */
  private final void incSendBytes(int value) {
    // Adds to the int part while the sum stays positive. For example, readBytesHalf 2147483000
    // plus 1000 wraps negative, so 2147484000 is added to readBytes in long arithmetic and
    // readBytesHalf restarts at 0.
    final int temp = readBytesHalf + value;
    if (temp > 0) {
      readBytesHalf = temp;
    }
    else {
      readBytes += (long) readBytesHalf + value;
      readBytesHalf = 0;
    }
  }

  /**
   * UDP没有远程成员的关联。
   */
  public Member getRemoteMember() {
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
    //清理使用的资源
    this.dataPacketQueue = null;
  }
}
