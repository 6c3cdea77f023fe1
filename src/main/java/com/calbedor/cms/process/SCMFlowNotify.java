/*
 * Sends workflow notices for feed content of the SCMMicroContent type, reusing the parent's
 * template and values and pointing the handling link at the feed application's page.
 */
package com.calbedor.cms.process;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.persistent.SCMMicroContent;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 供稿流程发送类
 */
public  class SCMFlowNotify extends DefaultFlowNotify
{

	private static Logger logger = Logger.getLogger(SCMFlowNotify.class);

	public SCMFlowNotify(IFlowContent flowContent, int iFlag)
	{
		super(flowContent, iFlag);
	}

	@Override
	public boolean accept()
    {
		if (m_oFlowContent.getContentType() == SCMMicroContent.OBJ_TYPE){
			return true;
		}
	    return false;
    }
	
	@Override
	protected synchronized Properties getTemplate()
	{
		Properties template = null;
		template = super.getTemplate();
		return template;
	}
	 
	@Override
	protected synchronized Map getProperties() throws WCMException
	{
		super.getProperties();
		return propertiesMap;
	}
	
	@Override
	protected String getDoWithUrl()
	{
		String doWithUrl = null;
		try
		{
			// setStrEndWith makes the base end in '/', so with APP_PATH_NAME unset the result is
			// the WCM_URL value, a slash, then app/scm/index.jsp?RequestType=1.
			String wcmUrl = CMyString.setStrEndWith(ConfigServer.getServer().getSysConfigValue("WCM_URL", "http://localhost/wcm/"), '/');
			doWithUrl = wcmUrl + ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME", "app");
			doWithUrl += "/scm/index.jsp?RequestType=1";
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(SCMFlowNotify.class,
					"SCMFlowNotify.label1", "获取系统配置信息失败！"), e);
		}
		// Null when reading the configuration throws; the error is logged, not rethrown.
		return doWithUrl;
	}
	
}
