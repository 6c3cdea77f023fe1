package com.calbedor.components.metadata.web.impl;

import com.calbedor.components.metadata.web.FieldTemplate;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 列表页面的字段模板：模板文件在WCM_PATH下的
 * &lt;APP_PATH_NAME&gt;/application/fieldtemplate/list/目录中，按字段类型命名（如normaltext.html），
 * 没有对应文件时用default.html
 */
public class ListFieldTemplate extends FieldTemplate {
	private static final Logger s_logger = Logger.getLogger(ListFieldTemplate.class);

	protected String getTemplatePath() {
		// This is used when APP_PATH_NAME is unset or cannot be read. The path is relative, for
		// example WCMV6/application/fieldtemplate/list with a slash separator.
		String sAppPathName = "WCMV6";
		try {
			sAppPathName = ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME", "WCMV6");
		} catch (WCMException e) {
			s_logger.warn("Failed to read APP_PATH_NAME, WCMV6 is used", e);
		}
		return sAppPathName + File.separatorChar + "application" + File.separatorChar + "fieldtemplate"
				+ File.separatorChar + "list";
	}
}
