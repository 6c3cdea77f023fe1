/*
 * Lazily loads the updater's properties file, found under WCM_PATH, into one static Properties
 * object shared by every caller, and exposes FIX_URL and CMD_ANT from it. Each getter calls
 * loadConfig() first. loadConfig() is synchronized and returns early once the properties are
 * non-empty, so an empty file is re-read on every call.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class UpdateConfigManager
{
	private static Properties m_oConfigProperties = null;
	
	/**
	 * 初始化配置文件
	 * @throws WCMException
	 */
	private static synchronized void loadConfig() throws WCMException
	{
		// Once a non-empty file has been loaded it is never re-read, which is why configuration
		// messages ask for an application restart.
		if (m_oConfigProperties != null && !m_oConfigProperties.isEmpty())
			return ;
		//初始化
		m_oConfigProperties = new Properties();
		
		String sWcmPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		sWcmPath = WCMUpdaterConstants.setStrEndWithPathFlag(sWcmPath);

		URL oConfigURL = null;
		try
		{
			oConfigURL = new File(sWcmPath + WCMUpdaterConstants.UPDATE_CONFIG_PATH).toURI().toURL();
		}
		catch(MalformedURLException e)
		{
			oConfigURL = null;
		}
		if (oConfigURL == null)
			throw new WCMException("没有找到升级程序的配置文件！[" + WCMUpdaterConstants.UPDATE_CONFIG_PATH + "]");
		
		try
		{
			// Any read failure, including a missing file, is rethrown as WCMException carrying the
			// resolved path.
			m_oConfigProperties.load(oConfigURL.openStream());
		}
		catch (Exception e)
		{
			throw new WCMException("读取升级程序配置文件[" + oConfigURL.getPath() + "]失败！", e);
		}
	}
	
	public static String getFixUrl() throws WCMException
	{
		loadConfig();
		return m_oConfigProperties.getProperty("FIX_URL");
	}
	
	public static String getCmdAnt() throws WCMException
	{
		loadConfig();
		String strCmdAnt = m_oConfigProperties.getProperty("CMD_ANT");
		// A null, empty or whitespace-only CMD_ANT is rejected. The value itself is returned
		// untrimmed.
		if (strCmdAnt == null || strCmdAnt.trim().length() == 0)
			throw new WCMException("没有在配置文件【" + WCMUpdaterConstants.UPDATE_CONFIG_PATH + "】中配置参数CMD_ANT,设置后需要重启应用！");
		return strCmdAnt;
	}
}
