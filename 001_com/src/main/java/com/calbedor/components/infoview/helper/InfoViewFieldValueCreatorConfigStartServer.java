/*
 * Startup hook for the app named infoviewvaluecreator. It finds every class that discovery lists
 * as an implementor of BaseInfoViewFieldValueCreator and registers each one with
 * InfoViewFieldValueCreatorFactory. Registration passes view id 0, so each creator's own
 * registerRelateInfoViews decides which views it is filed under.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class InfoViewFieldValueCreatorConfigStartServer extends BaseConfigServer{
    private static Logger logger = Logger.getLogger(InfoViewFieldValueCreatorConfigStartServer.class);
    public InfoViewFieldValueCreatorConfigStartServer()
    {
        // Sets the app name inherited from BaseConfigServer.
        this.m_sAppName="infoviewvaluecreator";
    }
    /**
     * @see com.calbedor.infra.config.BaseConfigServer#doShutdown()
     */
    protected void doShutdown() {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean doStart() throws WCMException {
        Iterator itCreators = WCMDiscoveryFactory.getDiscovery().getImplementors(BaseInfoViewFieldValueCreator.class.getName());
        while(itCreators.hasNext())
        {
            String sCreatorClassName = (String)itCreators.next();
            // Catches Throwable, so a class that cannot be loaded, instantiated or cast is logged
            // and skipped while the remaining classes still register.
            try{
                InfoViewFieldValueCreatorFactory.registerValueCreator(sCreatorClassName,0);
            }
            catch(Throwable  ex){
                logger.error(I18NMessage.get(InfoViewFieldValueCreatorConfigStartServer.class, "InfoViewFieldValueCreatorConfigStartServer.label1", "注册[")+ sCreatorClassName + I18NMessage.get(InfoViewFieldValueCreatorConfigStartServer.class, "InfoViewFieldValueCreatorConfigStartServer.label2", "]Creator失败！"), ex);
            }
        }
        return false;
    }
}
