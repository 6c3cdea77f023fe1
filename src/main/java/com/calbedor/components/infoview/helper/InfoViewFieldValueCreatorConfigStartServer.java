/*
 * Startup hook that fills InfoViewFieldValueCreatorFactory. doStart asks WCMDiscoveryFactory's
 * discovery for each implementor class name of BaseInfoViewFieldValueCreator and registers it.
 * Registration passes form id 0, so each creator is filed under the form ids its own
 * registerRelateInfoViews returns.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class InfoViewFieldValueCreatorConfigStartServer extends
        BaseConfigServer {
    private static Logger logger = Logger
            .getLogger(InfoViewFieldValueCreatorConfigStartServer.class);

    //InfoView字段的值创建器配置开启类
    public InfoViewFieldValueCreatorConfigStartServer() {
        this.m_sAppName = "infoviewvaluecreator";
    }

    protected void doShutdown() {
    }

    protected boolean doStart() throws WCMException {
        for (Iterator iter = WCMDiscoveryFactory.getDiscovery()
                .getImplementors(BaseInfoViewFieldValueCreator.class.getName()); iter
                .hasNext();) {
            String creatorClassName = (String) iter.next();
            try {
                // Any Throwable from loading, instantiating or registering one class is logged
                // with its name and skipped, so one failing creator does not stop the rest.
                InfoViewFieldValueCreatorFactory
                        .registerValueCreator(creatorClassName, 0);
            } catch (Throwable ex) {
                logger.error(I18NMessage
                        .get(InfoViewFieldValueCreatorConfigStartServer.class,"InfoViewFieldValueCreatorConfigStartServer.label1","注册[")
                        + creatorClassName
                        + (I18NMessage.get(InfoViewFieldValueCreatorConfigStartServer.class,"InfoViewFieldValueCreatorConfigStartServer.label2","]Creator失败！"))
                        , ex);
            }
        }
        // Start reports success even when every registration failed.
        return true;
    }
}
