/*
 * Receives unicast datagrams on the configured UDP address and port and hands them to receiver
 * threads. startup builds a 64-packet pool and a queue capped at 4096, binds the socket, and
 * starts the configured number of receivers on the shared queue. Each doListen call then fills one
 * pooled packet, traces it when tracing is on, and queues it. Unlike the multicast listener, it
 * does not filter out packets sent from its own address.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.Address;
import com.calbedor.infra.cluster.impl.InetListener;
import com.calbedor.infra.cluster.io.TransportTracer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

/**
 * UDP侦听器。
 */
public class InetListenerByUDP extends InetListener {
  /**
   * log4j记录器
   */
  private static final Logger s_logger = Logger.getLogger(InetListenerByUDP.class);

  /**
   * 接收用的DatagramSocket
   */
  private DatagramSocket receiveSocket;

  /**
   * UDP数据包的缓冲池。
   */
  private DatagramPacketPool dataPacketPool;

  /**
   * UDP数据包的缓冲队列。
   */
  private DatagramPacketQueue dataPacketQueue;

  /**
   * 传输数据跟踪器
   */
  private TransportTracer transportTracer;

  /**
   * 构造函数
   */
  public InetListenerByUDP() {
    super("InetListenerByUDP");
  }

  /**
   * 线程开始运行前的初始化处理
   */
  protected void startup() {
    try {
      //创建缓冲池和队列

      dataPacketPool = new DatagramPacketPool(64, getConfig().getUDPBufferSize());
      // A packet arriving when 4096 are already waiting is dropped by put rather than blocking the
      // listener.
      dataPacketQueue = new DatagramPacketQueue(4096);

      //端口，地址
      final int listenPort = getConfig().getUDPListenPort();
      final InetAddress listenAddress = getConfig().getInetUDPListenAddress();

      receiveSocket = new DatagramSocket(new InetSocketAddress(listenAddress, listenPort));
      receiveSocket.setReceiveBufferSize(getConfig().getUDPBufferSize());

      //本地地址
      Address localAddress = new AddressByUDP(listenAddress, listenPort);

      ReceiverByUDP receiver;
      //创建UDP接收线程
      for (int i = 0; i < getConfig().getUDPThreadCount(); i++) {
        //创建接收线程实体
        receiver = new ReceiverByUDP(this.dataPacketQueue);

        //并绑定各种相关资源。
        receiver.setContext(this.getContext());
        receiver.setLocalAddress(localAddress);
        // The remote address is left null because one UDP receiver serves packets from any sender;
        // each message takes its source from its own packet instead.
        receiver.setRemoteAddress(null);

        //启动接收线程
        receiver.start();
      }

      if (s_logger.isDebugEnabled()) {
        //仅在debug方式下启用传输跟踪
        String tracerTopDirectory = this.getConfig().getTracerDirectory();
        if (tracerTopDirectory != null) {
          final String name = this.getName();
          this.transportTracer = TransportTracer.newTracer(tracerTopDirectory, name);
          if (this.transportTracer != null) {
            this.transportTracer = this.transportTracer.initialize(this.receiveSocket, false);
          }
        }
      }
    } catch (IOException e) {
      String errorMessage = "InetListenerByUDP startup failed";
      s_logger.fatal(errorMessage, e);
      throw new RuntimeException(errorMessage, e);
    }
  }

  /**
   * 被重复调用的侦听处理。
   * 这里采用线程池的方式处理接收的消息。
   */
  protected void doListen() {
    try {
      //从池子里获取一个CDP对象

      DatagramPacketPool.CDP cdp = this.dataPacketPool.getCDP();

      //获取该CDP的数据封包
      DatagramPacket datePacket = cdp.getDatePacket();

      // Blocks until a datagram arrives. receive sets the packet's length to the datagram size and
      // its address and port to the sender's.
      this.receiveSocket.receive(datePacket);
      if (this.transportTracer != null) {
        this.transportTracer.trace(datePacket);
      }

      //将该CDP(包含数据封包)置入packetQueue
      this.dataPacketQueue.put(cdp);
    } catch (Exception e) {
      //当关闭是出生的异常，也不抛出
      s_logger.error("InetListenerByUDP doListen failed", e);
    }
  }

  /**
   * 当线程被关闭时的处理
   */
  protected void cleanup() {
    try {
      // Closing the socket unblocks a pending receive, which then fails inside doListen and is
      // only logged.
      this.receiveSocket.close();
    } catch (Exception e) {
      s_logger.error("InetListenerByUDP cleanup failed", e);
      //TODO: 留意缓冲队列的遗留数据，在系统release之前，应该把这部分数据清理掉
    }
    // Packets not yet taken by a receiver are reported here as dropped.
    s_logger.info("Because close(), drop message count:" + this.dataPacketQueue.size());
  }
}
