/*
 * Contract for the cluster session manager: it receives cluster messages, can be started, keeps
 * cluster session listeners and exposes its session context.
 */
package com.calbedor.infra.cluster.session;

import com.calbedor.infra.cluster.ClusterMessageListener;
import com.calbedor.infra.cluster.Startable;
import com.calbedor.infra.session.SessionContext;

public interface SessionManager
        extends
            ClusterMessageListener,
            Startable
{

    public void addListener(ClusterSessionListener listener);

    public void removeListener(ClusterSessionListener listener);

    public SessionContext getSessionContext();

}
