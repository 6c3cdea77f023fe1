/*
 * Concrete StandardSessionBase; its constructor only passes the context upward.
 */
package com.calbedor.infra.session.impl;

public class StandardSessionImpl extends StandardSessionBase
{
    public StandardSessionImpl(StandardContextBase sessionContext)
    {
        super(sessionContext);
    }
}
