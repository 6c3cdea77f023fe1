package com.calbedor.infra.cluster.session;

/**
 * 表示需要确认应答的对象
 */
public interface Acknowledged
{
    
}
