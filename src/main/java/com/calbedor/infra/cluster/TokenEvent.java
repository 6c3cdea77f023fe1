/*
 * Pairs a Token with the Member reported as the event source.
 */
package com.calbedor.infra.cluster;

/**
 * TokenEvent
 * 令牌事件
 */
public interface TokenEvent{
    public Token getToken();
    public Member getSource();
}
