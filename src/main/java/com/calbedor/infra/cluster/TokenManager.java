package com.calbedor.infra.cluster;

/**
 * TokenManager
 * <br><br>
 * 独占令牌管理器
 */
public interface TokenManager extends ClusterMessageListener,MemberListener{
    /**
     * 令牌事件监听器
     */
    public void addListener(String tokenName, TokenListener listener);

    /**
     * 获取指定令牌
     */
    public Token getToken(String tokenName);
}
