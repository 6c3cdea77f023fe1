/*
 * Serves the advertisement entry. It looks up the EntryConfig of type TYPE_ADVERTISEMENT through
 * the component config service, which it gets from DreamFactory, and reports that entry's enabled
 * flag and link. updateAdManageService writes both values into two JavaScript config files under
 * the WCM_PATH directory. It calls getAdManagerLinkPath and isAdManagerEnable, and each of them
 * fetches the config again through getConfig.
 */
package com.calbedor.components.common.conjection.service;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.conjection.ComponentEntryConfigConstants;
import com.calbedor.components.common.conjection.persistent.EntryConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

import org.apache.log4j.Logger;

public class AdmanageConfigServiceImpl implements IAdmanageConfigService {

	private static Logger logger = org.apache.log4j.Logger
			.getLogger(AdmanageConfigServiceImpl.class);

	/**
	 * @return entryConfig
	 */
	private EntryConfig getConfig() throws WCMException {
		// getConfig keeps no cache of its own, so every caller triggers a new lookup by type.
		IComponentEntryConfigService iComponentEntryConfigService = (IComponentEntryConfigService) DreamFactory
				.createObjectById("IComponentEntryConfigService");
		return iComponentEntryConfigService
				.getTypedEntryConfig(ComponentEntryConfigConstants.TYPE_ADVERTISEMENT);
	}

	public boolean isAdManagerEnable() throws WCMException {
		EntryConfig entryConfig = getConfig();
		// A missing config counts as disabled, while getAdManagerLinkPath throws in the same case.
		if (entryConfig == null) {
			return false;
		}
		return entryConfig.isEnable();
	}

	public void updateAdManageService() throws WCMException {
		try {
			// If no link is configured, this throws before any file is written, and the catch
			// below only logs it.
			String adRootPath = CMyString
					.setStrEndWith(getAdManagerLinkPath(), '/');
			String wcmPath = ConfigServer.createInstance().getInitProperty(
					"WCM_PATH");
			// 错误日志
			if (wcmPath == null) {
				logger.error(I18NMessage.get(AdmanageConfigServiceImpl.class,
						"AdmanageConfigServiceImpl.label1", "WCM_PATH设置错误！"));
				return;
			}
			// Both target paths are built by plain concatenation onto this directory, so it must
			// end with a separator.
			wcmPath = CMyString.setStrEndWith(wcmPath, File.separatorChar);
			String adConfigFileName = wcmPath
					+ "html_edit/js/trsad_config.js"; // 广告管理在cms的配置文件

			// 输入到fckediter的相关配置信息
			StringBuffer sBuf = new StringBuffer();
			// Two assignment lines are built: the root path as a quoted string and the insert flag
			// as a bare true or false. The flag comes from a second config lookup.
			sBuf.append("config.adRootPath \t= \"").append(adRootPath).append(
					"\";\n");
			sBuf.append("config.InsertTRSAd \t= ").append(
					isAdManagerEnable() ? "true" : "false").append(";\n");
			String adConfig = sBuf.toString();
			CMyFile.writeFile(adConfigFileName, adConfig);

			// The second file gets the same lines after a line that declares the config object;
			// the first file carries only the assignments.
			String adConfigJsFileName = wcmPath + "js/trsad_config.js";
			CMyFile.writeFile(adConfigJsFileName, "var config=new Object(); \n"
					+ adConfig);

		} catch (Exception ex) {
			// Any exception raised inside the try, whether from a missing link or a failed write,
			// is logged here and not passed on to the caller.
			logger
					.error(
							I18NMessage
									.get(
											AdmanageConfigServiceImpl.class,
											"AdmanageConfigServiceImpl.label2",
											"同步更新相关配置文件失败！"),
							ex);
		}

	}

	public String getAdManagerLinkPath() throws WCMException {
		EntryConfig entryConfig = getConfig();
		if (entryConfig == null) {
			throw new WCMException(
					200006,
					I18NMessage
							.get(
									AdmanageConfigServiceImpl.class,
									"AdmanageConfigServiceImpl.label3",
									"没有找到广告管理的的页面链接配置！"));
		}
		String linkPath = entryConfig.getLinkPath();
		// A config without a link is handled like no config at all, with the same code and
		// message.
		if (linkPath == null) {
			throw new WCMException(
					200006,
					I18NMessage
							.get(
									AdmanageConfigServiceImpl.class,
									"AdmanageConfigServiceImpl.label3",
									"没有找到广告管理的的页面链接配置！"));
		}
		return linkPath;
	}

}
