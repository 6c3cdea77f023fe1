/*
 * Finds every class name the discovery service lists as an IMetaDataFieldValueCreator implementor
 * at startup and registers each one with FieldValueCreatorFactory. The table name passed is null,
 * so each creator's own registerRelateTables list decides where it is filed. doStart returns true
 * even when some classes fail, and shutdown does nothing.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class FieldValueCreatorConfigStartServer extends BaseConfigServer
{
    private static Logger logger = Logger.getLogger(FieldValueCreatorConfigStartServer.class);

    public FieldValueCreatorConfigStartServer()
    {
        m_sAppName = "valuecreator";
    }

    protected boolean doStart() throws WCMException
    {
        String sName = IMetaDataFieldValueCreator.class.getName();
        Iterator iter = WCMDiscoveryFactory.getDiscovery().getImplementors(sName);
        String sCreatorName = null;
        while(iter.hasNext())
        {
            sCreatorName = (String)iter.next();
            try
            {
                // A null table name sends registration down the branch that asks the new creator
                // for its related tables.
                FieldValueCreatorFactory.registerValueCreator(sCreatorName, null);
            }
            catch(Throwable t)
            {
                // Throwable is caught, so even a class that cannot load or link is only logged,
                // and the remaining implementors still register.
                logger.error(I18NMessage.get(FieldValueCreatorConfigStartServer.class, "FieldValueCreatorConfigStartServer.label1","注册[")+sCreatorName+I18NMessage.get(FieldValueCreatorConfigStartServer.class, "FieldValueCreatorConfigStartServer.label2","]Creator失败！"), t);
            }
        }
        return true;
    }

    protected void doShutdown()
    {
    }
}
