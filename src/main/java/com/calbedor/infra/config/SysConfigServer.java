/*
 * Starts the system configuration service: on start it logs and starts TRSConfigServer, and on
 * shutdown it does nothing.
 */
package com.calbedor.infra.config;

import com.calbedor.infra.BaseServer;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 系统配置服务。
 */
public class SysConfigServer extends BaseServer
{
    /**
     * 日志记录器
     */
    private static Logger logger = Logger
            .getLogger(SysConfigServer.class);

    protected void doShutdown()
    {
    }

    protected boolean doStart() throws WCMException
    {
        logger.info("启动系统配置服务...");
        // doStart reports success whenever this call returns without throwing.
        TRSConfigServer.start();
        return true;
    }
}
