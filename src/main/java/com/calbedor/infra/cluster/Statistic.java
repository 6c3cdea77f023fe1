/*
 * Counters for the number of messages and their total bytes.
 */
package com.calbedor.infra.cluster;

/**
 * Statistic
 * <br><br>
 * 统计数据
 */
public interface Statistic{
    public int getMessageCount();
    public long getMessageBytes();
}
