/*
 * Common view of a cluster message endpoint: its state, traffic statistics, local and remote
 * addresses, and the remote Member.
 */
package com.calbedor.infra.cluster;

/**
 * ClusterTransporter
 * 集群消息传输器
 */
public interface ClusterTransporter{
    public State getState();

    public Statistic getStatistic();

    public Address getLocalAddress();

    public Address getRemoteAddress();

    public Member getRemoteMember();

    public final class State extends InnerState{
        private State(int index,String name){
            super(index,name);
        }
    }
}
