/*
 * Handles one TokenEvent and returns a boolean result.
 */
package com.calbedor.infra.cluster;

/**
 * TokenListener
 * <br><br>
 * 令牌事件监听器
 */
public interface TokenListener{
    public boolean actionPerformed( TokenEvent evt );
}
