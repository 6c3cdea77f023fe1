/*
 * Keeps a fixed array of reusable receive packets, each with its own buffer, so that listeners
 * need not allocate one per datagram. getCDP claims the first free slot by clearing its free flag.
 * The receiver that processes the packet calls reuse to reset it, which marks the slot free again.
 * When every slot is taken, getCDP hands out a new packet of the same size that sits outside the
 * array.
 */
package com.calbedor.infra.cluster.impl.transport;

import java.net.DatagramPacket;

/**
 *  UDP 数据封包缓冲池实现类。
 *  DatagramPacket池。
 */
public class DatagramPacketPool {
  /**
   * 内部使用的DatagramPacket包装类
   */
  public static class CDP {
    /**
     * 数据封包
     */
    private DatagramPacket datePacket;

    /**
     * 封包是否可以重复使用
     */
    private boolean freePacket;

    /**
     * 私有构造函数
     * @param datePacket DatagramPacket
     */
    private CDP(DatagramPacket datePacket) {
      this.datePacket = datePacket;
      this.freePacket = true;
    }

    public final DatagramPacket getDatePacket() {
      return datePacket;
    }

    public final void setDatePacket(DatagramPacket datePacket) {
      this.datePacket = datePacket;
    }

    public final boolean isFreePacket() {
      return freePacket;
    }

    public final void setFreePacket(boolean freePacket) {
      this.freePacket = freePacket;
    }

    /**
     * 检测是否被占用，如果未被占用则标记为占用
     * @return boolean
     */
    public final boolean check() {
      if (!freePacket) {return false;}
      freePacket = false;
      return true;
    }

    /**
     * 重新利用数据封包
     * 对内部DatagramPacket进行重新赋值
     */
    public final void reuse() {
      //這種方法可以不必每次都new一個DatagramPacket
      datePacket.setAddress(null);
      // setData with the same array resets the offset to 0 and the length to the full buffer. This
      // undoes the shrink that receive applied to the last datagram's size; without it the next
      // receive would be cut to that size.
      datePacket.setData(datePacket.getData());
      datePacket.setPort(0);
      freePacket = true;
    }
  }

  /**
   *  DatagramPacket池
   */
  private final CDP[] pool;

  /**
   * 池子中DatagramPacket的数量
   */
  private final int poolSize;

  /**
   * 每个DatagramPacket中缓冲区的大小
   */
  private final int bufferSize;

  /**
   * 构造函数
   * 根据参数建立指定大小的DatagramPacket池
   */
  public DatagramPacketPool(int poolSize, int bufferSize) {
    CDP[] array = new CDP[poolSize];

    for (int i = 0; i < poolSize; i++) {
      //堆集缓冲
      byte[] data = new byte[bufferSize];
      //数据封包
      DatagramPacket date = new DatagramPacket(data, 0, bufferSize);
      array[i] = new CDP(date);
    }

    this.pool = array;
    this.poolSize = poolSize;
    this.bufferSize = bufferSize;
  }

  /**
   * 这是一个重要函数。
   * 获得一个可用的CDP对象
   */
  public final CDP getCDP() {
    final CDP[] tArray = pool;
    final int tLength = poolSize;
    CDP cdp;
    for (int i = 0; i < tLength; i++) {
      cdp = tArray[i];
      // The first free slot wins, so a lightly loaded pool keeps reusing the lowest slots.
      if (cdp.check()) {
        return cdp;
      }
    }
    //池中没有空闲的封包时，新建一个不属于池的封包
    //堆集缓冲
    byte[] data = new byte[bufferSize];
    //数据封包
    DatagramPacket date = new DatagramPacket(data, 0, bufferSize);
    // This packet has no slot in the array, so calling reuse on it only resets its own fields.
    return new CDP(date);
  }
}
