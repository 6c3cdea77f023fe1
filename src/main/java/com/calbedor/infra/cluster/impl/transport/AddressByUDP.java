/*
 * Address of a UDP endpoint with protocol name "UDP" that is not multicast itself, though the
 * multicast address subclasses it and overrides that answer.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.Address;

import java.net.InetAddress;

/**
 * 基于UDP封包的地址类
 */
public class AddressByUDP extends Address {
  /**
   * 构造函数
   * @param inetAddress InetAddress
   * @param inetPort int
   */
  public AddressByUDP(InetAddress inetAddress, int inetPort) {
    super(inetAddress, inetPort);
  }

  public String getProtocol() {
    return "UDP";
  }

  public boolean isMulticastAddress() {
    return false;
  }
}
