/*
 * Callbacks for a Member joining, leaving or failing.
 */
package com.calbedor.infra.cluster;

/**
 * 集群成员监听器
 */
public interface MemberListener{
    public void memberJoined(Member node);
    public void memberLeft(Member node);
    public void memberFailed(Member node);
}
