/*
 * Address of a TCP endpoint, an IP address and port with protocol name "TCP" that is never
 * multicast; ReceiverByTCP builds one for each end of an accepted socket.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.Address;

import java.net.InetAddress;

/**
 * 基于TCP连接的地址类
 */
public class AddressByTCP extends Address {
  /**
   * 构造函数
   * @param inetAddress InetAddress
   * @param inetPort int
   */
  public AddressByTCP(InetAddress inetAddress, int inetPort) {
    super(inetAddress, inetPort);
  }

  public String getProtocol() {
    return "TCP";
  }

  public boolean isMulticastAddress() {
    return false;
  }

}
