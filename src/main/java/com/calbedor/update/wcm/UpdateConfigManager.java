/*
 * Loads the updater settings from a classpath resource once, under the class lock, and serves the
 * fix URL and the Ant command from them.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.common.WCMException;

import java.net.URL;
import java.util.Properties;

import org.apache.log4j.helpers.Loader;

public class UpdateConfigManager {
	private static Properties m_oConfigProperties =  null;
	
	private static synchronized void loadConfig() throws WCMException{
		// A loaded, non-empty set is reused. An empty set is loaded again on the next call.
		if( m_oConfigProperties!=null && !m_oConfigProperties.isEmpty() )
			return;
		m_oConfigProperties = new Properties();
		URL url = Loader.getResource(WCMUpdaterConstants.UPDATE_CONFIG_PATH); 
		// A missing resource fails the call rather than leaving an empty configuration.
		if(url == null){
			throw new WCMException("没有找到升级程序的配置文件！["+WCMUpdaterConstants.UPDATE_CONFIG_PATH+"]");
		}
		try{
		    m_oConfigProperties.load(url.openStream());
		}catch(Exception e){
			throw new WCMException("读取升级程序配置文件["+url.getPath()+"]失败！",e);
		}
	}
	
	public static String getFixUrl() throws WCMException{
		loadConfig();
		// May return null, since no check is made here.
		String sPath = m_oConfigProperties.getProperty("FIX_URL");
		return sPath;
	}
	//获取配置文件中的CMD
	public static String getCmdAnt()throws WCMException
	{
		loadConfig();
		String sCmdAnt = m_oConfigProperties.getProperty("CMD_ANT");
		// A blank CMD_ANT fails fast, since running Ant depends on it.
		if(sCmdAnt == null || sCmdAnt.trim().length() == 0)
			throw new WCMException("没有在配置文件【WEB-INF/classes/"+WCMUpdaterConstants.UPDATE_CONFIG_PATH+"】中配置参数CMD_ANT,设置后需要重启应用！");
		return sCmdAnt;
	}
}
