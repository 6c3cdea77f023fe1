/*
 * A UDP address for a multicast group that also keeps the local interface address it was bound on,
 * and always reports itself as multicast.
 */
package com.calbedor.infra.cluster.impl.transport;

import java.net.InetAddress;

/**
 * 这是基于多播的地址，在UDP地址的基础上增加了多播绑定的地址。
 */
public class AddressByMulticast extends AddressByUDP {
  /**
   * 构造key字符串函数
   * @return String
   */
  protected String makeKeyString() {
    // The key is the UDP key followed by '@' and the bind address text, so one group and port
    // bound on two interfaces give two different keys.
    return new StringBuffer(String.valueOf(super.makeKeyString()))
        .append('@')
        .append(getBindAddress().getHostAddress())
        .toString();
  }

  /**
   * 多播绑定的地址
   */
  private final InetAddress bindAddress;

  /**
   * 构造函数
   * @param multicastAddress InetAddress
   * @param bindAddress InetAddress
   * @param multicastPort int
   */
  public AddressByMulticast(InetAddress multicastAddress, InetAddress bindAddress,
                            int multicastPort) {
    super(multicastAddress, multicastPort);
    this.bindAddress = bindAddress;
  }

  public InetAddress getBindAddress() {
    return bindAddress;
  }

  public boolean isMulticastAddress() {
    return true;
  }

}
