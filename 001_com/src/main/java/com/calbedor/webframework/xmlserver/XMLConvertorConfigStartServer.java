/*
 * Startup hook with app name xmlconvertor that fills XMLConvertorFactory. doStart asks
 * WCMDiscoveryFactory for every IXMLConvertor implementor class name and registers each with a
 * null target, so each convertor's own registerTargetClassName list decides which classes it
 * serves.
 */
package com.calbedor.webframework.xmlserver;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * @see IXMLConvertor 
 * 
 * 本服务启动时通过WCMDiscoveryFactory查找所有IXMLConvertor的实现类，并注册到XMLConvertorFactory
 */
public class XMLConvertorConfigStartServer extends BaseConfigServer {
	private static Logger logger = Logger.getLogger(XMLConvertorConfigStartServer.class);
	public XMLConvertorConfigStartServer(){
		this.m_sAppName= "xmlconvertor";
	}
	protected void doShutdown() {
	}

	protected boolean doStart() throws WCMException {
		Iterator itConvertos = WCMDiscoveryFactory.getDiscovery()
				.getImplementors(IXMLConvertor.class.getName());
		while (itConvertos.hasNext()) {
			String sConvertorClassName = (String) itConvertos.next();
			try {
				XMLConvertorFactory.registerConvertor(sConvertorClassName, null);
			} catch (Throwable e) {
				logger.error(I18NMessage.get(XMLConvertorConfigStartServer.class, "XMLConvertorConfigStartServer.label2", "注册[")
		                 + sConvertorClassName + I18NMessage.get(XMLConvertorConfigStartServer.class, "XMLConvertorConfigStartServer.label3", "]Convertor失败！"), e);
			}
		}// end of While
		return true;
	}
}
