/*
 * Startup step, under the application name "xmlconvertor", that registers each class the discovery
 * lookup lists as an IXMLConvertor implementor. Each name goes to XMLConvertorFactory with a null
 * target, so each convertor's own registerTargetClassName list decides which classes it serves.
 */
package com.calbedor.webframework.xmlserver;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class XMLConvertorConfigStartServer extends BaseConfigServer {

	private static Logger logger = Logger
			.getLogger(XMLConvertorConfigStartServer.class);

	public XMLConvertorConfigStartServer() {
		m_sAppName = "xmlconvertor";
	}

	protected void doShutdown() {
	}

	protected boolean doStart() throws WCMException {
		Iterator wscConvertors = WCMDiscoveryFactory.getDiscovery().getImplementors(
				IXMLConvertor.class.getName());
		for (; wscConvertors.hasNext();) 
		{
			String sImpl = (String) wscConvertors.next();
			// A failure is logged and the loop goes on, so one bad convertor stops neither the
			// others nor the start, which always reports true.
			try
			{
				XMLConvertorFactory.registerConvertor(sImpl, null);
			}
			catch(Throwable e)
			{
				logger.error(I18NMessage.get(XMLConvertorConfigStartServer.class, "XMLConvertorConfigStartServer.label2", "注册[")
								+ sImpl +I18NMessage.get(XMLConvertorConfigStartServer.class, "XMLConvertorConfigStartServer.label3", "]Convertor失败！"), e);
			}
		}
		return true;
	}

}
