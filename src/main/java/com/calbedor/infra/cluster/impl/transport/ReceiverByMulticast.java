/*
 * Multicast receiver that reuses all UDP receiving logic unchanged and only names its threads
 * ReceiverByMulticast.
 */
package com.calbedor.infra.cluster.impl.transport;

/**
 * 接收网络消息的实体类
 * 它与DatagramPacketQueue结合，完成多线程工作机制。
 */
public class ReceiverByMulticast extends ReceiverByUDP {

  /**
   * 构造函数，实际上只是为了调用构造机制的明晰性。
   * @param dataPacketQueue DatagramPacketQueue
   */
  public ReceiverByMulticast(DatagramPacketQueue dataPacketQueue) {
    super("ReceiverByMulticast", dataPacketQueue);
  }

}
