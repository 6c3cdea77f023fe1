/*
 * Adds transporter state and local and remote addresses to the task base, as plain fields behind
 * accessors. The setters are final, while the getters can be overridden by concrete transporters.
 */
package com.calbedor.infra.cluster.impl;

import com.calbedor.infra.cluster.Address;
import com.calbedor.infra.cluster.ClusterTransporter;
import com.calbedor.infra.cluster.Statistic;

public abstract class ClusterTransporterBase
    extends ClusterTaskBase
    implements ClusterTransporter
{
/**
 * 状态.
 */
private ClusterTransporter.State state;
/**
 * Both addresses stay null until their setters are called; nothing here fills them.
 */
private Address localAddress;
private Address remoteAddress;

public ClusterTransporterBase(String name)
{
    super(name);
}

public Address getLocalAddress()
{
    return localAddress;
}

public final void setLocalAddress(Address localAddress) {
    this.localAddress = localAddress;
}

public Address getRemoteAddress()
{
    return remoteAddress;
}

public final void setRemoteAddress(Address remoteAddress) {
    this.remoteAddress = remoteAddress;
}

public State getState()
{
    return state;
}

public final void setState(State state) {
    this.state = state;
}

/**
 * Returns null; callers get no statistic from this base.
 */
public Statistic getStatistic()
{
    return null;
}

} // class ClusterTransporterBase
