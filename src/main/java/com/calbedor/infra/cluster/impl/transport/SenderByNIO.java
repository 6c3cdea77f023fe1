/*
 * Implements the ClusterSenderBase methods with no behavior: messages passed to sendMessage are
 * discarded, getSendBytes is always 0, there is no remote member, and startup and cleanup do
 * nothing.
 */
package com.calbedor.infra.cluster.impl.transport;

import com.calbedor.infra.cluster.ClusterMessage;
import com.calbedor.infra.cluster.Member;
import com.calbedor.infra.cluster.impl.ClusterSenderBase;

public class SenderByNIO extends ClusterSenderBase
{

    public SenderByNIO(String name)
    {
        super(name);
    }

    public Member getRemoteMember()
    {
        return null;
    }

    protected void sendMessage(ClusterMessage message)
    {
    }

    protected long getSendBytes()
    {
        return 0L;
    }

    protected void startup()
    {
    }

    protected void cleanup()
    {
    }
}
