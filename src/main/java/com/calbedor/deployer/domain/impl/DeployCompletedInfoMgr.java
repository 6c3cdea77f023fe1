package com.calbedor.deployer.domain.impl;

import com.calbedor.common.ExceptionNumber;
import com.calbedor.deployer.domain.IDeployCompletedInfoMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 部署完成信息保存在WCM_PATH下的WEB-INF/classes/deploycompleted.properties中（与升级fix的标记文件
 * updatefix.txt同一目录），每个应用一行："应用名=true|false"。部署程序开始部署时写入false，完成时写入true。
 * 文件不存在表示没有经过部署程序（应用已按其他方式部署），视为部署完成；文件中没有该应用的记录同样视为完成。
 */
public class DeployCompletedInfoMgr implements IDeployCompletedInfoMgr
{
	private static Logger logger = Logger.getLogger(DeployCompletedInfoMgr.class);

	/** 部署完成信息文件的文件名 */
	public static final String DEPLOY_INFO_FILE = "deploycompleted.properties";

	/**
	 * An empty application name throws, even when the deploy info file does not exist.
	 */
	public boolean isCompleted(String _sAppName) throws CMyException
	{
		if (CMyString.isEmpty(_sAppName))
			throw new CMyException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(DeployCompletedInfoMgr.class,
					"DeployCompletedInfoMgr.label1", "没有指定要判断部署状态的应用！"));
		String sFilePath = getDeployInfoFilePath();
		if (!CMyFile.fileExists(sFilePath))
			return true;

		Properties oProperties = new Properties();
		InputStream oInput = null;
		try
		{
			oInput = new FileInputStream(sFilePath);
			oProperties.load(oInput);
		}
		catch (IOException ex)
		{
			throw new CMyException(ExceptionNumber.ERR_FILEOP_READ, I18NMessage.get(DeployCompletedInfoMgr.class,
					"DeployCompletedInfoMgr.label2", "读取部署完成信息文件失败！") + "[" + sFilePath + "]", ex);
		}
		finally
		{
			// A failure on close is ignored, because the properties are already loaded or a read
			// error is already being thrown.
			if (oInput != null)
			{
				try
				{
					oInput.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}
		// The trimmed name is looked up as given first, then in upper case, so "wcm" also finds a
		// "WCM=true" entry.
		String sValue = oProperties.getProperty(_sAppName.trim());
		if (sValue == null)
			sValue = oProperties.getProperty(_sAppName.trim().toUpperCase());
		if (sValue == null)
			return true;
		sValue = sValue.trim();
		// Only "true" (any case) or "1" means completed. Values like "yes" or "false" mean the
		// deploy is not finished.
		boolean bCompleted = "true".equalsIgnoreCase(sValue) || "1".equals(sValue);
		if (!bCompleted && logger.isDebugEnabled())
			logger.debug("应用[" + _sAppName + "]的部署尚未完成[" + sFilePath + "]");
		return bCompleted;
	}

	private String getDeployInfoFilePath() throws CMyException
	{
		String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		if (CMyString.isEmpty(sWCMPath))
			throw new CMyException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(DeployCompletedInfoMgr.class,
					"DeployCompletedInfoMgr.label3", "请配置正确的WCM_PATH路径！"));
		// A trailing separator is ensured, so "/opt/wcm" becomes
		// "/opt/wcm/WEB-INF/classes/deploycompleted.properties".
		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
		return sWCMPath + "WEB-INF" + File.separator + "classes" + File.separator + DEPLOY_INFO_FILE;
	}
}
